/*
 * Form with a number field, a text field and a unit choice, plus up to two buttons whose label and
 * event code onFrame picks from Settings.recording, Settings.startTime and the tracking flag.
 * Pressing a button starts one of the handleEvent chains: 86 confirms when startTime is set and
 * then runs 112, which turns tracking off in GpsReceiver; 87 either opens a dialog built with code
 * 111, which stops the receiver and closes, or starts the receiver and continues to 88. 88
 * confirms and leads to 89, which sends a transfer request for Settings.currentWaypoint and
 * finishes in onResult. Steps 88, 89 and 112 act only when validateInput has copied the fields
 * into Settings without error.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultitapTextField;

/**
 * Tracking screen with two input fields, a unit choice and buttons for
 * starting, stopping and sending the recording.
 */
public class GpsScreen extends TitledScreen {

    private ChoiceBox intField;
    private ChoiceBox textField;
    private ChoiceBox unitChoice;

    /**
     * Top of the info area, computed by shouldRebuild and read by paintItems, so layout must run
     * before the first paint.
     */
    private int contentY;

    /**
     * Shown in the info area while not recording and no start time is set; null is shown as empty
     * text.
     */
    public String infoText;

    /**
     * Set through setTracking; while not recording it selects the action button's label and its
     * code, 0 or 86.
     */
    private boolean tracking;
    /**
     * When set, shouldRebuild scrolls down toward the buttons so the warning button is in view.
     */
    private boolean hasWarning;
    private Button warningLabel;
    private Button actionLabel;

    /**
     * Stores the flag on the shared screen 21 before showing it, so the next onFrame builds the
     * matching button.
     */
    public static void setTracking(boolean tracking, boolean show) {
        GpsScreen screen = (GpsScreen) Lightpilot.getScreen(21);
        screen.tracking = tracking;
        Lightpilot.showScreen(21, show);
    }


    public GpsScreen(Display2 display) {
        super(display, 6, 21);
        this.smoothScroll = true;

        this.setTitle(StringTable.strings[423]);

        this.intField = ChoiceBox.create(this, StringTable.strings[426],
                                         true, ChoiceBox.TYPE_TEXT);
        this.textField = ChoiceBox.create(this, StringTable.strings[427],
                                          true, ChoiceBox.FLAG_FOCUSABLE);

        // Multitap is turned off only when the factory returned a MultitapTextField, since
        // validateInput parses this field as an integer.
        if (this.intField instanceof MultitapTextField) {
            ((MultitapTextField) this.intField).multitapEnabled = false;
        }

        this.unitChoice = new ChoiceBox(this, StringTable.strings[429], true);
        Vector units = new Vector();
        units.addElement(StringTable.strings[430]);
        units.addElement(StringTable.strings[431]);
        units.addElement(StringTable.strings[432]);
        units.addElement(StringTable.strings[433]);
        units.addElement(StringTable.strings[434]);
        units.addElement(StringTable.strings[435]);
        units.addElement(StringTable.strings[436]);
        // The stored altitude unit preselects the entry, and later picks fire event 39.
        this.unitChoice.setItems(units, Settings.altitudeUnit, (short) 39);
        this.intField.footnote = StringTable.strings[58];
        this.textField.footnote = StringTable.strings[58];

        this.addItem(this.intField);
        this.addItem(this.textField);
        this.addItem(this.unitChoice);

        // Both buttons start with code -1; onFrame assigns their text and code each time.
        this.warningLabel = new Button(this, "", (short) -1);
        this.addItem(this.warningLabel);

        this.actionLabel = new Button(this, "", (short) -1);
        this.addItem(this.actionLabel);

        this.setFocus(0);
    }


    /**
     * Fills the text only when the field is empty, so typed text is never overwritten.
     */
    public void prefill(String text) {
        if (this.textField.getText().length() == 0) {
            this.textField.setValue(text);
        }
    }


    public void onFrame(int reason) {
        Button focusButton = null;
        this.hasWarning = false;

        this.warningLabel.visible = false;
        this.actionLabel.visible = false;

        // While recording, only the warning button is shown, with code 87, and the action button
        // stays hidden.
        if (Settings.recording) {
            this.warningLabel.text = StringTable.strings[207];
            this.warningLabel.actionCode = 87;
            this.warningLabel.visible = true;
            focusButton = this.warningLabel;
            this.hasWarning = true;
        } else {
            // A non-zero start time adds a warning button with code 89, which sends the transfer
            // request.
            if (Settings.startTime > 0L) {
                this.warningLabel.text = StringTable.strings[146];
                this.warningLabel.actionCode = 89;
                this.warningLabel.visible = true;
                focusButton = this.warningLabel;
                this.hasWarning = true;
            }

            if (this.tracking) {
                this.actionLabel.text = StringTable.strings[149];
                this.actionLabel.actionCode = 0;
                this.actionLabel.visible = true;
            } else {
                this.actionLabel.text = StringTable.strings[206];
                this.actionLabel.actionCode = 86;
                this.actionLabel.visible = true;
            }
        }

        // Focus moves to the warning button when there is one; otherwise only the menu is rebuilt.
        if (focusButton != null) {
            this.focusWidget(focusButton);
        } else {
            this.rebuildMenu();
        }

        this.shouldRebuild();
    }


    public Vector collectCommands() {
        return new Vector();
    }


    /**
     * Each text row steps by line height, scroll height, small-font height and 7, so the footnote
     * fits below the field. Always returns false.
     */
    public boolean shouldRebuild() {
        int width = this.getScreenWidth();
        int fieldWidth = width - 16;
        int y = this.contentTop + 8 + WidgetScreen.scrollMetrics.height;

        // The number field is hidden while recording, which makes validateInput skip it.
        if (!Settings.recording) {
            this.intField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
            this.intField.visible = true;
            y += (WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + WidgetScreen.smallFont.height + 4) + 3;
        } else {
            this.intField.visible = false;
        }

        this.textField.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += (WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + WidgetScreen.smallFont.height + 4) + 3;
        this.unitChoice.setBounds(8, y, fieldWidth, WidgetScreen.lineHeight);
        y += (WidgetScreen.lineHeight + 4) + 3;
        int buttonWidth;

        if (this.warningLabel.visible) {
            buttonWidth = this.warningLabel.getPreferredWidth(width / 3);
            // Centred within fieldWidth rather than the full width; with width 240 and a button 80
            // wide, x is (224 - 80) / 2 = 72.
            this.warningLabel.setBounds((fieldWidth - buttonWidth) / 2, y, buttonWidth,
                                        WidgetScreen.lastKey);
            y += WidgetScreen.lastKey + 4;
        }

        if (this.actionLabel.visible) {
            buttonWidth = this.actionLabel.getPreferredWidth(width / 3);
            this.actionLabel.setBounds((fieldWidth - buttonWidth) / 2, y, buttonWidth,
                                       WidgetScreen.lastKey);
            y += WidgetScreen.lastKey + 4;
        }

        this.contentY = y + 4;
        ItemList info = this.buildInfoLayout();
        // Measures the info block with the same builder paintItems uses, so contentHeight matches
        // what is drawn.
        this.contentHeight = this.contentY + info.contentHeight() + 8;

        if (this.hasWarning) {
            // Clamped to at least 0 and at most the overflow; with contentHeight 400, height 300
            // and viewHeight 250 the offset is min(100, 246) = 100.
            this.scrollOffset = Math.max(0,
                                         Math.min(this.contentHeight - this.height,
                                                  this.getView().viewHeight - 4));
        }

        return false;
    }


    public void handleEvent(short event, Object arg) {
        switch (event) {
        case 0:
            if (this.modalWidget != null) {
                this.modalWidget = null;
                this.refreshDisplay(false);
                break;
            }

            if (!this.hasBackStack()) {
                Lightpilot.closeScreen();
            }

            break;
        case 22:
            // Forwards event 22 as key 8 to the screen's own key handling.
            this.dispatchKey(8, false);
            break;
        case 39:
            Settings.altitudeUnit = this.unitChoice.getSelectedIndex();
            // The unit is saved immediately and a global refresh redraws values in the new unit.
            Lightpilot.refresh();
            break;
        case 86:
            if (this.modalWidget != null) {
                this.modalWidget = null;
                this.refreshDisplay(false);
                break;
            }

            // A running start time needs confirmation first; the dialog is built with code 112,
            // which does the actual stop.
            if (Settings.startTime != 0L) {
                Lightpilot.showDialog(new DialogScreen(StringTable.strings[206],
                                                       StringTable.strings[401],
                                                       StringTable.strings[141],
                                                       StringTable.strings[142],
                                                       this, (short) 112, (short) 7, (short) 7,
                                                       null));
                break;
            }

            this.handleEvent((short) 112, arg);
            break;
        case 87:
            // With zoomLevel 0 a dialog built with code 111 is shown instead of starting the
            // receiver.
            if (Settings.zoomLevel == 0) {
                Lightpilot.showDialog(
                    new DialogScreen(StringTable.strings[207],
                                     StringTable.strings[400],
                                     StringTable.strings[143],
                                     StringTable.strings[149],
                                     this, (short) 111, (short) -1, (short) -1, null));
                break;
            }

            // Starts the receiver and rebuilds the buttons before validating, so a bad number
            // still leaves the receiver running.
            GpsReceiver.start();
            this.onFrame(1);

            if (this.validateInput()) {
                this.handleEvent((short) 88, arg);
            }

            this.refreshDisplay(false);
            break;
        case 88:
            if (this.validateInput())
                Lightpilot.showDialog(new DialogScreen(StringTable.strings[146], StringTable.strings[392],
                                                       StringTable.strings[141], StringTable.strings[142],
                                                       this, (short) 89, (short) 7, (short) 7, null));

            break;
        case 89:
            if (this.validateInput()) {
                // Sends the current waypoint; the answer arrives in onResult, which clears the
                // form.
                ServerRequest request = ServerRequest.createTransferDestGetRequest(Settings.currentWaypoint, this);
                Lightpilot.sendRequest(StringTable.strings[262], request);
            }
            break;
        case 111:
            GpsReceiver.stop();
            Lightpilot.closeScreen();
            break;
        case 112:
            if (this.validateInput()) {
                // After tracking is turned off, onFrame rebuilds the buttons to match the new
                // state.
                GpsReceiver.setTracking(false);
                this.onFrame(1);
                this.refreshDisplay(false);
            }
            break;
        default:
            super.handleEvent(event, arg);
            break;
        }
    }


    /**
     * An empty number stores -1; text that does not parse shows an error and returns false,
     * stopping the caller's step. Only visible fields are copied into Settings.
     */
    private boolean validateInput() {
        if (this.intField.visible) {
            String text = this.intField.getText().trim();

            if (text.length() == 0) {
                Settings.selectedIndex = -1;
            } else
                try {
                    Settings.selectedIndex = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    Lightpilot.showMessage(StringTable.strings[3],
                                           StringTable.strings[428], null);
                    return false;
                }
        }

        if (this.textField.visible) {
            Settings.labelText = this.textField.getText();
        }

        return true;
    }

    /**
     * Ignores the status and result: clears both fields, stops the receiver, closes the screen and
     * shows a confirmation.
     */
    public void onResult(ServerRequest request, int status, Object result) {
        this.textField.setValue("");
        this.intField.setValue("");
        GpsReceiver.stop();
        Lightpilot.closeScreen();
        Lightpilot.showMessage(StringTable.strings[146],
                               StringTable.strings[393], null);
    }


    private ItemList buildInfoLayout() {
        ItemList info = new ItemList(WidgetScreen.smallFont, this.getScreenWidth() - 16);

        // Free text is shown only when neither recording nor a start time is active; otherwise the
        // status lines are drawn instead.
        if (!Settings.recording && Settings.startTime == 0L) {
            String text = this.infoText == null ? "" : this.infoText;
            info.addWrappedText(MapUtil.formatText(text, StringTable.strings[200]));
        } else
            StatusPanel.drawStatusLines(info);

        return info;
    }


    public void paintItems(Graphics g) {
        g.setColor(Colors.palette[3]);

        ItemList info = this.buildInfoLayout();
        // contentHeight is recomputed from the height actually drawn, shifted by the scroll
        // offset.
        this.contentHeight = this.contentY + 4 + info.drawItems(g, 8, this.contentY - this.scrollOffset);
        this.mode = this.getView().getMode();

        // In view mode 2 only the soft-key label changes; otherwise both soft keys are reset so
        // the right one is empty.
        if (this.mode == 2) {
            this.setSoftKeyLabel(StringTable.strings[139]);
        } else
            this.setSoftKeys(StringTable.strings[139], (short) 0, null, (short) -1);

        super.paintItems(g);
    }
}
