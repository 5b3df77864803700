package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.CheckableField;
import se.pridatra.lp.widget.ChoiceWidget;

public class ReportSettingsScreen extends TitledScreen {
    private final static int
        RPT_OFF = 0,
        RPT_30S = 1,
        RPT_1MIN = 2,
        RPT_5MIN = 3,
        RPT_15MIN = 4;
    private ChoiceWidget intervalList;
    private ChoiceWidget codeField;
    private TextBlock messageText;
    private int intervalIndex = 0;
    public String message = null;
    private Button okButton;

    public ReportSettingsScreen(Display d)
    {
        super(d, 4, 20);
        scrollable = true;
        intervalList = new ChoiceWidget(this, Strings.table[620], true);
        add(intervalList);
        codeField = ChoiceWidget.create(this, Strings.table[619], true, ChoiceWidget.STYLE);
        if (codeField instanceof CheckableField) {
            ((CheckableField)codeField).checked = false;
        }
        add(codeField);
        okButton = new Button(this, Strings.table[154], (short)8);
        add(okButton);
        setTitle(Strings.table[618]);
        select(0);
    }
    
    public boolean layout() {
        int width = getWidth();
        int controlW = width - 16;
        int pos = contentTop + 8 + Theme.font.height;
        messageText = new TextBlock(message == null ? "" : message, Theme.font, width - 8);
        pos += messageText.getHeight() + 4;
        
        intervalList.setBounds(8, pos, controlW, Theme.lineHeight);
        pos += Theme.lineHeight + Theme.font.height + 4 + 3;
        codeField.setBounds(8, pos, controlW, Theme.lineHeight);
        pos += Theme.lineHeight + 4;
        
        int btnw = okButton.measure(width / 3);
        pos = Math.max(viewHeight - Theme.buttonHeight - 40, pos);
        okButton.setBounds((width - btnw) / 2, pos, btnw, Theme.buttonHeight);
        pos += Theme.buttonHeight;
        contentHeight = pos + 8;
        return true;
    }
    
    public void onEvent(short event, Object source) {
        switch(event) {
        case 8:
            if (pendingDialog != null) {
                pendingDialog = null;
                dismiss(false);
            } else {
                save();
                Lightpilot.goBack();
            }
            break;
        case 0:
            if (pendingDialog != null) {
                pendingDialog = null;
                dismiss(false);
            } else if (!hasOpenDialog()) {
                if (isChanged())
                    Lightpilot.showFrame(new DialogFrame(Strings.table[5],
                                                      Strings.table[407],
                                                      Strings.table[149],
                                                      Strings.table[150],
                                                      this, (short)105,
                                                      (short)-1, (short)-1, null));
                else
                    Lightpilot.goBack();
            }
            break;
        case 105:
            Lightpilot.goBack();
            break;
        }
    }
    
    public void onTimer(int delta) {
        long interval = Settings.reportIntervalMs;
        
        Vector items = new Vector();
        items.addElement(Strings.table[621]);
        items.addElement("30 " + Strings.table[22]);
        items.addElement("1 " + Strings.table[21]);
        items.addElement("5 " + Strings.table[21]);
        items.addElement("15 " + Strings.table[21]);
        intervalIndex = RPT_OFF;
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
        
        codeField.setText(Settings.pinCode == null ? "0000" : Settings.pinCode);
        layout();
    }
    
    private boolean isChanged() {
        return intervalIndex != intervalList.getSelectedIndex() ||
            !codeField.getText().trim().equals(Settings.pinCode); 
    }
    
    private void save() {
        boolean refresh = false;
        String pinCode = codeField.getText().trim();
        switch (intervalList.getSelectedIndex()) {
            case RPT_OFF:
                Settings.reportIntervalMs = Long.MAX_VALUE;
                refresh = !pinCode.equals(Settings.pinCode);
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
        Settings.pinCode = pinCode;
        Lightpilot.saveSettings();
        
        if (refresh) {
            Request req = Request.ofList((Vector)null, this);
            Lightpilot.runRequest(Strings.table[260], req);
        }
    }
    
    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        messageText.draw(g, 4, contentTop + 4 - scrollY);
        super.paint(g);
    }
    
    public void onRequestDone(Request request, int group, Object data) {
        Lightpilot.restoreScreen();
    }
        
}
