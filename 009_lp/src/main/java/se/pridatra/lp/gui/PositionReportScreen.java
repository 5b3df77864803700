package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultitapTextField;

/**
 * The position report screen allows the user to change position reporting
 * settings.
 */
public class PositionReportScreen extends BaseScreen {
    /**
     * Choice indices: 0 turns reporting off, and 1 to 4 are 30 s, 1 min, 5 min and 15 min. This
     * matches the list order built in onFrame and the cases in saveSettings.
     */
    private ChoiceBox intervalChoice;
    private ChoiceBox codeField;
    private ItemList reportLayout;
    /**
     * Index loaded in onFrame; isChanged compares the current choice against it.
     */
    private int selectedInterval = 0;
    /** The optional message displayed at the top of the screen. */
    public String message = null;
    private Button okButton;

    /**
     * Creates a new position report screen.
     * 
     * @param parent
     *            the parent screen.
     */
    public PositionReportScreen(GameScreen parent) {
        super(parent, 4, 20);

        this.smoothScroll = true;

        intervalChoice = new ChoiceBox(this, StringTable.strings[590], true);
        addItem(intervalChoice);

        codeField = ChoiceBox.create(this, StringTable.strings[589], true,
                ChoiceBox.TYPE_TEXT);
        // Multitap is switched off only when the factory returned a multitap field; other field
        // types are used as they are.
        if (codeField instanceof MultitapTextField) {
            ((MultitapTextField) codeField).multitapEnabled = false;
        }
        addItem(codeField);

        okButton = new Button(this, StringTable.strings[146], (short) 8);
        addItem(okButton);

        setTitle(StringTable.strings[588]);

        selectItem(0);
    }

    /**
     * Rebuilds the message layout and places every widget from top to bottom. It always reports
     * that a rebuild happened.
     */
    public boolean shouldRebuild() {
        int x = getContentWidth();

        int labelWidth = x - 8 * 2;
        int y = topInset + 8 + WidgetScreen.scrollMetrics.lineHeight;

        // A null message lays out as empty text, so the fields start just below the title line.
        reportLayout = new ItemList((message == null) ? "" : message,
                WidgetScreen.scrollMetrics, x - 8);
        y += reportLayout.contentHeight() + 4;

        intervalChoice.setBounds(8, y, labelWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.lineHeight
                + 4 + 3;

        codeField.setBounds(8, y, labelWidth, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + 4;

        int buttonWidth = okButton.getPreferredWidth(x / 3);
        int buttonHeight = WidgetScreen.selectedLine;
        // The button sits selectedLine + 40 above the bottom of the screen, or lower when the
        // fields above reach further down.
        y = Math.max(height - (WidgetScreen.selectedLine + 40), y);
        okButton.setBounds((x - buttonWidth) / 2, y, buttonWidth, buttonHeight);
        // Leaves an 8 px margin below the button.
        contentHeight = y + buttonHeight + 8;

        return true;
    }

    public void handleEvent(short command, Object source) {
        switch (command) {
        case 0:
            // With a modal widget open, Back only closes it and leaves the settings untouched.
            if (modalWidget != null) {
                modalWidget = null;
                refreshDisplay(false);
                return;
            }
            if (dismissPopup()) {
                return;
            }
            if (isChanged()) {
                // Unsaved changes ask for confirmation; the dialog's command 105 leaves without
                // saving.
                Lightpilot.showScreen(new MessageDialog(
                        StringTable.strings[3], StringTable.strings[394],
                        StringTable.strings[141], StringTable.strings[142],
                        this, (short) 105, (short) -1,
                        (short) -1, null));
            } else {
                Lightpilot.goBack();
            }
            break;
        case 8:
            // With a modal widget open, OK also only closes it and saves nothing.
            if (modalWidget != null) {
                modalWidget = null;
                refreshDisplay(false);
                return;
            }

            saveSettings();
            Lightpilot.goBack();
            break;
        case 105:
            Lightpilot.goBack();
            break;
        }
    }

    public void onFrame(int renderTimeSafety) {
        // load the current settings into the fields
        long expiryTime = Settings.expiryTime;
        Vector intervals = new Vector();
        intervals.addElement(StringTable.strings[591]);
        intervals.addElement("30 " + StringTable.strings[20]);
        intervals.addElement("1 " + StringTable.strings[19]);
        intervals.addElement("5 " + StringTable.strings[19]);
        intervals.addElement("15 " + StringTable.strings[19]);
        selectedInterval = 0;
        // Stored times snap to a listed interval. Below 45 s shows 30 s, below 2 min shows 1 min,
        // below 10 min shows 5 min and below 1 h shows 15 min. Anything longer, including
        // Long.MAX_VALUE, shows as off. For example, 90000 ms selects index 2.
        if (expiryTime < 45000L) {
            selectedInterval = 1;
        } else if (expiryTime < 120000L) {
            selectedInterval = 2;
        } else if (expiryTime < 600000L) {
            selectedInterval = 3;
        } else if (expiryTime < 3600000L) {
            selectedInterval = 4;
        }
        intervalChoice.setItems(intervals, selectedInterval, (short) 1);
        codeField.setValue(Settings.deviceId == null ? "0000"
                : Settings.deviceId);
        shouldRebuild();
    }

    private boolean isChanged() {
        // With no stored device id the field shows 0000, which never equals null. The screen
        // therefore counts as changed until a code is saved.
        return (selectedInterval != intervalChoice.getSelectedIndex())
                || !(codeField.getText().trim().equals(Settings.deviceId));
    }

    private void saveSettings() {
        boolean restart = false;
        String code = codeField.getText().trim();
        switch (intervalChoice.getSelectedIndex()) {
        // Only switching reporting off with a different code sends a report; the other intervals
        // just store the time.
        case 0:
            Settings.expiryTime = Long.MAX_VALUE;
            if (!code.equals(Settings.deviceId)) {
                restart = true;
            }
            break;
        case 1:
            Settings.expiryTime = 30000L;
            break;
        case 2:
            Settings.expiryTime = 60000L;
            break;
        case 3:
            Settings.expiryTime = 300000L;
            break;
        case 4:
            Settings.expiryTime = 900000L;
            break;
        }
        // The code is stored and applied before any report request is created.
        Settings.deviceId = code;
        Lightpilot.applySettings();

        // send a report with the changed code
        if (restart) {
            ServerRequest request = ServerRequest
                    .createReportPositionRequest(null, this);
            Lightpilot.startRequest(StringTable.strings[250], request);
        }
    }

    public void paintItems(Graphics g) {
        // paint the message text
        g.setColor(Colors.palette[3]);
        reportLayout.drawItems(g, 4, topInset + 4 - scrollOffset);

        super.paintItems(g);
    }

    /**
     * Any request result, whatever its status, returns to the home screen.
     */
    public void onResult(ServerRequest request, int status, Object result) {
        Lightpilot.showHome();
    }
}
