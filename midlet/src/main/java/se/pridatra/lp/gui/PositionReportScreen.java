package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * The position report screen allows the user to change position reporting
 * settings.
 */
public class PositionReportScreen extends Page {
    /**
     * Choice indices: 0 turns reporting off, and 1 to 4 are 30 s, 1 min, 5 min and 15 min. This
     * matches the list order built in onShow and the cases in saveSettings.
     */
    private SelectBox intervalChoice;
    private SelectBox codeField;
    private TextBlock reportLayout;
    /**
     * Index loaded in onShow; isChanged compares the current choice against it.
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
    public PositionReportScreen(MainCanvas parent) {
        super(parent, 4, 20);

        this.scrolling = true;

        intervalChoice = new SelectBox(this, StringTable.strings[590], true);
        addItem(intervalChoice);

        codeField = SelectBox.create(this, StringTable.strings[589], true,
                SelectBox.NUMERIC);
        // Multitap is switched off only when the factory returned a multitap field; other field
        // types are used as they are.
        if (codeField instanceof TextInputWidget) {
            ((TextInputWidget) codeField).modeSwitchable = false;
        }
        addItem(codeField);

        okButton = new Button(this, StringTable.strings[146], (short) 8);
        addItem(okButton);

        title = StringTable.strings[588];

        setFocus(0);
    }

    /**
     * Rebuilds the message layout and places every widget from top to bottom.
     */
    public void layout() {
        int x = width;

        int labelWidth = x - 8 * 2;
        int y = 26 + 8 + ListScreen.scrollMetrics.lineHeight;

        // A null message lays out as empty text, so the fields start just below the title line.
        reportLayout = new TextBlock((message == null) ? "" : message,
                ListScreen.scrollMetrics, x - 8);
        y += reportLayout.getHeight() + 4;

        intervalChoice.setBounds(8, y, labelWidth, ListScreen.lineHeight);
        y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight
                + 4 + 3;

        codeField.setBounds(8, y, labelWidth, ListScreen.lineHeight);
        y += ListScreen.lineHeight + 4;

        int buttonWidth = Math.max(ListScreen.scrollMetrics.measureWidth(okButton.label) + 6, x / 3);
        int buttonHeight = ListScreen.spacing;
        // The button sits spacing + 40 above the bottom of the screen, or lower when the
        // fields above reach further down.
        y = Math.max(height - (ListScreen.spacing + 40), y);
        okButton.setBounds((x - buttonWidth) / 2, y, buttonWidth, buttonHeight);
        // Leaves an 8 px margin below the button.
        contentHeight = y + buttonHeight + 8;
    }

    public void onCode(short command) {
        switch (command) {
        case 0:
            // With a modal widget open, Back only closes it and leaves the settings untouched.
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
                return;
            }
            if (isClosable()) {
                return;
            }
            if (isChanged()) {
                // Unsaved changes ask for confirmation; the dialog's command 105 leaves without
                // saving.
                Lightpilot.showDialog(new ConfirmDialog(
                        StringTable.strings[3], StringTable.strings[394],
                        StringTable.strings[141], StringTable.strings[142],
                        this, (short) 105, (short) -1,
                        (short) -1, null));
            } else {
                Lightpilot.popHistory();
            }
            break;
        case 8:
            // With a modal widget open, OK also only closes it and saves nothing.
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
                return;
            }

            saveSettings();
            Lightpilot.popHistory();
            break;
        case 105:
            Lightpilot.popHistory();
            break;
        }
    }

    public void onShow() {
        // load the current settings into the fields
        long expiryTime = Settings.reportIntervalMs;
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
        codeField.setValue(Settings.reportPin == null ? "0000"
                : Settings.reportPin);
        layout();
    }

    private boolean isChanged() {
        // With no stored device id the field shows 0000, so the field is compared with that.
        return (selectedInterval != intervalChoice.getSelectedIndex())
                || !(codeField.getText().trim().equals(Settings.reportPin == null ? "0000"
                        : Settings.reportPin));
    }

    private void saveSettings() {
        boolean restart = false;
        String code = codeField.getText().trim();
        switch (intervalChoice.getSelectedIndex()) {
        // Only switching reporting off with a different code sends a report; the other intervals
        // just store the time.
        case 0:
            Settings.reportIntervalMs = Long.MAX_VALUE;
            if (!code.equals(Settings.reportPin)) {
                restart = true;
            }
            break;
        case 1:
            Settings.reportIntervalMs = 30000L;
            break;
        case 2:
            Settings.reportIntervalMs = 60000L;
            break;
        case 3:
            Settings.reportIntervalMs = 300000L;
            break;
        case 4:
            Settings.reportIntervalMs = 900000L;
            break;
        }
        // The code is stored and applied before any report request is created.
        Settings.reportPin = code;
        Lightpilot.saveSettings();

        // send a report with the changed code
        if (restart) {
            ServerRequest request = ServerRequest
                    .createReportPositionRequest((Vector) null, this);
            Lightpilot.showRequest(StringTable.strings[250], request);
        }
    }

    public void paint(Graphics g) {
        // paint the message text
        g.setColor(Colors.palette[3]);
        reportLayout.paintItems(g, 4, 26 + 4 - scrollOffset);

        super.paint(g);
    }

    /**
     * Any request result, whatever its status, returns to the home screen.
     */
    public void onData(int status, Object result) {
        Lightpilot.navigateTo(0, true);
    }
}
