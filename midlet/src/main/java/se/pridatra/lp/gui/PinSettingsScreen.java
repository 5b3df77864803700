/*
 * Screen 20, where the user picks a position-report interval and a numeric PIN, then saves them to
 * Settings. onShow maps the stored interval to a list index, fills the PIN field and calls layout,
 * which builds the message text block and places the widgets. paint relies on that block, so
 * layout has to run before the first paint. Back (command 0) asks for confirmation when hasChanges
 * reports edits. Save (command 8) writes Settings, may send a report request and leaves; onData
 * then clears the dialog shown for that request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class PinSettingsScreen extends Page {
    private SelectBox intervalChoice;
    private SelectBox pinField;
    private TextBlock messageLabel;
    /**
     * The index chosen in onShow, so hasChanges can tell whether the user picked another.
     */
    private int intervalIndex = 0;
    /**
     * Set by other screens before navigating here; layout shows it above the fields.
     */
    public String message = null;
    private Button saveButton;


    public PinSettingsScreen(MainCanvas context) {
        super(context, 4, 20);
        this.scrolling = true;
        intervalChoice = new SelectBox(this, TextTable.texts[633], true);
        addItem(intervalChoice);
        pinField = SelectBox.create(this, TextTable.texts[632], true, SelectBox.NUMERIC);
        if (pinField instanceof TextInputWidget) {
            ((TextInputWidget)pinField).modeSwitchable = false;
        }
        addItem(pinField);
        saveButton = new Button(this, TextTable.texts[164], (short) 8);
        addItem(saveButton);
        
        title = TextTable.texts[631];
        setFocus(0);
    }


    public void layout() {
        int width = this.width;
        int widthNoPadding = width - 20;
        // 26 + 10 leaves room above the message, which paint draws at 5 + 26.
        int y = 26 + 10;
        y += ListScreen.scrollMetrics.lineHeight;
        // A null message gives an empty label, so paint can always paint it.
        messageLabel = new TextBlock(message == null ? "" : message, ListScreen.scrollMetrics, width - 10);
        y += messageLabel.getHeight() + 5;
        intervalChoice.setBounds(10, y, widthNoPadding, ListScreen.spacing);
        y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
        pinField.setBounds(10, y, widthNoPadding, ListScreen.spacing);
        y += ListScreen.spacing + 5;
        // At least a third of the width, or wider when the label plus 20 pixels needs more.
        int buttonWidth = Math.max(width / 3, ListScreen.scrollMetrics.measureWidth(saveButton.label) + 20);
        // Pins the button near the bottom of the screen unless the fields above already reach
        // lower.
        y = Math.max(height - ListScreen.lineHeight - 50,
                     y);
        saveButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, ListScreen.lineHeight);
        y += ListScreen.lineHeight + 10;
        contentHeight = y;

    }
    
    
    @Override
	public void onCode(short commandId) {
        switch (commandId) {
        case 0:
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else if (!isClosable()) {
                // Unsaved edits ask first; the dialog's command 105 leaves without saving.
                if (hasChanges()) {
                    Lightpilot.showDialog(new ConfirmDialog(TextTable.texts[5],
                                    TextTable.texts[417],
                                    TextTable.texts[159],
                                    TextTable.texts[160],
                                    this, (short) 105, 
                                    (short) -1, (short) -1, null));
                } else {
                    Lightpilot.popHistory();
                }
            }
            break;

        case 8:
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else {
                saveSettings();
                Lightpilot.popHistory();
            }
            break;

        case 105:
            Lightpilot.popHistory();
            break;
        }
    }


    public void onShow() {
        long currentInterval = Settings.reportIntervalMs;
        Vector items = new Vector();
        items.addElement(TextTable.texts[634]);
        items.addElement("30 " + TextTable.texts[22]);
        items.addElement("1 " + TextTable.texts[21]);
        items.addElement("5 " + TextTable.texts[21]);
        items.addElement("15 " + TextTable.texts[21]);
        intervalIndex = 0;
        // The bounds sit between the listed choices. Example: 300000 ms (5 min) is below 600000
        // and gives index 3, while 3600000 or more, including Long.MAX_VALUE, keeps index 0.
        if (currentInterval < 45000) {
            intervalIndex = 1;
        } else if (currentInterval < 120000) {
            intervalIndex = 2;
        } else if (currentInterval < 600000) {
            intervalIndex = 3;
        } else if (currentInterval < 3600000) {
            intervalIndex = 4;
        }
        intervalChoice.setItems(items, intervalIndex, (short) 1);
        // When no PIN is stored the field shows 0000.
        pinField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);

        layout();
    }


    private boolean hasChanges() {
        return (intervalIndex != intervalChoice.getSelectedIndex())
            || !pinField.getText().trim().equals(Settings.reportPin == null ? "0000" : Settings.reportPin);
    }


    private void saveSettings() {
        boolean needsUpload = false;
        String strId = pinField.getText().trim();
        switch (intervalChoice.getSelectedIndex()) {
            case 0:
                // Index 0 stores Long.MAX_VALUE, which onShow maps back to index 0.
                Settings.reportIntervalMs = Long.MAX_VALUE;
                // Only this choice can request an upload, and only when the PIN differs from the
                // stored one.
                if (!strId.equals(Settings.reportPin)) {
                    needsUpload = true;
                }
                break;
            case 1:
                Settings.reportIntervalMs = 30 * 1000L;
                break;
            case 2:
                Settings.reportIntervalMs = 60 * 1000L;
                break;
            case 3:
                Settings.reportIntervalMs = 5 * 60 * 1000L;
                break;
            case 4:
                Settings.reportIntervalMs = 15 * 60 * 1000L;
                break;
        }
        // The trimmed PIN is stored for every choice, and saved before the request below is sent.
        Settings.reportPin = strId;
        Lightpilot.saveSettings();
        if (needsUpload) {
            ServerRequest request = ServerRequest.createReportPositionRequest((Vector) null, this);
            Lightpilot.showRequest(TextTable.texts[270], request);
        }
    }


    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        // Draws at the y where layout left room for it; messageLabel exists only after layout has
        // run.
        messageLabel.paintItems(g, 5, 5 + 26 - scrollOffset);
        super.paint(g);
    }


    public void onData(int eventId, Object param) {
        // Request completion only closes the progress dialog; param is not read.
        Lightpilot.clearDialog();
    }

}
