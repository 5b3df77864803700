/*
 * Settings form with two text fields, a seven-entry choice list and two buttons whose labels and
 * action codes onIdle sets from Settings.setupRequired, Settings.pendingId and gpsFlag.
 * layoutContent stacks the widgets and sizes the scroll area to include a text block from
 * buildText; paintContent paints that block and sets the soft keys from the focused widget. Button
 * codes run through handleCommand: 87 either shows a dialog or activates GPS and goes on to 88, 88
 * asks for confirmation leading to 89, and 89 sends a server request answered in onEvent.
 * validateInput copies the field text into Settings before these steps and can stop them. The
 * static updateState sets gpsFlag on screen 21 before navigating there.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextButton;

public class SettingsScreen extends BaseScreen {
    private ChoiceBox firstField;
    private ChoiceBox secondField;
    private ChoiceBox choiceField;
    /**
     * Top of the text block, set by layoutContent and read by paintContent.
     */
    private int contentY;
    public String address;
    private boolean gpsFlag;
    private boolean hasError;
    /**
     * Last value given to setAddress, used to tell whether the second field still holds it
     * unedited.
     */
    private String lastValue;
    private TextButton errorLabel;
    private TextButton statusLabel;

    public static void updateState(final boolean b, final boolean b2) {
        ((SettingsScreen) Lightpilot.getScreen(21)).gpsFlag = b;
        Lightpilot.navigateTo(21, b2);
    }

    public SettingsScreen(final GameView display) {
        super(display, 6, 21);
        scrollable = true;
        setTitle(TextTable.texts[453]);
        firstField = ChoiceBox.create(this, TextTable.texts[456], true, ChoiceBox.STYLE_PHONE);
        secondField = ChoiceBox.create(this, TextTable.texts[457], true, ChoiceBox.STYLE_NUMERIC);
        if (firstField instanceof MultiTapTextField) {
            ((MultiTapTextField) this.firstField).multiTapEnabled = false;
        }
        choiceField = new ChoiceBox(this, TextTable.texts[459], true);
        final Vector items = new Vector();
        items.addElement(TextTable.texts[460]);
        items.addElement(TextTable.texts[461]);
        items.addElement(TextTable.texts[462]);
        items.addElement(TextTable.texts[463]);
        items.addElement(TextTable.texts[464]);
        items.addElement(TextTable.texts[465]);
        items.addElement(TextTable.texts[466]);
        // Initial choice comes from Settings.optionIndex; a change reports code 39, which saves
        // it.
        choiceField.setItems(items, Settings.optionIndex, (short) 39);
        this.firstField.hint = TextTable.texts[60];
        this.secondField.hint = TextTable.texts[60];
        addWidget(firstField);
        addWidget(secondField);
        addWidget(choiceField);
        // Both buttons start empty with code -1; onIdle gives them text, code and visibility.
        addWidget(errorLabel = new TextButton(this, "", (short) -1));
        addWidget(statusLabel = new TextButton(this, "", (short) -1));
        setSelectedIndex(0);
    }

    public void setAddress(final String s) {
        final String text = secondField.getText();
        // Example: an empty field, or one still equal to lastValue, takes the new value; text the
        // user has changed is kept. lastValue is updated either way.
        if (text.length() == 0 || text.equals(lastValue)) {
            this.secondField.setText(s);
        }
        lastValue = s;
    }

    public void onIdle(final int p1) {
        TextButton focus = null;
        // Both buttons are hidden and hasError cleared on every call, then shown again from the
        // current Settings state.
        this.hasError = false;
        this.errorLabel.visible = false;
        this.statusLabel.visible = false;
        // Setup required: only the error button, with code 87, shows and takes focus.
        if (Settings.setupRequired) {
            this.errorLabel.text = TextTable.texts[225];
            this.errorLabel.actionCode = 87;
            this.errorLabel.visible = true;
            focus = this.errorLabel;
            this.hasError = true;
        } else {
            // A pending id adds the error button with code 89; the status button always shows,
            // with code 0 when gpsFlag is set and 86 otherwise.
            if (Settings.pendingId > 0L) {
                this.errorLabel.text = TextTable.texts[164];
                this.errorLabel.actionCode = 89;
                this.errorLabel.visible = true;
                focus = this.errorLabel;
                this.hasError = true;
            }
            if (this.gpsFlag) {
                this.statusLabel.text = TextTable.texts[167];
                this.statusLabel.actionCode = 0;
                this.statusLabel.visible = true;
            } else {
                this.statusLabel.text = TextTable.texts[224];
                this.statusLabel.actionCode = 86;
                this.statusLabel.visible = true;
            }
        }
        // Focus goes to the error button when shown, otherwise to the first focusable widget.
        if (focus != null) {
            selectWidget(focus);
        } else {
            this.selectFirstFocusable();
        }
        layoutContent();
    }

    public Vector collectMenuItems() {
        return new Vector();
    }

    public boolean layoutContent() {
        final int singleItemWidth = getSingleItemWidth();
        final int n2 = singleItemWidth - 10 - 10;
        int verticalSpacing = padding + 10 + WidgetPanel.scrollStyle.height;
        // When setup is required the first field is hidden and the fields below move up into its
        // place.
        if (!Settings.setupRequired) {
            this.firstField.setBounds(10, verticalSpacing, n2, WidgetPanel.screenWidth);
            // Each field is placed WidgetPanel.screenWidth high; its step also covers the scroll
            // and body style heights plus 8 pixels.
            verticalSpacing += WidgetPanel.screenWidth + WidgetPanel.scrollStyle.height + WidgetPanel.bodyStyle.height + 5 + 3;
            this.firstField.visible = true;
        } else {
            this.firstField.visible = false;
        }
        this.secondField.setBounds(10, verticalSpacing, n2, WidgetPanel.screenWidth);
        final int n3 = verticalSpacing + (WidgetPanel.screenWidth + WidgetPanel.scrollStyle.height + WidgetPanel.bodyStyle.height + 5 + 3);
        this.choiceField.setBounds(10, n3, n2, WidgetPanel.screenWidth);
        int n4 = n3 + (WidgetPanel.screenWidth + 5 + 3);
        if (this.errorLabel.visible) {
            final int preferredWidth = this.errorLabel.getPreferredWidth(singleItemWidth / 3);
            // Buttons are centred in the field width: n2 200 and width 80 give x 60.
            this.errorLabel.setBounds((n2 - preferredWidth) / 2, n4, preferredWidth, WidgetPanel.buttonHeight);
            n4 += WidgetPanel.buttonHeight + 5;
        }
        if (this.statusLabel.visible) {
            final int preferredWidth2 = this.statusLabel.getPreferredWidth(singleItemWidth / 3);
            this.statusLabel.setBounds((n2 - preferredWidth2) / 2, n4, preferredWidth2, WidgetPanel.buttonHeight);
            n4 += WidgetPanel.buttonHeight + 5;
        }
        this.contentY = n4 + 5;
        // The text block is built here only to measure its height, plus a 10-pixel margin.
        this.contentSize = this.contentY + this.buildText().getHeight2() + 10;
        if (this.hasError) {
            // Scrolls so the focused button is 5 pixels below the top, clamped to
            // 0..contentSize-viewHeight. Example: contentSize 500, viewHeight 300, top 400 gives
            // min(200, 395) = 200.
            this.scrollOffset = Math.max(0, Math.min(this.contentSize - this.viewHeight, this.getSelectedWidget().top - 5));
        }
        return false;
    }

    public void handleCommand(final short s, final Object o) {
        switch (s) {
            case 39: {
                Settings.optionIndex = this.choiceField.getSelectedIndex();
                Lightpilot.saveSettings();
                return;
            }
            case 87: {
                // Account type 0 gets a dialog whose code 111 resets GPS and leaves the screen.
                if (Settings.accountType == 0) {
                    Lightpilot.setScreen(new MessageDialog(TextTable.texts[225], TextTable.texts[423], TextTable.texts[161], TextTable.texts[167], this, (short) 111, (short) -1, (short) -1, null));
                    return;
                }
                // GPS is activated and the labels refreshed before validating; valid input moves
                // on to the confirmation step 88.
                GpsManager.activate();
                this.onIdle(1);
                if (this.validateInput()) {
                    this.handleCommand((short) 88, o);
                }
                this.repaint2(false);
                return;
            }
            case 86: {
                // Code 86 first closes an open extra widget; a pending id asks for confirmation
                // (112 or 7), otherwise 112 runs at once.
                if (this.extraWidget != null) {
                    extraWidget = null;
                    this.repaint2(false);
                    return;
                }
                if (Settings.pendingId != 0L) {
                    Lightpilot.setScreen(new MessageDialog(TextTable.texts[224], TextTable.texts[424], TextTable.texts[159], TextTable.texts[160], this, (short) 112, (short) 7, (short) 7, null));
                    return;
                }
                this.handleCommand((short) 112, o);
                return;
            }
            case 112: {
                // Invalid input stops here: the error message is already shown and GPS stays
                // enabled.
                if (this.validateInput()) {
                    GpsManager.setEnabled(false);
                    this.onIdle(1);
                    this.repaint2(false);
                    return;
                }
                break;
            }
            case 88: {
                if (this.validateInput()) {
                    Lightpilot.setScreen(new MessageDialog(TextTable.texts[164], TextTable.texts[415], TextTable.texts[159], TextTable.texts[160], this, (short) 89, (short) 7, (short) 7, null));
                    return;
                }
                break;
            }
            case 111: {
                GpsManager.reset();
                Lightpilot.popHistory();
                return;
            }
            case 89: {
                if (this.validateInput()) {
                    // Sends Settings.requestInfo with this screen as receiver; the reply arrives
                    // in onEvent.
                    final ServerRequest request = ServerRequest.createRequest(Settings.requestInfo, this);
                    Lightpilot.showFormDefault(TextTable.texts[283], request);
                    return;
                }
                break;
            }
            case 0: {
                if (extraWidget != null) {
                    extraWidget = null;
                    this.repaint2(false);
                    return;
                }
                // Back closes an open extra widget first, then tries goBack and pops history only
                // if that returns false.
                if (!goBack()) {
                    Lightpilot.popHistory();
                }
                return;
            }
            case 22: {
                handleKey(8, false);
                return;
            }
            default: {
                super.handleCommand(s, o);
            }
        }
    }

    private boolean validateInput() {
        if (firstField.visible) {
            final String trim = this.firstField.getText().trim();
            // An empty first field stores -1; non-numeric text shows an error and returns false
            // before the second field is saved.
            if (trim.length() == 0) {
                Settings.enteredNumber = -1;
            } else {
                try {
                    Settings.enteredNumber = Integer.parseInt(trim);
                } catch (NumberFormatException e) {
                    Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[458], null);
                    return false;
                }
            }
        }
        if (this.secondField.visible) {
            Settings.enteredText = this.secondField.getText();
        }
        return true;
    }

    public void onEvent(final ServerRequest serverRequest, final int n, final Object o) {
        // Both fields are cleared and GPS reset before popping, so a later visit starts empty.
        this.secondField.setText("");
        this.firstField.setText("");
        GpsManager.reset();
        Lightpilot.popHistory();
        Lightpilot.showMessage(TextTable.texts[164], TextTable.texts[416], null);
    }

    // Text below the controls: GPS statistics while set up is required or pending, else the address text.
    private RichText buildText() {
        final RichText s = new RichText(WidgetPanel.bodyStyle, getSingleItemWidth() - 10 - 10);
        if (Settings.setupRequired || Settings.pendingId != 0L) {
            GpsInfoScreen.paintGpsStats(s);
        } else {
            final String anAddress = this.address;
            final String template = TextTable.texts[218];
            // The placeholder in text 218 is filled with the address, or an empty string when it
            // is null.
            s.addText(DrawUtil.replacePlaceholder((anAddress == null) ? "" : this.address, template));
        }
        return s;
    }

    public void paintContent(final Graphics g) {
        g.setColor(Colors.palette[3]);
        final RichText s = buildText();
        // contentSize is recomputed from the height actually painted plus 5, replacing the
        // estimate from layoutContent.
        this.contentSize = this.contentY + 5 + s.paintItems(g, 10, this.contentY - this.scrollOffset);
        this.pendingScroll = getSelectedWidget().getItemType();
        // Widgets of item type 2 get the caption only; others get soft key 157 with code 0, which
        // handleCommand treats as back.
        if (this.pendingScroll == 2) {
            setCaption(TextTable.texts[157]);
        } else {
            setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
        }
        super.paintContent(g);
    }
}
