/*
 * Builds the top-level menu as seven stacked buttons, each carrying a command code that comes back
 * to onCommand, which opens other screens, shows dialogs, opens URLs, sends or reads SMS, or shuts
 * the application down. layout places the buttons and sets contentHeight, which the inherited
 * smooth scrolling and scrollbar depend on. Whenever the screen is shown or hidden, the backlog in
 * CommService.pendingMessages is turned into a chain of dialogs and then removed. Several timer
 * commands (60, 116, and 73 after a failed send) reschedule themselves in onCommand, so they
 * repeat for as long as the application runs.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.CommandTarget;

/**
 * The main toplevel menu of the application.
 */
public class MainMenuScreen extends BaseScreen implements CommandTarget {

    /**
     * Nine slots, of which seven are filled; the first null slot is what ends the loops in the
     * constructor and in layout, so at least one slot must stay null.
     */
    private Button[] buttons = new Button[9];

    /**
     * Create the main menu with its buttons and menu items.
     */
    public MainMenuScreen(ScreenManager sm) {
        super(sm, 7, 0);

        // Create buttons
        int j = 0;
        // The short passed to each button matches a case in onCommand, so 49 shows screen 1 and
        // 108 opens the extras menu.
        buttons[j++] = new Button(this, 0, "Adres zoeken", null,
                (short) 49);
        buttons[j++] = new Button(this, 2, "Persoon zoeken", null,
                (short) 51);
        buttons[j++] = new Button(this, 3, "Bedrijf zoeken", null,
                (short) 52);
        buttons[j++] = new Button(this, 1, "In de buurt", null,
                (short) 20);
        buttons[j++] = new Button(this, 4, "Favorieten", null,
                (short) 50);
        buttons[j++] = new Button(this, 5, "Kaart weergeven", null,
                (short) 3);
        buttons[j++] = new Button(this, 9, "Extra's", null,
                (short) 108);

        showHeader = false;
        // Makes focusNext and focusPrevious scroll in steps before moving the focus, limited by
        // the contentHeight that layout computes.
        smoothScroll = true;

        for (int i = 0; buttons[i] != null; i += 1)
            this.addItem(buttons[i]);

        menuItems = new Command2[7];
        // The Upgrade entry at index 3 is made visible in onHide once Settings.upgradeVersion is
        // positive.
        menuItems[0] = Command2.createPlaced("Selecteren", (short) 22,
                1, true, 4);
        menuItems[1] = Command2.create("Info over Wegwijzer Mobiel", (short) 36,
                3);
        menuItems[2] = Command2.create("Help", (short) 65,
                3);
        menuItems[3] = Command2.createPlaced("Upgrade", (short) 42,
                2, false, 8);
        menuItems[5] = createExitItem();
        menuItems[6] = Command2.create("Abonnement",
                (short) 45,
                3);

        // Schedules command 60 five seconds from now; the case for 60 schedules it again, which
        // gives a status update every five seconds. Nothing is scheduled when no timer exists.
        if (Lightpilot.timer != null)
            Lightpilot.timer.schedule(5000, (short) 60, this);
    }

    /** Lay out the vertical positions of the buttons */
    public void layout() {
        int x = 0;
        // Buttons begin below the 26-pixel header band. With a button height of 40 the rows sit at
        // 28, 69, 110 and so on, and after seven buttons y is 28 + 7 * 41 = 315.
        int y = 28;
        int bw = width - 3 - 1;
        int bh = Button.defaultHeight();
        int hmgt = bh + 1;
        for (int i = 0; buttons[i] != null; i++) {
            buttons[i].setBounds(x, y, bw, bh);
            y += hmgt;
        }
        // The inherited paint draws a scrollbar only when this exceeds viewHeight, and focusNext
        // never scrolls past contentHeight - viewHeight.
        contentHeight = y;
    }

    /** Create the exit command item */
    public static Command2 createExitItem() {
        Command2 exitItem = null;
        exitItem = Command2.createPlaced("Afsluiten", (short) 37,
                10, true, 8);
        return exitItem;
    }

    public void onShow() {
        // Showing the screen runs the same pending-message handling as hiding it.
        onHide();
    }

    public void onHide() {
        if (Settings.upgradeVersion > 0)
            menuItems[3].visible = true;

        // --- Show backlog of pending messages ---
        Vector serverMessages = CommService.pendingMessages;
        int size = serverMessages.size();
        // Each new dialog is built with the dialog made for the previous message as its last
        // argument, and only the last one is passed to showDialog, so the messages form a single
        // chain.
        if (size > 0) {
            DialogScreen dialog = null;
            ConfirmDialog confirmDialog = null;
            for (int i = 0; i < size; i++) {
                ServerMessage msg = (ServerMessage) serverMessages.elementAt(i);
                byte type = msg.type;
                // A type 4 message uses its link (URL and button label, command 25) if it has one,
                // otherwise its phone entry (number and label, command 24). With neither, that
                // message adds no dialog.
                if (type == 4) {
                    if (msg.link != null) {
                        confirmDialog = new ConfirmDialog(msg.title, msg.text,
                                msg.link[1], "Annuleren", this, (short) 25,
                                (short) 7, (short) 7, dialog);
                        confirmDialog.url = msg.link[0];
                        dialog = confirmDialog;
                    } else if (msg.phone != null) {
                        confirmDialog = new ConfirmDialog(msg.title, msg.text,
                                msg.phone[1], "Annuleren", this, (short) 24,
                                (short) 7, (short) 7, dialog);
                        confirmDialog.phoneNumber = msg.phone[0];
                        dialog = confirmDialog;
                    }
                } else if (type == 5) {
                    confirmDialog = new ConfirmDialog(msg.title, msg.text, "Abonnement", "Annuleren",
                            this, (short) 45, (short) 7, (short) 7, dialog);
                    dialog = confirmDialog;
                } else if (type == 2) {
                    confirmDialog = new ConfirmDialog(msg.title, msg.text, "Upgrade", "Annuleren",
                            this, (short) 42, (short) 7, (short) 7, dialog);
                    dialog = confirmDialog;
                } else {
                    dialog = new MessageDialog(msg.title, msg.text, dialog);
                }
            }
            Lightpilot.showDialog(dialog);
            // Removes exactly the number of messages counted before the loop.
            CommService.removeMessages(size);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    /** Handle all main menu commands */
    public void onCommand(short cmd) {
        switch (cmd) {
        case 36:
            Lightpilot.showDialog(new AboutScreen());
            break;
        case 42:
            NavUtils.openUrl(Settings.upgradeUrl);
            break;
        case 45:
            DestinationSender.start((Object[]) null);
            break;
        case 108:
            ExtrasMenu.open();
            break;
        case 100:
            Lightpilot.showProgress("Gegevens ophalen", CommService.createStatusRequest(this));
            break;
        case 22:
            // Sends a release of key 8 through handleKey, so the popup or the focused button gets
            // the chance to act on it first.
            handleKey(8, false);
            break;
        case 3:
            Lightpilot.show(3, false);
            RouteScreen rs = ((RouteScreen) Lightpilot.getScreen(3));
            // When no route is loaded, the map screen is centred on the current position.
            if (rs.getRoute() == null)
                rs.showPosition();
            break;
        case 20:
            ScreenFactory.openPoiSearch(0, null, null, "POI zoeken");
            break;
        case 50:
            Lightpilot.show(2, false);
            break;
        case 46:
            SetupForm.showSetupWizard(true, true);
            return;
        case 76:
            // Navigates to the pending destination and then falls through into 77, so both cases
            // clear the pending name and position and report the change.
            RouteSelectScreen.navigateTo(new Destination((byte) 3,
                    Settings.pendingDestName, null, Settings.pendingDestPos));
            // WARNING!!! FALL THROUGH
        case 77:
            Settings.pendingDestName = null;
            Settings.pendingDestPos = null;
            Lightpilot.destinationChanged();
            break;
        case 0:
        case 37:
            DialogScreen curScreen = Lightpilot.currentDialog;
            // A confirmation is not opened when the current dialog is already titled "Afsluiten",
            // so repeated exit requests do not stack. The current dialog is passed on to the new
            // one.
            if (curScreen == null || curScreen.title == null
                    || !curScreen.title.equals("Afsluiten")) {
                String msg = "Wilt u Wegwijzer Mobiel afsluiten?";
                // An active route or an unsaved old route adds a warning in front of the question.
                if (Settings.routeActive)
                    msg = "Er is een route actief. Als u afsluit zal deze route niet worden opgeslagen.\n\n" + msg;
                else if (Settings.unsavedRouteTime > 0)
                    msg = "U heeft een oude route nog niet opgeslagen. Als u afsluit zal deze niet worden opgeslagen.\n\n" + msg;
                Lightpilot.showDialog(new ConfirmDialog("Afsluiten", msg, "Ja", "Nee",
                        this, (short) 62, (short) -1, (short) -1,
                        curScreen));
            }
            break;
        case 62:
            // Command 62, the "Ja" answer of the exit dialog, destroys the MIDlet, tells the
            // platform it is destroyed and then calls System.exit.
            Lightpilot s = Lightpilot.instance;
            s.destroyApp(true);
            s.notifyDestroyed();
            System.exit(0);
            break;
        case 49:
            Lightpilot.show(1, false);
            break;
        case 51:
            SearchPage.setSearchType(0);
            break;
        case 52:
            SearchPage.setSearchType(1);
            break;
        case 65:
            // The help URL carries a language code, a version number and the URL-encoded platform
            // name as query values.
            StringBuffer helpUrl = new StringBuffer();
            helpUrl.append("http://help.example/nav/help.jsp");
            helpUrl.append("?lang=").append("nl");
            helpUrl.append("&version=").append(41);
            helpUrl.append("_").append(NavUtils.urlEncode(Lightpilot.platformName));
            NavUtils.openUrl(helpUrl.toString());
            break;
        case 73:
            // Retries every ten seconds for as long as sendRequest returns false.
            if (!Lightpilot.connection.sendRequest((byte) -1, (byte) 1))
                Lightpilot.timer.schedule(10 * 1000, (short) 73, this);
            break;
        case 74:
            // Brings the main canvas back to the front and flashes the backlight for one second.
            Lightpilot.instance.display.setCurrent(Lightpilot.mainView.canvas);
            Lightpilot.instance.display.flashBacklight(1000);
            Lightpilot.inBackground = false;
            break;
        case 85:
            NavUtils.openUrl(Lightpilot.serviceUrl);
            break;
        case 60:
            if (Lightpilot.statusMonitor != null)
                Lightpilot.statusMonitor.update();
            // Re-schedule
            Lightpilot.timer.schedule(5 * 1000, (short) 60, this);
            break;
        case 902:
            try {
                // Command 902 reads one incoming SMS and logs it. A failed receive is only logged,
                // and the request, vibration, backlight and progress that follow run in either
                // case.
                Message msg = Lightpilot.smsConnection.receive();
                if (msg instanceof TextMessage) {
                    TextMessage text = (TextMessage) msg;
                    String body = text.getPayloadText();
                    Lightpilot.log("SMS from " + ((Message) text).getAddress()
                            + ":" + body, null);
                } else {
                    Lightpilot.log("Weird message: " + msg.toString(), null);
                }
            } catch (Exception x) {
                Lightpilot.log("SMS", x);
            }
            Lightpilot.connection.sendRequest((byte) 41, (byte) 0);
            Lightpilot.instance.display.vibrate(1000);
            Lightpilot.instance.display.flashBacklight(3000);
            Lightpilot.showProgress("Gegevens ophalen", CommService.createMessageRequest(Lightpilot.getScreen(7)));
            break;
        case 116:
            // Tell the user once when the phone leaves its home network
            boolean isHome = "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
            // Checked every 60 seconds. The notice appears once per stay outside the home network
            // and only when no dialog is open, screen 18 is not current and the connection is
            // idle. The flag resets only after the home-network property reads "true".
            if (System.getProperty("com.sonyericsson.net.cmnc") != null && !isHome) {
                if (Lightpilot.currentDialog == null && Lightpilot.getCurrentScreenId() != 18
                        && !Settings.roamingNotified && !Lightpilot.connection.isBusy()) {
                    Lightpilot.connection.sendRequest((byte) 41, (byte) 0);
                    Lightpilot.showMessage("Informatie", "Du befinner dig inte l\u00e4ngre i Sverige vilket inneb\u00e4r att du f\u00e5r betala f\u00f6r data enligt din g\u00e4llande prislista f\u00f6r utlandstrafik.", null);
                    Settings.roamingNotified = true;
                }
            } else if (isHome) {
                Settings.roamingNotified = false;
            }
            Lightpilot.timer.schedule(60 * 1000, (short) 116, this);
            break;
        case 44:
            // Send the stored registration code by SMS
            try {
                // Record 258 holds two UTF strings that are joined to form the code. A missing
                // record gives "READERROR", and any exception, including a failed read, is logged.
                byte[] record = Lightpilot.readRecord(258);
                String first = "READERROR";
                String second = "";
                if (record != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    first = in.readUTF();
                    second = in.readUTF();
                }
                String code = first + second;
                if (!NavUtils.sendSms("reg " + code, "5550", 0))
                    Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentDialog);
            } catch (Throwable t) {
                Lightpilot.log("Could not send SMS", t);
            }
            break;
        }
    }

    public void onEvent(int event, Object data) {
        // Event 27 shows the text it carries, or with null data only hides the progress indicator.
        // Event 29 shows an acceptance screen built from the string it carries.
        if (event == 27) {
            String msg = (String) data;
            if (msg != null) {
                // Show the message
                Lightpilot.showMessage("Informatie", msg, null);
            } else
                Lightpilot.hideProgress();
        } else if (event == 29) {
            Lightpilot.showDialog(SetupForm.createAcceptScreen(
                    (String) data, null));
        }
    }

    /**
     * Display the error text as a separate dialog.
     */
    public void dispatchEvent(int event, int linkCategory, Object data) {
        if (event == 29) {
            // The error dialog carries command 62, the same code that makes onCommand shut the
            // application down. Any other event falls back to the inherited error display.
            String msg = NavUtils.errorText(linkCategory);
            MessageDialog msgDialog = new MessageDialog("Informatie",
                    msg, "OK", (short) 62, null);
            msgDialog.showHeader = false;
            Lightpilot.showDialog(msgDialog);
        } else {
            super.dispatchEvent(event, linkCategory, data);
        }
    }

    public boolean handleKeyPress(int key, boolean isDown) {
        switch (key) {
        default:
            // Pass event to base
            return super.handleKeyPress(key, isDown);
        }
    }

    /**
     * Call a phone number a moment after the command is given.
     * 
     * @param command
     *            the command type
     * @param number
     *            the target number
     */
    public void openDelayed(short command, final String number) {
        // Only command 24 places a call. The 300 ms wait runs on a new thread so the caller
        // returns first, and an interrupted sleep still goes on to dial.
        if (command == 24) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                    }
                    NavUtils.callPhone(number);
                }
            }.start();
        }
    }
}
