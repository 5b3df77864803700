/*
 * Runs the registration flow on the one shared instance of screen 14. The static entry points
 * openInstall, submitKey and showTestAccount set the mode, copy the transport settings into the
 * screen and fire an event into handleEvent. Those events start connection probes or key
 * registration through Connection, and the results come back through onCallback and
 * onCallbackWithValue. When a probe fails, swapTransport moves through the other transport and
 * alt-transport combinations and retries before any error is shown. After a successful probe, the
 * combination that worked is saved to Settings. isDirty lays out the labels, buttons, key field
 * and text area from the bottom up, using only the widgets that are visible.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.AppControl;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.ScrollableContent;

// Screen for entering a registration key and testing the connection.
public class RegistrationScreen extends TitleBarScreen {
    /**
     * Static, so every instance shares it; it is formatted into the status, title and message
     * texts of events 58 and 79.
     */
    public static int failCount = 0;

    private ScrollableContent textArea = null;
    public  String   title2 = null;
    public  String   body = null;
    /**
     * Set to 0 by openInstall, to 1 or 2 by submitKey (depending on whether data is null) and to 3
     * by showTestAccount. onCallback reads it to decide whether to pop screens, put body first as
     * a page, or stop after a test.
     */
    public  int      mode = 0;
    /**
     * The transport combination being tried now; it starts as a copy of Settings and is changed by
     * swapTransport. onCallback writes it back to Settings on status 20.
     */
    private boolean  altTransport = false;
    private int      transport = 0;
    private ChoiceField  primaryButton = null;
    private ChoiceField  secondaryButton = null;
    private ChoiceField  keyButton = null;
    private LabelItem  statusLabel = null;
    private LabelItem  errorLabel = null;

    /**
     * Resets the shared screen to mode 0 and hides every button and label. It shows screen 14,
     * schedules event 57 to this screen after 1500 ms, and passes event 99 on at once, which this
     * switch leaves to super.handleEvent.
     */
    public static void openInstall(boolean showBackCommand, boolean podInstall) {
        Lightpilot.log("showInstallFrame " + showBackCommand + " " + podInstall);
        RegistrationScreen screen = (RegistrationScreen)Lightpilot.getScreen(14);
        screen.mode = 0;
        screen.altTransport = Settings.useAltTransport;
        screen.transport = Settings.transport;
        screen.title2 = Strings.text[439];
        screen.body = Strings.text[435] + "\n\n" + Strings.text[436] + "...";
        screen.backClosesScreen = showBackCommand;
        // A new array holds only nulls, so onKey's key 8 check does nothing until a first menu
        // command is set.
        screen.menuItems = new MenuCommand[3];
        screen.primaryButton.visible = false;
        screen.secondaryButton.visible = false;
        screen.keyButton.visible = false;
        screen.statusLabel.visible = false;
        screen.errorLabel.visible = false;
        // Called for its layout side effect; the bounds must be set before invalidate repaints.
        screen.isDirty();
        screen.invalidate();

        Lightpilot.showScreen(14, podInstall);
        Lightpilot.timer.schedule(1500L, (short) 57, screen);
        screen.handleEvent((short) 99, null);
    }

    /**
     * OK sends 47, which confirms and saves the settings; cancel and extra send 37. Because
     * okCommand is 47, AlertDialog.onCode sends cancel or back straight to view 0 as 37 and skips
     * next. Otherwise next is shown after the dialog closes.
     */
    public static BaseWindow createAlert(String message, BaseWindow next) {
        AlertDialog dialog = new AlertDialog(
            Strings.text[36], message,
            Strings.text[559], Strings.text[28], 
            Lightpilot.getScreen(14),
            (short) 47, (short) 37, (short) 37, next);
        dialog.configure();
        dialog.closeOnBack = false;
        dialog.backClosesScreen = false;
        return dialog;
    }
    
    /**
     * A null data gives mode 2, and anything else gives mode 1, where onCallback later shows data
     * (kept in body) as the first page. Event 15 then checks the key and registers it.
     */
    public static void submitKey(String key, String data) {
        Lightpilot.log("sendRegistrationKey " + data);
        RegistrationScreen form = (RegistrationScreen)Lightpilot.getScreen(14);
        form.mode = (data == null) ? 2 : 1;
        form.title2 = null;
        form.body = data;
        form.altTransport = Settings.useAltTransport;
        form.transport = Settings.transport;
        form.keyButton.setValue(key);
        form.handleEvent((short) 15, null);
    }
    
    /**
     * Event 101 probes with a progress dialog. In mode 3 a success only shows a message, and a
     * failure with no combinations left falls through to a TextScreen instead of the error layout.
     */
    public static void showTestAccount() {
        RegistrationScreen screen = (RegistrationScreen)Lightpilot.getScreen(14);
        screen.mode = 3;
        screen.title = Strings.text[182];
        screen.altTransport = Settings.useAltTransport;
        screen.transport = Settings.transport;
        screen.handleEvent((short) 101, null);
    }

    /**
     * Widgets are added in this order: key field, text area, primary, secondary, status label,
     * error label. state starts at 0, and setStatus later sets it to 2.
     */
    public RegistrationScreen(Display d) {
        super(d, 6, 14);
        state = 0;
        keyButton = ChoiceField.create(this, "", false, ChoiceField.INPUT_KEY);
        keyButton.visible = false;
        keyButton.emptyText = Strings.text[14] + " 57742-49543-NxGjU-BrghE";
        addWidget(keyButton);
        textArea = new ScrollableContent(this);
        addWidget(textArea);
        primaryButton = new ChoiceField(this, Strings.text[0], true);
        primaryButton.visible = false;
        addWidget(primaryButton);
        secondaryButton = new ChoiceField(this, Strings.text[52], true);
        secondaryButton.visible = false;
        addWidget(secondaryButton);
        statusLabel = new LabelItem(this, "", (short) 0);
        addWidget(statusLabel);
        errorLabel = new LabelItem(this, "", (short) 0);
        addWidget(errorLabel);
        
        setCommands(Strings.text[28], (short) 0, null, (short) -1);
    }

    /**
     * The status label is changed only when status is not null, and it is hidden otherwise. The
     * error label is always updated and shown, even when error is null.
     */
    private void setStatus(String status, short statusCommand, String error, short errorCommand) {
        if (status != null) {
            statusLabel.setCommand(statusCommand);
            statusLabel.setText(status);
        }
        statusLabel.visible = status != null;
        errorLabel.setCommand(errorCommand);
        errorLabel.setText(error);
        errorLabel.visible = true;
        state = 2;
        isDirty();
    }

    /**
     * Does the layout and always returns true. The labels are centered above bottomPad, the
     * buttons are stacked above them, the key field sits at mid-height, and the text area fills
     * the rest. Example: width 240 with visible label texts of width 100 and 60 gives
     * minLabelWidth 108, labelWidth max(80,108)=108, x=66.
     */
    public boolean isDirty() {
        int x = 0;
        int width = getInnerWidth();
        int mediumClickHeight = ListScreen.screenCount + 4;
        int smallClickHeight = ListScreen.hintStyle.height;
        int minLabelWidth = Math.max(
            statusLabel.visible ? ListScreen.hintStyle.stringWidth(statusLabel.text) : 0,
            errorLabel.visible ? ListScreen.hintStyle.stringWidth(errorLabel.text) : 0)
        + 8;
        int labelWidth = Math.max(width / 3, minLabelWidth);
        x = (width - labelWidth)/2;
        // y moves up by gapWidth+12 for one label and by gapWidth+4 more for two. bottom is the
        // space the labels reserve: with gapWidth 16 and one label, y=height-bottomPad-28 and
        // bottom=30.
        int y = height - bottomPad;
        if (statusLabel.visible || errorLabel.visible) {
            y = y - ListScreen.gapWidth - 8 - 4;
            if (statusLabel.visible && errorLabel.visible)
                y -= ListScreen.gapWidth + 4;
        }
        int bottom = height - bottomPad - y + 2;
        
        if (statusLabel.visible) {
            statusLabel.setBounds(x, y, labelWidth, ListScreen.gapWidth);
            y += ListScreen.gapWidth + 4;
        }
        if (errorLabel.visible)
            errorLabel.setBounds(x, y, labelWidth, ListScreen.gapWidth);
        // With no label shown, no space is reserved, so the buttons sit right on the bottom edge.
        if (!statusLabel.visible && !errorLabel.visible)
            bottom = 0;
        
        // Each button reserves screenCount+4 for itself and then the hint line height as a gap
        // above it. The secondary button is placed first, so it ends up lowest.
        if (secondaryButton.visible) {
            bottom += mediumClickHeight;
            secondaryButton.setBounds(8, height - bottom, width - 16, ListScreen.screenCount);
            bottom += smallClickHeight;
        }
        if (primaryButton.visible) {
            bottom += mediumClickHeight;
            primaryButton.setBounds(8, height - bottom, width - 16, ListScreen.screenCount);
            bottom += smallClickHeight;
        }
        // The key field is as wide as the template string plus 8, but never wider than width-8. It
        // is centered at height/2 whatever the other widgets take, and it adds only its own slot
        // to bottom.
        if (keyButton.visible) {
            bottom += mediumClickHeight;
            int keyWidth = Math.min(width - 8, ListScreen.hintStyle.stringWidth("00000-00000-MMMMM-MMMMM") + 8);
            x = (width - keyWidth)/2;
            keyButton.setBounds(x, height/2, keyWidth, ListScreen.screenCount);
        }
        
        // The text area is placed only when there is a body; its height leaves out the reserved
        // bottom and 2 px.
        if (body != null) {
            textArea.setBounds(0, contentTop+1, width, height - bottomPad - contentTop - bottom - 2);
            layoutText(true);
        }
        return true;
    }

    /**
     * The block is narrower than the screen by 8 plus one line height. An optional title2 comes
     * first in hint style, followed by a gap one body line high, then the body.
     */
    private void layoutText(boolean force) {
        TextBlock block = new TextBlock(ListScreen.styleMetrics,
            getInnerWidth() - 8 - ListScreen.lineHeight);
        if (title2 != null) {
            block.append(title2, ListScreen.hintStyle);
            block.addGap(ListScreen.styleMetrics.height);
        }
        block.append(body, ListScreen.styleMetrics);
        textArea.setContent(block, force);
    }

    /**
     * Keys 1 and 6 and the three soft keys go to super. Key 8 runs the first menu command when
     * there is one, and every other key is consumed.
     */
    public boolean onKey(int keyCode, boolean down) {
        if (keyCode == 1
        || keyCode == 6
        || keyCode == 268435203
        || keyCode == 268435204
        || keyCode == 268435205) {
            return super.onKey(keyCode, down);
        }
        if (keyCode == 8 && menuItems != null && menuItems[0] != null) {
            handleEvent(menuItems[0].commandId, null);
        }
        return true;
    }

    public void handleEvent(short event, Object data) {
        switch (event) {
        case 0:
            // When back should not close the screen, it is treated as 37 and passed on to screen
            // 0.
            if (backClosesScreen) {
                Lightpilot.popScreen();
            } else {
                handleEvent((short) 37, data);
            }
            break;
        case 15: {
            // After the separators are stripped, exactly 20 characters are required; any other
            // length shows the same message as a null connection.
            String keyString = UiUtil.stripPhoneSeparators(keyButton.getValue());
            if (keyString.length() == 20) {
                try {
                    // A null connection shows an error, and any other result gets a progress
                    // dialog. An exception is only logged and gives the user no message.
                    Connection c = Connection.register(keyString, this, false);
                    if (c == null)
                        Lightpilot.showMessage(Strings.text[434], Strings.text[335], null);
                    else {
                        Lightpilot.showProgress(Strings.text[244], c);
                    }
                } catch (Exception e) {
                    Lightpilot.logError("loader", e);
                }
            } else {
                Lightpilot.showMessage(Strings.text[434], Strings.text[335], null);
            }
            break;
        }
        case 22: {
            handleKeyPress(8, false);
            break;
        }
        case 37:
            Lightpilot.getScreen(0).handleEvent((short) 37, null);
            break;
        // Reached from the OK command of createAlert.
        case 47:
            Settings.confirmed = true;
            Lightpilot.saveSettings();
            break;
        // Both probe with the fields rather than Settings; only 101 shows a progress dialog. Event
        // 57 comes from openInstall's timer and from the retries in onCallbackWithValue. A
        // transport of 1 is logged as sock, and any other value as http.
        case 57:
        case 101: {
            String transportName = (transport == 1) ? "sock" : "http";
            Lightpilot.log("Test " + transportName + ((altTransport) ? " alt" : ""));
            Connection c = Connection.probe(this, transport, altTransport);
            if (event == 101) {
                // Test account.
                Lightpilot.showProgress(Strings.text[244], c);
            }
            break;
        }
        // OK sends 59. Cancel and extra are -1, so the listener gets nothing.
        case 58: {
            String titleStr = UiUtil.formatMessage1(183, Integer.toString(failCount));
            String msgStr = UiUtil.formatMessage1(371, Integer.toString(failCount));

            AlertDialog dialog = new AlertDialog(
                titleStr, msgStr,
                Strings.text[139], Strings.text[140], 
                this,
                (short) 59, (short) -1, (short) -1, null);
            Lightpilot.show(dialog);
            break;
        }
        // transmitCellId is set before the request. This event is also reached after a successful
        // probe outside mode 3.
        case 59: {
            Settings.transmitCellId = 1;
            Connection c = Connection.requestRegistration(this);
            Lightpilot.showProgress(Strings.text[244], c);
            break;
        }
        case 62:
            Lightpilot.getScreen(0).handleEvent((short) 62, null);
            break;
        // Shows the key entry. The error label is always shown with command 15, which submits the
        // key. The status label (command 58) appears only when there is no connection and
        // failCount is above 0. Any stored registrationKey fills the field, with its hyphens
        // turned into spaces.
        case 79: {
            title2 = Strings.text[439];
            body = UiUtil.formatMessage1(440, Strings.text[153]);
            keyButton.visible = true;
            if (!Connection.isConnected() && failCount > 0) {
                String status = UiUtil.formatMessage1(183,
                    Integer.toString(failCount));
                String msg = UiUtil.formatMessage2(441,
                    Integer.toString(failCount), status);
    
                setStatus(status, (short) 58, Strings.text[153], (short) 15);
                body += "\n\n" + msg;
            } else {
                setStatus(null, (short) 0, Strings.text[153], (short) 15);
            }
            invalidate();
            
            if (Lightpilot.registrationKey != null)
                keyButton.setValue(Lightpilot.registrationKey.replace('-', ' '));
            else
                keyButton.setValue("");
            isDirty();
            refresh(false);
            break;
        }
        default:
            super.handleEvent(event, data);
        }
    }
    
    public void onCallbackWithValue(Connection c, int status, int messageId, Object value) {
        // Status 20 with message 1000 or 1002 counts as a failed probe. The next combination is
        // tried through event 57 until swapTransport runs out. Outside mode 3 the screen then
        // shows an error text, a fresh empty menu and a label whose command 101 retries with
        // progress.
        if (status == 20 && (messageId == 1000 || messageId == 1002)) {
            if (swapTransport()) {
                handleEvent((short) 57, null);
                return;
            }
            if (mode != 3) {
                title2 = null;
                body = UiUtil.getMessageText(1001);
                menuItems = new MenuCommand[3];
                setStatus(null, (short) 0, Strings.text[191], (short) 101);
                isDirty();
                invalidate();
                Lightpilot.dismissPopup();
                return;
            }
        }
        
        if (messageId == 70) {
            Lightpilot.show(new TextScreen(title, (String)value, null));
        }
        else if (messageId == 1003) {
            Lightpilot.dismissPopup();
        } else if (messageId == 60) {
            byte[] stored = Lightpilot.readRecord(257);
            // Record 257 counts as key data only if it exists and is not the single zero byte
            // written below, so a second message 60 shows the text instead of reopening install.
            boolean hadKeyData = stored != null && (stored.length != 1 || stored[0] != 0);
            
            Lightpilot.log("Clear key data");
            // Five records are each overwritten with one zero byte and the favourites are
            // reloaded. Any exception is ignored, which is why hadKeyData is decided first.
            try {
                byte[] empty = { 0 };
                Lightpilot.writeRecord(257, empty, true);
                Lightpilot.writeRecord(1, empty, true);
                Lightpilot.writeRecord(258, empty, true);
                Lightpilot.writeRecord(8, empty, true);
                Lightpilot.writeRecord(3, empty, true);
                ((FavouritesScreen)Lightpilot.getScreen(2)).reloadFavourites();
            } catch (Exception e) {}
            
            if (hadKeyData) {
                openInstall(false, true);
            } else {
                Lightpilot.show(new TextScreen(title, UiUtil.getMessageText(messageId), null));
            }
        }
        else { 
            Lightpilot.show(new TextScreen(title, UiUtil.getMessageText(messageId), null));
        }
    }

    /**
     * Compares the fields with Settings to step through all four combinations. With Settings
     * (0,false): (0,false)→(1,false)→(0,true)→(1,true), and the next call returns false and resets
     * the fields to (0,false).
     */
    private boolean swapTransport() {
        boolean result = true;
        
        if (Settings.transport == this.transport
        && Settings.useAltTransport == this.altTransport) {
            this.transport = (this.transport == 0) ? 1 : 0;
        }
        else if (Settings.transport != this.transport
        && Settings.useAltTransport == this.altTransport) {
            this.transport = Settings.transport;
            this.altTransport = !this.altTransport;
        }
        else if (Settings.transport == this.transport
        && Settings.useAltTransport != this.altTransport) {
            this.transport = (this.transport == 0) ? 1 : 0;
        } else {
            result = false;
        }
        
        if (!result) {
            this.transport = Settings.transport;
            this.altTransport = Settings.useAltTransport;
        }
        
        return result;
    }
    
    /**
     * Status 12 carries the registration result, 20 a successful probe and 21 a test account key
     * to register.
     */
    public void onCallback(Connection c, int status, Object data) {
        switch (status) {
        case 12: {
            Object tuple[] = (Object[])data;
            String sms = (String)tuple[1];
            String pageTitle1 = (String)tuple[3];
            String pageText1 = (String)tuple[4];
            String pageTitle2 = (String)tuple[5];
            String pageText2 = (String)tuple[6];
            String notice = (String)tuple[7];

            Lightpilot.setFlag(0, 1);
            // The notice alert is kept only in mode 0.
            if (mode != 0) {
                notice = null;
            }
    
            BaseWindow nextScreen = null;
            // These screens will be stacked in reversed order.
            if (pageText2 != null)
                nextScreen = new TextScreen(pageTitle2, pageText2, null);
            if (pageText1 != null)
                nextScreen = new TextScreen(pageTitle1, pageText1, nextScreen);
            // Each new page wraps the previous one as its next page, so they are shown as notice,
            // SMS alert, page 1, page 2. In mode 1 the body page goes in front of all of them.
            if (sms != null) {
                nextScreen = new AlertDialog(
                    Strings.text[348], UiUtil.formatMessage1(349, "+447700900123") + "\n\n" + Strings.text[347],
                    Strings.text[141], Strings.text[147],
                    Lightpilot.getScreen(0),
                    (short) 44, (short) -1, (short) -1, nextScreen);
                Lightpilot.pendingAction = 1;
            }
            if (notice != null) {
                nextScreen = createAlert(notice, nextScreen);
            }
            
            Lightpilot.log("deliverData REGISTER mode=" + mode);
            // In mode 0 this screen is popped; if screen 14 is still on top, it is popped again
            // and AppControl.startup runs.
            if (mode == 0) {
                Lightpilot.popScreen();
                if (Lightpilot.currentScreenId() == 14) {
                    Lightpilot.popScreen();
                    AppControl.startup();
                }
            } else if (mode == 1) {
                nextScreen = new TextScreen(Strings.text[3], body, nextScreen);
            }

            // With no pages to show, the progress popup is simply dismissed.
            if (nextScreen != null)
                Lightpilot.show(nextScreen);
            else
                Lightpilot.dismissPopup();
            if (sms == null) {
                // No SMS step follows, so close the connection.
                Connection.disconnect();
            }
            ((FavouritesScreen)Lightpilot.getScreen(2)).openConnection(true, true);
            break;
        }
        case 20:
            // Settings are written only when the combination that worked differs from them.
            if (altTransport != Settings.useAltTransport || transport != Settings.transport) {
                Settings.useAltTransport = altTransport;
                Settings.transport = transport;
                Lightpilot.saveSettings();
            }
            if (mode == 3) {
                Lightpilot.showMessage(Strings.text[182], Strings.text[362], null);
                return;
            }
            handleEvent((short) 59, null);
            break;
        case 21: {
            // data is the key string to register; an IOException is only logged.
            String key = (String)data;
            try {
                Connection connection = Connection.register(key, this, false);
                Lightpilot.showProgress(Strings.text[244], connection);
            } catch (IOException e) {
                Lightpilot.logError("Failed to register test account", e);
            }
            break;
        }
        }
    }
}
