/*
 * Runs the home screen: four DetailMenuItem tiles, each built with this screen as handler and an
 * action code (18, 50, 3, 108), plus an options menu, a hidden key sequence and SMS handling. Menu
 * commands, dialogs, the dispatcher's timed callbacks and server results all arrive here as action
 * codes, and several cases reschedule themselves through Lightpilot.dispatcher to form repeating
 * timers. Each onTick first drains ServerConnection.messages into a chain of info screens and
 * dialogs, then resets the soft-key commands. Exiting takes three steps: a confirm dialog, action
 * 62 blanking the display, then action 172 destroying the app 200 ms later.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.ServerConnection;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.DetailMenuItem;
import se.pridatra.lp.widget.MenuHandler;
import se.pridatra.lp.widget.WidgetLayout;

public class MainScreen extends BaseScreen implements MenuHandler {

    /**
     * Holds the four tiles; isDirty asks it for the content height.
     */
    private WidgetLayout menu = new WidgetLayout(true);

    /**
     * When false, collectMenuItems leaves out the action-45 command.
     */
    private boolean showFavourites = true;
    private String unlockCode = "1234";
    /**
     * Counts how many leading unlockCode characters have been typed in a row; onKey sets it back
     * to 0 on a mismatch or on completion, so it stays below unlockCode.length().
     */
    private int codeIndex = 0;

    public MainScreen(Context context) {
        super(context, 10, 0);
        showTitle = false;
        scrollable = true;
        scrollStep = 2;
        setWrap(true);

        menu.addItem(new DetailMenuItem(
                this, "find_96x96", "find_83x83", Strings.values[145], null, (short) 18, 0));
        menu.addItem(new DetailMenuItem(
                this, "favourites_96x96", "favourites_83x83", Strings.values[125], null, (short) 50, 0));
        menu.addItem(new DetailMenuItem(
                this, "map_96x96", "map_83x83", Strings.values[126], null, (short) 3, 0));
        menu.addItem(new DetailMenuItem(
                this, "services_96x96", "services_83x83", Strings.values[213], null, (short) 108, 0));

        menu.addAllTo(this);

        // Starts the five-second map refresh: action 60 refreshes and schedules itself again, so
        // this one call keeps it repeating.
        if (Lightpilot.dispatcher != null) Lightpilot.dispatcher.schedule(5000L, (short) 60, this);
    }

    /**
     * Builds a new Vector on each call, so a change to showFavourites shows up the next time the
     * menu is collected.
     */
    public Vector collectMenuItems() {
        Vector items = new Vector();
        items.addElement(new MenuCommand(Strings.values[169], (short) 31));
        if (showFavourites) items.addElement(new MenuCommand(Strings.values[220], (short) 45));
        items.addElement(new MenuCommand(Strings.values[174], (short) 36));
        return items;
    }

    public boolean isDirty() {
        // Lays out the menu again on every call to refresh contentHeight for scrolling, and always
        // returns true.
        contentHeight = menu.layout(this, 0);

        return true;
    }

    public void onTick(int tick) {
        // Drains queued server messages on every tick before resetting the soft-key labels.
        onHide();

        if (collectMenuItems().size() > 0) {
            setCommands(Strings.values[28], (short) 0,
                    Strings.values[143], (short) 66);
        } else {
            setLeftLabel(Strings.values[28]);
        }
    }

    // Turns the queued server messages into a chain of screens and shows it
    public void onHide() {
        Vector queue = ServerConnection.messages;
        int size = queue.size();
        if (size > 0) {
            // Each new screen is given the previously built one as its last argument, so after the
            // loop chain holds the screen for the last queued message.
            Screen chain = null;
            for (int i = 0; i < size; i++) {
                ServerMessage next = (ServerMessage) queue.elementAt(i);
                switch (next.kind) {
                    default:
                        chain = new InfoScreen(
                                next.title, next.body, chain);
                        break;
                    // Kind 4 uses options when present, else alternatives: index 1 is passed as
                    // the first label and index 0 becomes the dialog payload, with action 25 or 24
                    // respectively. With neither array the message adds no screen.
                    case 4:
                        if (next.options != null) {
                            Dialog dialog = new Dialog(
                                    next.title, next.body,
                                    next.options[1], Strings.values[147],
                                    this, (short) 25, (short) 7, (short) 7,
                                    chain);
                            dialog.payload = next.options[0];
                            chain = dialog;
                        } else if (next.alternatives != null) {
                            Dialog dialog = new Dialog(
                                    next.title, next.body,
                                    next.alternatives[1], Strings.values[147],
                                    this, (short) 24, (short) 7, (short) 7,
                                    chain);
                            dialog.payload = next.alternatives[0];
                            chain = dialog;
                        }
                        break;
                    case 5:
                        chain = new Dialog(
                                next.title, next.body,
                                Strings.values[177], Strings.values[147],
                                this, (short) 45, (short) 7, (short) 7, chain);
                        break;
                    case 2:
                        chain = new Dialog(
                                next.title, next.body,
                                Strings.values[175], Strings.values[147],
                                this, (short) 42, (short) 7, (short) 7, chain);
                        break;
                }
            }

            // chain can still be null here if every queued message was kind 4 without options or
            // alternatives.
            Lightpilot.show(chain);
            ServerConnection.removeAt(size);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void handleEvent(short action, Object param) {
        switch (action) {
            case 0:
            case 37:
                Screen current = Lightpilot.currentScreen;
                // Skips the dialog when the current screen already has the same title, so repeated
                // exit requests do not stack confirm dialogs; the current screen is passed as the
                // dialog's last argument.
                if (current == null || current.title == null || !current.title.equals(Strings.values[28])) {
                    String warning = Strings.values[320];
                    // The tips text is prepended when tips are on; otherwise a different prefix is
                    // added once a fix time has been recorded (lastFixTime above 0).
                    if (Settings.showTips) warning = Strings.values[396] + "\n\n" + warning;
                    else if (Settings.lastFixTime > 0) warning = Strings.values[397] + "\n\n" + warning;
                    // The dialog is built with action 62, which case 62 below handles as the first
                    // shutdown step.
                    Dialog dialog = new Dialog(
                            Strings.values[28],
                            warning,
                            Strings.values[139],
                            Strings.values[140], this,
                            (short) 62, (short) -1, (short) -1, current);
                    Lightpilot.show(dialog);
                }
                break;
            case 3: {
                Lightpilot.showScreen(3, false);
                // Relies on screen 3 being a MapScreen; the cast throws otherwise.
                MapScreen mapScreen = (MapScreen) Lightpilot.getScreen(3);
                mapScreen.mode = 0;
                if (!mapScreen.isActive()) {
                    mapScreen.activate();
                }
                break;
            }
            case 22:
                openScreen(8, false);
                break;
            case 31:
                SettingsScreen.open(context);
                break;
            case 36:
                Lightpilot.quit();
                break;
            case 42:
                UiUtil.openUrl(Settings.reportUrl);
                break;
            case 44:
                try {
                    // Record 258 holds two UTF strings read in order; without a record the text
                    // falls back to the READERROR marker with an empty second part. A short or
                    // malformed record throws from readUTF and is only logged by the catch below.
                    byte[] saved = Lightpilot.readSaved(258);
                    String key = "READERROR", mobile = "";
                    if (saved != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(saved);
                        DataInputStream dis = new DataInputStream(bais);
                        key = dis.readUTF();
                        mobile = dis.readUTF();
                    }
                    String message = "" + key + mobile;

                    if (!UiUtil.sendSms("reg " + message, "+447700900123", 0)) {
                        Lightpilot.showAlert(
                                Strings.values[3], "Failed to send SMS", Lightpilot.currentScreen);
                    } else {
                        // The send time is stored only when sendSms reports success.
                        Lightpilot.lastSmsTime = System.currentTimeMillis();
                        EventReporter.post("activation");
                    }
                } catch (Throwable t) {
                    Lightpilot.logError("Could not send SMS", t);
                }
                break;
            case 45:
                UiUtil.stripPhoneSeparators(null);
                break;
            case 46:
                RegistrationScreen.openInstall(true, true);
                break;
            case 60:
                if (Lightpilot.map != null) Lightpilot.map.refreshMap();
                // Reschedules itself, so the map refresh repeats every 5000 ms.
                Lightpilot.dispatcher.schedule(5000L, (short) 60, this);
                break;
            case 62:
                try {
                    Lightpilot app = Lightpilot.app;
                    // Any failure while blanking the display is swallowed, so the shutdown step
                    // below is still scheduled.
                    app.canvas = new BlankCanvas();
                    UiUtil.drawNothingWithText(app.canvas, "NaviGate");
                    app.display.setCurrent(app.canvas);
                    ((Canvas) app.canvas).repaint();
                } catch (Throwable t) {
                }
                // 200 ms later action 172 destroys the application.
                Lightpilot.dispatcher.schedule(200L, (short) 172, this);
                break;
            case 65:
                UiUtil.openHelpPage();
                break;
            case 73:
                if (!Lightpilot.alerts.play((byte) -1, (byte) 1)) {
                    // While play returns false, the alert is retried every 10 seconds.
                    Lightpilot.dispatcher.schedule(10000L, (short) 73, this);
                }
                break;
            case 74:
                Lightpilot.app.display.setCurrent(Lightpilot.splash.canvas);
                Lightpilot.app.display.flashBacklight(10 * 100);
                Lightpilot.backlightOff = false;
                break;
            case 76:
                // Action 76 opens the loading screen for the pending action and then falls into
                // 77, so both clear pendingAction and refresh state.
                LoadingScreen.show(Settings.pendingAction, Settings.sessionKey);
                // falls through
            case 77:
                Settings.pendingAction = null;
                Lightpilot.refreshState();
                break;
            case 85:
                UiUtil.openUrl(Lightpilot.linkUrl);
                break;
            case 100: {
                ServerConnection connection = ServerConnection.create(this);
                Lightpilot.showProgress(Strings.values[244], connection);
                break;
            }
            case 116:
                // Only keeps a one-minute timer running; each firing schedules the next.
                Lightpilot.dispatcher.schedule(60 * 1000L, (short) 116, this);
                break;
            case 172: {
                Lightpilot app = Lightpilot.app;
                app.destroyApp(true);
                app.notifyDestroyed();
                break;
            }
            case 902: {
                try {
                    // Reads one incoming message from smsConnection; receive errors are logged,
                    // and the alert, the connection for screen 6 and its progress display follow
                    // either way.
                    Message message = Lightpilot.smsConnection.receive();
                    if (message instanceof TextMessage) {
                        TextMessage tm = (TextMessage) message;
                        String payload = tm.getPayloadText();
                        Lightpilot.logError("SMS from " + tm.getAddress() + ":" + payload, null);
                    } else {
                        Lightpilot.logError("Weird message: " + message.toString(), null);
                    }
                } catch (Exception ee) {
                    Lightpilot.logError("SMS", ee);
                }
                Lightpilot.alerts.play((byte) 50, (byte) 0);
                // Vibrates for 1000 ms and flashes the backlight for 3000 ms.
                Lightpilot.app.display.vibrate(10 * 100);
                Lightpilot.app.display.flashBacklight(30 * 100);
                ServerConnection connection = ServerConnection.wrap(Lightpilot.getScreen(6));
                Lightpilot.showProgress(Strings.values[244], connection);
                break;
            }
            case 1102:
                Lightpilot.onReady();
                break;
            default:
                super.handleEvent(action, param);
        }
    }

    public void onCallback(ServerConnection thread, int key, Object value) {
        // Key 27 carries an optional message: a String is shown as an alert, while null returns to
        // the default screen. Key 29 builds a registration alert from the value.
        if (key == 27) {
            String value2 = (String)value;
            if (value2 != null) Lightpilot.showAlert(Strings.values[3], value2, null);
            else Lightpilot.showDefault();
        } else if (key == 29) {
            Lightpilot.show(RegistrationScreen.createAlert((String) value, null));
        }
    }

    public void onCallbackWithValue(ServerConnection thread, int key, int value, Object param) {
        // A key-29 result other than 60 becomes an error screen built with action 62, the same
        // shutdown step the exit dialog uses; value 60 and every other key go to the base class.
        if (key == 29 && value != 60) {
            String message = UiUtil.getMessageText(value);
            InfoScreen alert = new InfoScreen(Strings.values[3], message, Strings.values[141], (short) 62, null, null);
            alert.showTitle = false;
            Lightpilot.show(alert);
        } else
            super.onCallbackWithValue(thread, key, value, param);
    }

    public boolean onKey(int chr, boolean shift) {
        // Typing the unlock code sends action 57 to screen 30
        if (chr == unlockCode.charAt(codeIndex)) {
            codeIndex++;
            if (codeIndex == unlockCode.length()) {
                codeIndex = 0;
                Lightpilot.getScreen(30).handleEvent(
                        (short) 57, null);
                // The final key of a completed sequence is not passed on to super.onKey.
                return false;
            }
        } else {
            codeIndex = 0;
        }

        switch (chr) {
            // Key code 2 is consumed here and never reaches the base class.
            case 2:
                return true;
            default:
                return super.onKey(chr, shift);
        }
    }

    public void runDelayedAction(final short action, final String argument) {
        // Only action 24 is acted on; any other action is ignored.
        if (action == 24) {
            // Calls after a short pause on a separate thread
            new java.lang.Thread() {
                public void run() {
                    try {
                        // Waits 300 ms before dialing; an interrupted sleep still goes on to call.
                        Thread.sleep(300);
                    } catch (Exception t) {
                    }
                    UiUtil.callPhone(argument);
                }
            }.start();
        }
    }

}
