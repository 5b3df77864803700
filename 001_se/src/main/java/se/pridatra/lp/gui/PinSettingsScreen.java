package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextButton;

/**
 * Settings screen for the PIN code and the update interval. Choosing the first interval entry with
 * a changed PIN also sends a position report.
 */
public class PinSettingsScreen extends BaseScreen {
    private ChoiceBox intervalChoice;
    private ChoiceBox pinField;
    private RichText messageLabel;
    private int intervalIndex = 0;
    public String message = null;
    private TextButton saveButton;


    public PinSettingsScreen(GameView context) {
        super(context, 4, 20);
        this.scrollable = true;
        intervalChoice = new ChoiceBox(this, TextTable.texts[633], true);
        addWidget(intervalChoice);
        pinField = ChoiceBox.create(this, TextTable.texts[632], true, ChoiceBox.STYLE_PHONE);
        if (pinField instanceof MultiTapTextField) {
            ((MultiTapTextField)pinField).multiTapEnabled = false;
        }
        addWidget(pinField);
        saveButton = new TextButton(this, TextTable.texts[164], (short) 8);
        addWidget(saveButton);
        
        setTitle(TextTable.texts[631]);
        setSelectedIndex(0);
    }


    public boolean layoutContent() {
        int width = getContentEnd();
        int widthNoPadding = width - 20;
        int y = padding + 10;
        y += Theme.labelFont.height;
        // A null message gives an empty label, so paintContent can always paint it.
        messageLabel = new RichText(message == null ? "" : message, Theme.labelFont, width - 10);
        y += messageLabel.getHeight2() + 5;
        intervalChoice.setBounds(10, y, widthNoPadding, Theme.fieldHeight);
        y += Theme.fieldHeight + Theme.labelFont.height + 5 + 3;
        pinField.setBounds(10, y, widthNoPadding, Theme.fieldHeight);
        y += Theme.fieldHeight + 5;
        int buttonWidth = saveButton.getPreferredWidth(width / 3);
        // Pushes the button toward the bottom of the view, 50 px above it, but never above the
        // fields already laid out.
        y = Math.max(viewHeight - Theme.buttonHeight - 50,
                     y);
        saveButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Theme.buttonHeight);
        y += Theme.buttonHeight + 10;
        contentSize = y;

        return true;
    }
    
    
    @Override
	public void handleCommand(short commandId, Object source) {
        switch (commandId) {
        case 0:
            if (extraWidget != null) {
                extraWidget = null;
                repaint2(false);
            } else if (!goBack()) {
                if (hasChanges()) {
                    Lightpilot.setScreen(new MessageDialog(TextTable.texts[5],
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

        // While an extra widget is open, command 8 only dismisses it and does not save.
        case 8:
            if (extraWidget != null) {
                extraWidget = null;
                repaint2(false);
            } else {
                saveSettings();
                Lightpilot.popHistory();
            }
            break;

        // Command 105 comes from the discard dialog opened under command 0. It leaves without
        // saving.
        case 105:
            Lightpilot.popHistory();
            break;
        }
    }


    public void onIdle(int param) {
        long currentInterval = Settings.updateInterval;
        Vector items = new Vector();
        items.addElement(TextTable.texts[634]);
        items.addElement("30 " + TextTable.texts[22]);
        items.addElement("1 " + TextTable.texts[21]);
        items.addElement("5 " + TextTable.texts[21]);
        items.addElement("15 " + TextTable.texts[21]);
        // Each stored interval maps to the nearest entry, with thresholds between the choices. For
        // example 300000 ms falls below 600000 and gives index 3. Anything from 3600000 up,
        // including the Long.MAX_VALUE saved for index 0, gives index 0.
        intervalIndex = 0;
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
        // When no PIN is stored the field shows 0000. hasChanges then reports a change, because
        // the text differs from the null setting.
        pinField.setText(Settings.pinCode == null ? "0000" : Settings.pinCode);

        layoutContent();
    }


    private boolean hasChanges() {
        return (intervalIndex != intervalChoice.getSelectedIndex())
            || !pinField.getText().trim().equals(Settings.pinCode);
    }


    private void saveSettings() {
        boolean needsUpload = false;
        String strId = pinField.getText().trim();
        switch (intervalChoice.getSelectedIndex()) {
            case 0:
                Settings.updateInterval = Long.MAX_VALUE;
                // This must compare against the old PIN before line 159 overwrites it. Otherwise
                // no upload would ever be triggered.
                if (!strId.equals(Settings.pinCode)) {
                    needsUpload = true;
                }
                break;
            case 1:
                Settings.updateInterval = 30 * 1000L;
                break;
            case 2:
                Settings.updateInterval = 60 * 1000L;
                break;
            case 3:
                Settings.updateInterval = 5 * 60 * 1000L;
                break;
            case 4:
                Settings.updateInterval = 15 * 60 * 1000L;
                break;
        }
        Settings.pinCode = strId;
        Lightpilot.saveSettings();
        if (needsUpload) {
            ServerRequest request = ServerRequest.createReportPositionRequest((Vector) null, this);
            Lightpilot.sendRequest(TextTable.texts[270], request);
        }
    }


    public void paintContent(Graphics g) {
        g.setColor(Colors.palette[3]);
        messageLabel.paintItems(g, 5, 5 + padding - scrollOffset);
        super.paintContent(g);
    }


    /**
     * Any event from the position report closes the current form, whatever its eventId.
     */
    public void onEvent(ServerRequest request, int eventId, Object param) {
        Lightpilot.closeCurrentForm();
    }

}
