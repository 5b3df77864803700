/*
 * Runs the main menu screen of the application and routes its actions. The constructor builds a
 * four-entry icon menu and arms a 5-second timer. onHide turns every reply waiting in
 * Request.queue into a chain of dialog or alert frames, shows the last one built and then drops
 * those replies. onEvent is the central dispatcher for menu picks, dialog buttons and timer ids,
 * and several of its cases re-arm themselves through Lightpilot.timer. onKey watches key presses
 * for a passcode that opens a separate screen.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Reply;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.MenuList;

/**
 * Frame to choose what to do.
 */
public class MainScreen extends TitledScreen implements ActionListener {
        /**
         * When false, buildItems leaves out the command with action 45, which opens the hint
         * screen.
         */
        private boolean showHints = true;
        /**
         * Number of passcode characters matched so far. It goes back to 0 on a wrong key and after
         * a full match.
         */
        private int passcodeIndex = 0;
        private String passcode = "1234";
        /**
         * Each entry gives two icon names (96x96 and 70x70 by their names), a label and an action
         * id that comes back through onEvent. Only id 3 has its own case here; 18, 50 and 108 fall
         * to super.onEvent.
         */
        private MenuList menu = new MenuList(true);

        public MainScreen(Display display)
        {
                super(display, 10, 0);
                showBack = false;
                fullScreen = true;
                titleStyle = 2;
                setTitleEnabled(true);

                menu.add(new MenuItem(this, "find_96x96", "find_70x70", Strings.text[155], null, (short) 18, 0));
                menu.add(new MenuItem(this, "favourites_96x96", "favourites_70x70", Strings.text[135], null, (short) 50, 0));
                menu.add(new MenuItem(this, "map_96x96", "map_70x70", Strings.text[136], null, (short) 3, 0));
                menu.add(new MenuItem(this, "services_96x96", "services_70x70", Strings.text[224], null, (short) 108, 0));

                menu.setListener(this);

                // Arms timer id 60 after 5 seconds. Case 60 in onEvent schedules the same id
                // again, so once delivered it repeats every 5 seconds.
                if (Lightpilot.timer != null)
                        Lightpilot.timer.schedule(5 * 1000, (short) 60, this);
        }

        /**
         * Build menu items.
         */
        public java.util.Vector buildItems()
        {
                // The commands carry ids 31, 45 and 36, which onEvent handles as activation, hints
                // and shutdown.
                final Vector items = new Vector();
                items.addElement(new MenuCommand(Strings.text[180], (short) 31));
                if (showHints)
                        items.addElement(new MenuCommand(Strings.text[231], (short) 45));
                items.addElement(new MenuCommand(Strings.text[185], (short) 36));
                return items;
        }

        /**
         * Layout menu.
         *
         * @return true when layout is complete.
         */
        public boolean layout()
        {
                // Lays the menu out from y = 0, and its returned height becomes the scrollable
                // content height.
                contentHeight = menu.layout(this, 0);
                return true;
        }

        public void onTimer(int timerId)
        {
                // Flushes any queued replies first, so pending dialogs take over the display
                // before the buttons are set.
                onHide();
                // buildItems always adds at least the two fixed commands, so the list is never
                // empty while it keeps its current form.
                boolean active = buildItems().size() > 0;
                if (active) {
                        setButtons(Strings.text[30], (short) 0, Strings.text[153], (short) 66);
                }
                else
                        setSubtitle(Strings.text[30]);
        }

        /**
         * Show the queued replies as a chain of screens and drop them from the queue.
         */
        public void onHide()
        {
                // Request.queue is read and trimmed in place, so replies added after size is taken
                // stay queued for a later call.
                final Vector list = Request.queue;
                final int size = list.size();

                if (size <= 0)
                        return;

                // Holds the frame built in the previous step. It is passed into each new frame's
                // constructor, so the frames are chained in queue order.
                BaseFrame last = null;
                for (int i = 0; i < size; i++) {
                        final Reply reply = (Reply)list.elementAt(i);
                        switch (reply.type) {
                        case 4: {
                                // In a type-4 reply, element [0] of an options array is the dialog
                                // payload and [1] is the button label. Primary options win over
                                // secondary ones, and if both are null no frame is added for that
                                // reply.
                                if (reply.primaryOptions != null) {
                                        DialogFrame dialog = new DialogFrame(reply.title, reply.message, reply.primaryOptions[1], Strings.text[157], this, (short) 25, (short) 7, (short) 7, last);
                                        dialog.payload = reply.primaryOptions[0];
                                        last = dialog;
                                }
                                else if (reply.secondaryOptions != null) {
                                        DialogFrame dialog = new DialogFrame(reply.title, reply.message, reply.secondaryOptions[1], Strings.text[157], this, (short) 24, (short) 7, (short) 7, last);
                                        dialog.payload = reply.secondaryOptions[0];
                                        last = dialog;
                                }
                                break;
                        }
                        case 5:
                                last = new DialogFrame(reply.title, reply.message, Strings.text[188], Strings.text[157], this, (short) 45, (short) 7, (short) 7, last);
                                break;
                        case 2:
                                last = new DialogFrame(reply.title, reply.message, Strings.text[186], Strings.text[157], this, (short) 42, (short) 7, (short) 7, last);
                                break;
                        default:
                                last = new AlertScreen(reply.title, reply.message, last);
                                break;
                        }
                }

                // Only the frame built from the final reply is shown directly. The earlier ones
                // are reachable only through the chain.
                Lightpilot.showScreen(last);
                // Removes exactly the replies processed above, using the count taken before the
                // loop.
                Request.removeFirst(size);
        }

        public void paint(Graphics g)
        {
                super.paint(g);
        }

        /**
         * Handle events.
         *
         * @param actionId form id.
         * @param value associated value.
         */
        public void onEvent(short actionId, Object value)
        {
                switch (actionId) {
                case 0:
                case 37:
                        // Skips the dialog when the current screen already carries the text[30]
                        // title, so repeated presses don't stack copies. Confirming it sends event
                        // 62.
                        if (Lightpilot.currentScreen == null || Lightpilot.currentScreen.title == null || !Lightpilot.currentScreen.title.equals(Strings.text[30])) {
                                String message = Strings.text[338];
                                // Extra text goes before the base message with a blank line
                                // between. A notice wins over the remaining-time text when both
                                // would apply.
                                if (Settings.showNotice)
                                        message = Strings.text[415] + "\n\n" + message;
                                else if (Settings.remainingTime > 0)
                                        message = Strings.text[416] + "\n\n" + message;
                                Lightpilot.showScreen(new DialogFrame(Strings.text[30], message,
                                        Strings.text[149], Strings.text[150], this, (short) 62, (short) -1, (short) -1, Lightpilot.currentScreen));
                        }
                        break;
                case 22:
                        handleKey(8, false);
                        break;
                case 3: {
                        Lightpilot.openScreen(3, false);
                        // Action 3 opens screen 3 and forces speedMode to 0. Data is fetched only
                        // when that screen reports it is not ready.
                        final NavigationScreen nc = (NavigationScreen)Lightpilot.getScreen(3);
                        nc.speedMode = 0;
                        if (!nc.isReady())
                                nc.refreshData();
                        break;
                }
                case 31:
                        Activation.start(variant);
                        break;
                case 36:
                        Lightpilot.shutdown();
                        break;
                case 42:
                        TextUtil.openUrl(Settings.serviceUrl);
                        break;
                case 44:
                        // Record 258 is read as two UTF strings. If no record exists, the defaults
                        // "READERROR" and "" are used. A short or corrupt record makes readUTF
                        // throw, and the catch below logs it without sending anything.
                        try {
                                byte[] data = Lightpilot.loadData(258);
                                String instId = "READERROR", instPwd = "";
                                if (data != null) {
                                        ByteArrayInputStream bi = new ByteArrayInputStream(data);
                                        DataInputStream di = new DataInputStream(bi);
                                        instId = di.readUTF();
                                        instPwd = di.readUTF();
                                }
                                String text = instId + instPwd;
                                text = "reg " + text;
                                String sms = "wse:" + text;
                                // Only a successful send stamps lastSmsTime and opens the retry
                                // screen. A false return shows a failure dialog instead.
                                if (TextUtil.sendSms(sms, "+15555550100", 0)) {
                                        Lightpilot.lastSmsTime = System.currentTimeMillis();
                                        RetryScreen.show("activation");
                                }
                                else {
                                        Lightpilot.showDialog(Strings.text[5], "Failed to send SMS", Lightpilot.currentScreen);
                                }
                        } catch (Throwable e) {
                                Lightpilot.logError("Could not send SMS", e);
                        }
                        break;
                case 45:
                        HintScreen.show((String) null);
                        break;
                case 46:
                        RegistrationFrame.showInstallFrame(true, true);
                        break;
                case 100: {
                        final Request request = Request.create(this);
                        Lightpilot.showRequest(Strings.text[260], request);
                        break;
                }
                case 62:
                        // Shows the final screen, then arms id 172 after 200 ms. The app is torn
                        // down only after that screen has had a chance to paint. Failures here are
                        // ignored so the shutdown timer is still armed.
                        try {
                                Lightpilot app = Lightpilot.app;
                                app.wisepilotScreen = new WisepilotScreen();
                                TextUtil.setScreenTitle(app.wisepilotScreen, "Wisepilot");
                                app.display.setCurrent(app.wisepilotScreen);
                                ((Canvas) app.wisepilotScreen).repaint();
                        } catch (Throwable e) {
                        }
                        Lightpilot.timer.schedule(200, (short) 172, this);
                        break;
                case 172: {
                        Lightpilot app = Lightpilot.app;
                        // A MIDlet that ends itself calls destroyApp itself and then
                        // notifyDestroyed. The MIDP runtime does not call destroyApp after
                        // notifyDestroyed.
                        app.destroyApp(true);
                        ((MIDlet)app).notifyDestroyed();
                        break;
                }
                case 74:
                        // Returns the display to the navigation screen's parent and flashes the
                        // backlight for 1 second. It also clears backlightFlag.
                        Lightpilot.app.display.setCurrent(Lightpilot.navigationScreen.parent);
                        Lightpilot.app.display.flashBacklight(1000);
                        Lightpilot.backlightFlag = false;
                        break;
                case 65:
                        TextUtil.resetCache();
                        break;
                case 76:
                        ProgressFrame.open(Settings.pendingRequest, Settings.requestKey);
                        // falls through to clear the pending request
                case 77: {
                        Settings.pendingRequest = null;
                        Lightpilot.applySettings();
                        break;
                }
                case 85:
                        TextUtil.openUrl(Lightpilot.pendingUrl);
                        break;
                case 902: {
                    try {
                        // receive on a messaging connection blocks until a message arrives. Text
                        // bodies are logged with the sender, and other message kinds are logged by
                        // toString.
                        Message received = Lightpilot.smsConnection.receive();
                        if (received instanceof TextMessage) {
                            TextMessage sms = (TextMessage) received;
                            String body = sms.getPayloadText();
                            Lightpilot.logError("SMS from " + sms.getAddress() + ":" + body, null);
                        } else {
                            Lightpilot.logError("Weird message: "  + received.toString(), null);
                        }
                    } catch (Exception e) {
                        Lightpilot.logError("SMS", e);
                    }
                    // These alerts and the new request from screen 6 run even when reading the
                    // message failed.
                    Lightpilot.notifier.send((byte) 50, (byte) 0);
                    Lightpilot.app.display.vibrate(1000);
                    Lightpilot.app.display.flashBacklight(3000);
                    Request request = Request.createFrom(Lightpilot.getScreen(6));
                    Lightpilot.showRequest(Strings.text[260], request);
                    break;
                }
                case 60:
                        if (Lightpilot.navigation != null) Lightpilot.navigation.refresh();
                        Lightpilot.timer.schedule(5 * 1000, (short) 60, this);
                        break;
                case 73: {
                        // A failed notifier send is retried every 10 seconds until one succeeds.
                        if (!Lightpilot.notifier.send((byte) -1, (byte) 1))
                                Lightpilot.timer.schedule(10 * 1000, (short) 73, this);
                        break;
                }
                case 116:
                        // Id 116 only re-arms itself every 60 seconds and does nothing else here.
                        Lightpilot.timer.schedule(60 * 1000, (short) 116, this);
                        break;
                case 1102:
                        Lightpilot.reset();
                        break;
                default:
                        super.onEvent(actionId, value);
                        break;
                }
        }

        /**
         * Respond to a completed request.
         * @param request    the request that was completed
         * @param screenId   the request kind
         * @param response   the response object, if any
         */
        public void onReply(Request request, int screenId, Object response)
        {
                // Id 27 with a String shows it as an error dialog. A null response just goes back
                // a screen.
                if (screenId == 27) {
                        String message = (String)response;
                        if (message != null)
                                Lightpilot.showDialog(Strings.text[5], message, null);
                        else
                                Lightpilot.goBack();
                }
                else if (screenId == 29) {
                        // Id 29 expects the response to be a URL string for the registration
                        // dialog.
                        String url = (String)response;
                        Lightpilot.showScreen(RegistrationFrame.createDialog(url, null));
                }
        }

        /**
         * Respond to an error from a request.
         *
         * @param request    the request that was completed
         * @param screenId   the request kind
         * @param respCode   the error code
         * @param response   the response object, if any, or an error string
         */
        public void onRequestResult(Request request, int screenId, int respCode, Object response)
        {
                // A failure on request 29 with any code other than 60 shows an alert with the back
                // button hidden. Its only button sends event 62, the shutdown path. All other
                // cases go to the parent class.
                if (screenId == 29 && respCode != 60) {
                        String msg = TextUtil.errorMessage(respCode);
                        AlertScreen s = new AlertScreen(Strings.text[5], msg, Strings.text[151], (short) 62, null, null);
                        s.showBack = false;
                        Lightpilot.showScreen(s);
                }
                else
                        super.onRequestResult(request, screenId, respCode, response);
        }


        /**
         * Handle keypress. Typing the passcode opens the debug screen.
         *
         * @param keyCode keypress.
         * @param repeat true if repeated press, false otherwise.
         */
        public boolean onKey(int keyCode, boolean repeat)
        {
                // Key codes are compared with the passcode characters as ints. A wrong key resets
                // progress without being tested as the first character, so the keys 1,1,2,3,4 do
                // not complete the code.
                char passChar = passcode.charAt(passcodeIndex);
                if (keyCode == passChar) {
                        passcodeIndex++;
                        // After a full match, screen 30 gets event 57 and the key is reported as
                        // not handled.
                        if (passcodeIndex == passcode.length()) {
                                passcodeIndex = 0;
                                Lightpilot.getScreen(30).onEvent((short) 57, null);
                                return false;
                        }
                }
                else
                        passcodeIndex = 0;

                switch (keyCode) {
                // Key code 2 is consumed here and never reaches the parent's key handling.
                case 2:
                        return true;
                default:
                        return super.onKey(keyCode, repeat);
                }
        }

/**
 * Call given number.
 *
 * @param text        number to call.
 */
public void openLater(short event, final String text)
{
        // Only event 24 does anything here. That is the same id given to dialogs built from
        // secondaryOptions in onHide.
        if (event == 24) {
                // Dials on a separate thread after a 300 ms pause, so this call returns to its
                // caller at once. An interrupted sleep still goes on to dial.
                final Thread thread = new Thread() {
                        public void run()
                        {
                                try  {
                                        sleep(300);
                                } catch (final Exception ex) { }
                                TextUtil.dial(text);
                        }
                };
                thread.start();
        }
}

        }
