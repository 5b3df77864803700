package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Message;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.Refreshable;
import se.pridatra.lp.widget.TabButton;

/**
 * Main menu screen with the tab buttons, the menu commands and the display
 * of messages received from the server.
 */
public class MainMenuScreen2 extends BaseScreen implements Refreshable {

    private TabButton[] tabButtons = new TabButton[10];

    /**
     * Creates a new MainMenuScreen.
     */
    public MainMenuScreen2(GameCanvas canvas) {
        super(canvas, 10, 0);

        scrollable = false;
        backVisible = true;

        // Commands
        commands = new MenuCommand[7];
        commands[0] = MenuCommand.create("Välj", (short) 22, 1, true, 4);
        commands[1] = MenuCommand.create("Om Northwind Navigation", (short) 36, 3);
        commands[2] = MenuCommand.create("Hjälp", (short) 65, 3);
        commands[3] = MenuCommand.create("Uppgradera", (short) 42, 2, false, 8);
        commands[5] = exitItem();
        commands[6] = MenuCommand.create("Prenumeration", (short) 45, 3);

        // The loops in the constructor and layout() stop at the first null slot, so fewer than ten
        // tab buttons must be added or they run past the end of the array.
        int n = 0;
        tabButtons[n++] = new TabButton(this, 0, "Sök adress", null, (short) 49);

        tabButtons[n++] = new TabButton(this, 2, "Sök person", null, (short) 51);
        tabButtons[n++] = new TabButton(this, 3, "Sök företag", null, (short) 52);
        tabButtons[n++] = new TabButton(this, 1, "Sök i närheten", null, (short) 20);
        tabButtons[n++] = new TabButton(this, 4, "Favoriter", null, (short) 50);
        tabButtons[n++] = new TabButton(this, 5, "Karta", null, (short) 3);
        tabButtons[n++] = new TabButton(this, 9, "Tjänster", null, (short) 108);

        // Add all widgets in correct order
        for (int i = 0; tabButtons[i] != null; ++i) {
            addWidget(tabButtons[i]);
        }

        // Schedule the periodic refresh and the network check
        if (Lightpilot.timer != null) {
            // Both timer events reschedule themselves in onCommand: 60 every 5 seconds and 116
            // every 60 seconds. If no timer exists here, neither chain ever starts.
            Lightpilot.timer.schedule(5000L, (short) 60, this);
            Lightpilot.timer.schedule(5000L, (short) 116, this);
        }
    }

    /**
     * Do layout when the canvas size has been set.
     */
    public boolean layout() {
        int x = 0;
        int y = 28;
        int w = width - 3 /* 3 pixel left margin */ - 1 /* right border */;
        int h = TabButton.buttonHeight();

        // Layout tab buttons
        for (int i = 0; tabButtons[i] != null; ++i) {
            // Buttons are stacked from y = 28 with a 1 pixel gap, each as wide as the screen minus
            // 4 pixels; bottomY ends just below the last one.
            tabButtons[i].setBounds(x, y, w, h);
            y += h + 1;
        }

        bottomY = y;

        return true;
    }

    public static MenuCommand exitItem() {
        return MenuCommand.create("Avsluta", (short) 37, 10, true, 8);
    }

    /**
     * Called by the system before showing the screen.
     */
    public void onShow() {
        // Showing the screen runs the same command enabling and pending message display as hiding
        // it.
        onHide();
    }

    /**
     * Enables the upgrade command if needed and shows the pending messages
     * received from the server.
     */
    public void onHide() {
        // Enable other commands
        if (Settings.pendingMessages > 0) {
            commands[3].enabled = true;
        }

        // Show other info
        Vector messages = ServerRequest.messages;
        int n = messages.size();
        if (n > 0) {
            // Each dialog is created with the previous one as its parent, and only the last one
            // built is passed to showPopup.
            PopupPanel parent = null;

            for (int i = 0; i < n; ++i) {
                Message msg = (Message)messages.elementAt(i);
                byte type = msg.type;
                // A type 4 message with neither upgrade nor download options adds no dialog and
                // leaves the chain unchanged.
                if (type == 4) {

                    if (msg.upgradeOptions != null) {
                        ConfirmDialog dialog = new ConfirmDialog(msg.title, msg.body, msg.upgradeOptions[1], "Avbryt",
                                this, (short) 25, (short) 7, (short) 7, parent);
                        dialog.primaryText = msg.upgradeOptions[0];
                        parent = dialog;

                    } else if(msg.downloadOptions != null) {
                        ConfirmDialog dialog = new ConfirmDialog(msg.title, msg.body, msg.downloadOptions[1], "Avbryt",
                                this, (short) 24, (short) 7, (short) 7, parent);
                        dialog.secondaryText = msg.downloadOptions[0];
                        parent = dialog;
                    }

                } else if (type == 5) {
                    // Show confirm dialog but directly open the purchase screen if the user chooses buy
                    parent = new ConfirmDialog(msg.title, msg.body, "Köp", "Avbryt",
                            this, (short) 45, (short) 7, (short) 7, parent);
                } else if (type == 2) {
                    // Show activation dialog with upgrade button
                    parent = new ConfirmDialog(msg.title, msg.body, "Uppgradera", "Avbryt",
                            this, (short) 42, (short) 7, (short) 7, parent);
                } else {
                    parent = new MessageDialog(msg.title, msg.body, parent);
                }
            }

            // Show the list in separate dialogs
            Lightpilot.showPopup(parent);

            // Delete the messages now that they've been displayed
            ServerRequest.deleteMessages(n);
        }
    }


    /**
     * Draw the screen.
     *
     * @param g the graphic buffer to draw on.
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * This method is called for menu commands and also
     * if a popup panel is dismissed with the back button.
     *
     * @param cmd the handle for the command.
     */
    public void onCommand(short cmd) {
        switch (cmd) {
            case 65:
                StringBuffer url = new StringBuffer();
                // With the arguments below, the query becomes "?lang=sv&version=41_" followed by
                // the formatted product version.
                url.append("http://help.northwind.example/help/help.jsp");
                url.append("?lang=");
                url.append("sv");
                url.append("&version=");
                url.append(41);
                url.append("_");
                url.append(Format.formatVersion(Lightpilot.productVersion));
                Format.openUrl(url.toString());
                break;
            case 36:
                Lightpilot.showPopup(new AboutScreen());
                break;
            case 45:
                PurchaseScreen.openPurchase(null, null);
                break;
            case 42:
                Format.openUrl(Settings.upgradeInfo);
                break;
            case 22:
                sendKey(Canvas.FIRE, false);
                break;

            case 0:
            case 37:
                // Don't ask again if already asking
                PopupPanel p = Lightpilot.currentPopup;
                // This relies on the title matching the "Avsluta" used for the dialog below, which
                // stops a second exit dialog from stacking.
                if (p != null && p.title != null && p.title.equals("Avsluta")) {
                    // If confirm dialog is being displayed - do nothing
                } else {
                    String s = "Vill du avsluta Northwind Navigation?";
                    // An active report takes precedence over an unsaved distance, so only one
                    // warning is prepended.
                    if (Settings.reportActive) {
                        s = "Du har en pågående reserapport som raderas om du avslutar programmet.\n\n"+s;
                    } else if (Settings.unsavedDistance > 0) {
                        s = "Du har en osparad reserapport som raderas om du avslutar programmet.\n\n"+s;
                    }
                    // Choosing "Ja" sends command 62, which exits the application.
                    Lightpilot.showPopup(new ConfirmDialog("Avsluta", s, "Ja", "Nej", this, (short) 62, (short) -1, (short) -1, p));
                }
                break;
            case 62:
                Lightpilot.instance.destroyApp(true);
                Lightpilot.instance.notifyDestroyed();
                // Make sure that the VM really exits
                System.exit(0);
                break;

            case 3:
                Lightpilot.openScreen(3, false);
                // The screen returned after openScreen(3) must be a BaseFrame, and it is only
                // shown if it is not already visible.
                BaseFrame rmf = (BaseFrame)Lightpilot.getScreen(3);
                if (!rmf.isShown()) { rmf.show(); }
                break;

            case 60: // force redraw of the map screen
                if (Lightpilot.mapScreen != null) { Lightpilot.mapScreen.refresh(); }
                // The timer is used without a null check because this command only arrives from a
                // timer schedule.
                Lightpilot.timer.schedule(5000L, (short) 60, this); // refresh every 5 seconds
                break;

            case 73:
                if (!Lightpilot.network.connect((byte) -1, (byte) 1)) {
                    // A retry is scheduled only while connect fails, so a successful connect ends
                    // the chain.
                    Lightpilot.timer.schedule(10000L, (short) 73, this);
                }
                break;

            case 74:
                // Bring the application to the front
                Lightpilot.instance.display.setCurrent(Lightpilot.mainFrame.canvas);
                Lightpilot.instance.display.flashBacklight(1000);
                Lightpilot.hidden = false;
                break;

            case 100:
                Lightpilot.showMessage("Hämtar data", ServerRequest.createActivationFallbackRequest(this));
                break;

            case 116:
                "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
                // Check if the phone is currently on a home network
                boolean isOnHome = false;
                // Only the two listed network codes count as home. A null property means the check
                // cannot be made, and the warned flag is left unchanged.
                String sonyIdentityHome = System.getProperty("com.sonyericsson.net.cmnc");
                if ("08".equals(sonyIdentityHome) || "04".equals(sonyIdentityHome)) {
                    isOnHome = true;
                }
                if (sonyIdentityHome != null && !isOnHome) {
                    // Warn the user once about roaming if no popup is open and no connection is active
                    if (Lightpilot.currentPopup == null && Lightpilot.currentScreenId() != 18 && !Settings.roamingWarned && !Lightpilot.network.isConnected()) {
                        Lightpilot.network.connect((byte)41, (byte)0);
                        String info = "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.";
                        Lightpilot.showMessage("Information", info, null);
                        Settings.roamingWarned = true;
                    }
                } else if (isOnHome) {
                    // The user has now gone back to home land so we should warn her again if she should happen to go abroad again.
                    Settings.roamingWarned = false;
                }
                // The check repeats every 60 seconds, whatever branch was taken.
                Lightpilot.timer.schedule(60000L, (short) 116, this);
                break;
            case 49:
                Lightpilot.openScreen(1, false);
                break;
            case 51:
                DirectorySearch.setSearchKind(0);
                break;
            case 52:
                DirectorySearch.setSearchKind(1);
                break;
            case 20:
                PoiSearchScreen.startSearch(0, null, null, "Sök POI");
                break;

            case 50:
                Lightpilot.openScreen(2, false);
                break;
            case 44:
                try {
                    // If the record is missing, the text sent contains "READERROR" and an empty
                    // key.
                    byte[] numbers = Lightpilot.readRecord(258);
                    String name = "READERROR";
                    String key = "";
                    if (numbers != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(numbers));
                        name = dis.readUTF();
                        key = dis.readUTF();
                    }

                    String content = ("reg "+name+key);
                    String token = "northwind:";
                    String dest = token+content;
                    String sender = "+447700900123";
                    boolean sent = Format.sendSms(dest, sender, 0);
                    if (!sent) { Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentPopup); }
                } catch (Throwable e) {
                    Lightpilot.showError("Could not send SMS", e);
                }
                break;

            case 46:
                ConnectionStatus.open(true, true);
                return;

            case 108:
                ServicesScreen.open();
                break;

            case 76:
                Destination back = (Destination)(new Destination((byte) 3, Settings.routeFrom, null, Settings.routeTo));
                RouteScreen.openRoute(back);

            case 77:
                // Remove temporary information
                Settings.routeFrom = null;
                Settings.routeTo = null;

                Lightpilot.restartApp();
                break;
            case 85:
                Format.openUrl(Lightpilot.pendingUrl);
                break;

        }
    }

    /**
     * This method is used when a message is sent from another screen with data.
     *
     * @param msg the message handle.
     * @param data the message data.
     */
    public void onMessage(int msg, Object data) {
        if (msg == 27) {
            String note = (String)data;
            if (note != null) {
                Lightpilot.showMessage("Information", note, null);
            } else {
                Lightpilot.hideDialog();
            }
        } else if (msg == 29) {
                ConnectionStatus info = ConnectionStatus.create((String)data, (PopupPanel) null);
                Lightpilot.showPopup(info);
        }
    }

    /**
     * Called for events that can occur during the lifetime of the application.
     *
     * @param id the event type.
     * @param event the value for the event.
     * @param provider the event data.
     */
    public void onEvent(int id, int event, Object provider) {
        if (id == 29) {
            String note = Format.describe(event);
            // Pressing Ok on this dialog sends command 62, which exits the application.
            MessageDialog info = new MessageDialog("Information", note, "Ok", (short) 62, null);
            info.scrollable = false;
            Lightpilot.showPopup(info);
        } else {
            super.onEvent(id, event, provider);
        }
    }

    /**
     * Called for client specific key presses.
     *
     * @param key the key that was pressed.
     * @param hold true if the key is held down,
     * false for a simple press of the key.
     *
     * @return true if the key was handled.
     */
    public boolean onKey(int key, boolean hold) {
        switch (key) {
            default:
                return super.onKey(key, hold);
        }
    }

    public void openUrlLater(short cmd, String s) {
        // Only command 24 opens anything; every other command is ignored. The URL is opened on a
        // separate thread after a 300 ms pause.
        if (cmd == 24) {
            final String u = s;
            // Open the URL after a short delay
            new Thread() {
                public void run() {
                    try { Thread.sleep(300L); } catch (Exception e) {}
                    Format.openUrlNow(u);
                }
            }.start();
        }
    }
}
