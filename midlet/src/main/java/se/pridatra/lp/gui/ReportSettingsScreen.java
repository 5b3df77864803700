/*
 * A settings page for position reporting, with an interval choice and a numeric code field that OK
 * saves to Settings. onShow maps the stored interval in milliseconds to a choice, and save maps
 * the choice back. Going back with unsaved changes asks for confirmation before leaving.
 */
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

public class ReportSettingsScreen extends Page {
    /**
     * Indices into intervalList, in the same order as the items onShow adds.
     */
    private final static int
        RPT_OFF = 0,
        RPT_30S = 1,
        RPT_1MIN = 2,
        RPT_5MIN = 3,
        RPT_15MIN = 4;
    private SelectBox intervalList;
    private SelectBox codeField;
    private TextBlock messageText;
    /**
     * The selection shown by onShow, kept so isChanged can spot an edit.
     */
    private int intervalIndex = 0;
    /**
     * Optional text shown above the controls; layout reads it every time.
     */
    public String message = null;
    private Button okButton;

    public ReportSettingsScreen(MainCanvas d)
    {
        super(d, 4, 20);
        scrolling = true;
        intervalList = new SelectBox(this, StringTable.strings[620], true);
        addItem(intervalList);
        codeField = SelectBox.create(this, StringTable.strings[619], true, SelectBox.NUMERIC);
        if (codeField instanceof TextInputWidget) {
            ((TextInputWidget)codeField).modeSwitchable = false;
        }
        addItem(codeField);
        okButton = new Button(this, StringTable.strings[154], (short)8);
        addItem(okButton);
        title = StringTable.strings[618];
        setFocus(0);
    }
    
    public void layout() {
        int width = this.width;
        int controlW = width - 16;
        // Content starts below the title area plus one text line. The message block, interval list
        // and code field follow in that order.
        int pos = 26 + 8 + ListScreen.scrollMetrics.lineHeight;
        messageText = new TextBlock(message == null ? "" : message, ListScreen.scrollMetrics, width - 8);
        pos += messageText.getHeight() + 4;
        
        intervalList.setBounds(8, pos, controlW, ListScreen.lineHeight);
        pos += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + 4 + 3;
        codeField.setBounds(8, pos, controlW, ListScreen.lineHeight);
        pos += ListScreen.lineHeight + 4;
        
        int btnw = Math.max(width / 3, ListScreen.titleStyle.measureWidth(okButton.label) + 6);
        // The OK button sits at least its height plus 40 pixels above the bottom, or just below
        // the code field if that is lower. Its width is at least a third of the screen.
        pos = Math.max(height - ListScreen.spacing - 40, pos);
        okButton.setBounds((width - btnw) / 2, pos, btnw, ListScreen.spacing);
        pos += ListScreen.spacing;
        contentHeight = pos + 8;
    }
    
    public void onCode(short event) {
        switch(event) {
        case 8:
            // OK first closes an open overlay; only when there is none does it save and leave.
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else {
                save();
                Lightpilot.popHistory();
            }
            break;
        case 0:
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else if (!isClosable()) {
                if (isChanged())
                    Lightpilot.showDialog(new DialogFrame(StringTable.strings[5],
                                                      StringTable.strings[407],
                                                      StringTable.strings[149],
                                                      StringTable.strings[150],
                                                      this, (short)105,
                                                      (short)-1, (short)-1, null));
                else
                    Lightpilot.popHistory();
            }
            break;
        case 105:
            Lightpilot.popHistory();
            break;
        }
    }
    
    public void onShow() {
        long interval = Settings.reportIntervalMs;
        
        Vector items = new Vector();
        items.addElement(StringTable.strings[621]);
        items.addElement("30 " + StringTable.strings[22]);
        items.addElement("1 " + StringTable.strings[21]);
        items.addElement("5 " + StringTable.strings[21]);
        items.addElement("15 " + StringTable.strings[21]);
        intervalIndex = RPT_OFF;
        // Below 45 s maps to 30 s, below 2 min to 1 min, below 10 min to 5 min, and below 1 h to
        // 15 min. Anything else, including Long.MAX_VALUE, maps to off. Example: 30000 from the
        // hidden key entry selects 30 s, and 200000 selects 5 min.
        if (interval < 45000) {
            intervalIndex = RPT_30S;
        } else if (interval < 120000) {
            intervalIndex = RPT_1MIN;
        } else if (interval < 600000) {
            intervalIndex = RPT_5MIN;
        } else if (interval < 3600000) {
            intervalIndex = RPT_15MIN;
        }
        intervalList.setItems(items, intervalIndex, (short)1);
        
        // A missing code shows as 0000. isChanged uses the same default, so an untouched field
        // does not count as a change.
        codeField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);
        layout();
    }
    
    private boolean isChanged() {
        return intervalIndex != intervalList.getSelectedIndex() ||
            !codeField.getText().trim().equals(Settings.reportPin == null ? "0000" : Settings.reportPin); 
    }
    
    private void save() {
        boolean refresh = false;
        String pinCode = codeField.getText().trim();
        // Each choice stores its exact milliseconds; off stores Long.MAX_VALUE, the same value the
        // hidden key entry stores for 000.
        switch (intervalList.getSelectedIndex()) {
            case RPT_OFF:
                Settings.reportIntervalMs = Long.MAX_VALUE;
                // This check must run before reportPin is overwritten below. Only switching off
                // with a different code sends a report request.
                refresh = !pinCode.equals(Settings.reportPin);
                break;
            case RPT_30S:
                Settings.reportIntervalMs = 30000;
                break;
            case RPT_1MIN:
                Settings.reportIntervalMs = 60000;
                break;
            case RPT_5MIN:
                Settings.reportIntervalMs = 300000;
                break;
            case RPT_15MIN:
                Settings.reportIntervalMs = 900000;
                break;
        }
        Settings.reportPin = pinCode;
        Lightpilot.saveSettings();
        
        if (refresh) {
            ServerRequest req = ServerRequest.createReportPositionRequest((Vector)null, this);
            Lightpilot.showRequest(StringTable.strings[260], req);
        }
    }
    
    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        // The message is drawn shifted up by scrollOffset, so it scrolls with the controls.
        messageText.paintItems(g, 4, 26 + 4 - scrollOffset);
        super.paint(g);
    }
    
    public void onData(int group, Object data) {
        // Any reply to the request started in save just clears the dialog that showRequest opened.
        Lightpilot.clearDialog();
    }
        
}
