package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Command2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.IconMenuItem;

/**
 * Main menu screen with the tab buttons, the menu menuItems and the display
 * of messages received from the server.
 */
public class MainMenuScreen2 extends Page implements ActionHandler {

    private IconMenuItem[] tabButtons = new IconMenuItem[10];

    /**
     * Creates a new MainMenuScreen.
     */
    public MainMenuScreen2(MainCanvas canvas) {
        super(canvas, 10, 0);

        closable = false;
        scrolling = true;

        // Commands
        menuItems = new ActionCommand[7];
        menuItems[0] = ActionCommand.create("Välj", (short) 22, 1, true, Command.OK);
        menuItems[1] = ActionCommand.create("Om Northwind Navigation", (short) 36, 3);
        menuItems[2] = ActionCommand.create("Hjälp", (short) 65, 3);
        menuItems[3] = ActionCommand.create("Uppgradera", (short) 42, 2, false, 8);
        menuItems[5] = exitItem();
        menuItems[6] = ActionCommand.create("Prenumeration", (short) 45, 3);

        // The loops in the constructor and layout() stop at the first null slot, so fewer than ten
        // tab buttons must be added or they run past the end of the array.
        int n = 0;
        tabButtons[n++] = new IconMenuItem(this, 0, "Sök adress", null, (short) 49);

        tabButtons[n++] = new IconMenuItem(this, 2, "Sök person", null, (short) 51);
        tabButtons[n++] = new IconMenuItem(this, 3, "Sök företag", null, (short) 52);
        tabButtons[n++] = new IconMenuItem(this, 1, "Sök i närheten", null, (short) 20);
        tabButtons[n++] = new IconMenuItem(this, 4, "Favoriter", null, (short) 50);
        tabButtons[n++] = new IconMenuItem(this, 5, "Karta", null, (short) 3);
        tabButtons[n++] = new IconMenuItem(this, 9, "Tjänster", null, (short) 108);

        // Add all widgets in correct order
        for (int i = 0; tabButtons[i] != null; ++i) {
            addItem(tabButtons[i]);
        }

        // Schedule the periodic refresh and the network check
        if (Lightpilot.controller != null) {
            // Both timer events reschedule themselves in onCommand: 60 every 5 seconds and 116
            // every 60 seconds. If no timer exists here, neither chain ever starts.
            Lightpilot.controller.schedule(5000L, (short) 60, this);
            Lightpilot.controller.schedule(5000L, (short) 116, this);
        }
    }

    /**
     * Do layout when the canvas size has been set.
     */
    public void layout() {
        int x = 0;
        int y = 28;
        int w = width - 3 /* 3 pixel left margin */ - 1 /* right border */;
        int h = IconMenuItem.getRowHeight();

        // Layout tab buttons
        for (int i = 0; tabButtons[i] != null; ++i) {
            // Buttons are stacked from y = 28 with a 1 pixel gap, each as wide as the screen minus
            // 4 pixels; bottomY ends just below the last one.
            tabButtons[i].setBounds(x, y, w, h);
            y += h + 1;
        }

        contentHeight = y;
    }

    public static ActionCommand exitItem() {
        return ActionCommand.create("Avsluta", (short) 37, 10, true, Command.ITEM);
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
        // Enable other menuItems
        if (Settings.xOffset > 0) {
            menuItems[3].enabled = true;
        }

        // Show other info
        Vector messages = ServerRequest.messages;
        int n = messages.size();
        if (n > 0) {
            // Each dialog is created with the previous one as its parent, and only the last one
            // built is passed to showPopup.
            DialogScreen parent = null;

            for (int i = 0; i < n; ++i) {
                Command2 msg = (Command2)messages.elementAt(i);
                byte type = msg.type;
                // A type 4 message with neither upgrade nor download options adds no dialog and
                // leaves the chain unchanged.
                if (type == 4) {

                    if (msg.primaryPair != null) {
                        ConfirmDialog dialog = new ConfirmDialog(msg.value, msg.key, msg.primaryPair[1], "Avbryt",
                                this, (short) 25, (short) 7, (short) 7, parent);
                        dialog.link = msg.primaryPair[0];
                        parent = dialog;

                    } else if(msg.secondaryPair != null) {
                        ConfirmDialog dialog = new ConfirmDialog(msg.value, msg.key, msg.secondaryPair[1], "Avbryt",
                                this, (short) 24, (short) 7, (short) 7, parent);
                        dialog.phoneNumber = msg.secondaryPair[0];
                        parent = dialog;
                    }

                } else if (type == 5) {
                    // Show confirm dialog but directly open the purchase screen if the user chooses buy
                    parent = new ConfirmDialog(msg.value, msg.key, "Köp", "Avbryt",
                            this, (short) 45, (short) 7, (short) 7, parent);
                } else if (type == 2) {
                    // Show activation dialog with upgrade button
                    parent = new ConfirmDialog(msg.value, msg.key, "Uppgradera", "Avbryt",
                            this, (short) 42, (short) 7, (short) 7, parent);
                } else {
                    parent = new MessageDialog(msg.value, msg.key, parent);
                }
            }

            // Show the list in separate dialogs
            Lightpilot.showDialog(parent);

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
     * This method is called for menu menuItems and also
     * if a overlay panel is dismissed with the back button.
     *
     * @param cmd the handle for the command.
     */
    public void onCode(short cmd) {
        switch (cmd) {
            case 65:
                StringBuffer url = new StringBuffer();
                // With the arguments below, the query becomes "?lang=sv&version=41_" followed by
                // the url-encoded product version.
                url.append("http://help.northwind.example/help/help.jsp");
                url.append("?lang=");
                url.append("sv");
                url.append("&version=");
                url.append(41);
                url.append("_");
                url.append(NavigationUtils.urlEncode(Lightpilot.appVersion));
                NavigationUtils.openUrl(url.toString());
                break;
            case 36:
                Lightpilot.showDialog(new AboutScreen());
                break;
            case 45:
                PurchaseScreen.showLoading((Object[]) null);
                break;
            case 42:
                NavigationUtils.openUrl(Settings.serverUrl);
                break;
            case 22:
                dispatchKey(Canvas.FIRE, false);
                break;

            case 0:
            case 37:
                // Don't ask again if already asking
                DialogScreen p = Lightpilot.currentDialog;
                // This relies on the title matching the "Avsluta" used for the dialog below, which
                // stops a second exit dialog from stacking.
                if (p != null && p.title != null && p.title.equals("Avsluta")) {
                    // If confirm dialog is being displayed - do nothing
                } else {
                    String s = "Vill du avsluta Northwind Navigation?";
                    // An active report takes precedence over an unsaved distance, so only one
                    // warning is prepended.
                    if (Settings.tripActive) {
                        s = "Du har en pågående reserapport som raderas om du avslutar programmet.\n\n"+s;
                    } else if (Settings.tripStartTime > 0) {
                        s = "Du har en osparad reserapport som raderas om du avslutar programmet.\n\n"+s;
                    }
                    // Choosing "Ja" sends command 62, which exits the application.
                    Lightpilot.showDialog(new ConfirmDialog("Avsluta", s, "Ja", "Nej", this, (short) 62, (short) -1, (short) -1, p));
                }
                break;
            case 62:
                Lightpilot.instance.destroyApp(true);
                Lightpilot.instance.notifyDestroyed();
                // Make sure that the VM really exits
                System.exit(0);
                break;

            case 3:
                Lightpilot.navigateTo(3, false);
                // The screen returned after openScreen(3) must be a MapScreen, and it is only
                // shown if it is not already visible.
                MapScreen rmf = (MapScreen)Lightpilot.getView(3);
                if (rmf.getMapState() == null) { rmf.followPosition(); }
                break;

            case 60: // force redraw of the map screen
                if (Lightpilot.locator != null) { Lightpilot.locator.refresh(); }
                // The timer is used without a null check because this command only arrives from a
                // timer schedule.
                Lightpilot.controller.schedule(5000L, (short) 60, this); // refresh every 5 seconds
                break;

            case 73:
                if (!Lightpilot.audio.sendCode((byte) -1, (byte) 1)) {
                    // A retry is scheduled only while connect fails, so a successful connect ends
                    // the chain.
                    Lightpilot.controller.schedule(10000L, (short) 73, this);
                }
                break;

            case 74:
                // Bring the application to the front
                Lightpilot.instance.display.setCurrent(Lightpilot.currentView.midlet);
                Lightpilot.instance.display.flashBacklight(1000);
                Lightpilot.lightsActive = false;
                break;

            case 100:
                Lightpilot.showRequest("Hämtar data", ServerRequest.createActivationFallbackRequest(this));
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
                    // Warn the user once about roaming if no overlay is open and no connection is active
                    if (Lightpilot.currentDialog == null && Lightpilot.getViewType() != 18 && !Settings.roamingWarned && !Lightpilot.audio.isBusy()) {
                        Lightpilot.audio.sendCode((byte)41, (byte)0);
                        String info = "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.";
                        Lightpilot.showMessage("Information", info, null);
                        Settings.roamingWarned = true;
                    }
                } else if (isOnHome) {
                    // The user has now gone back to home land so we should warn her again if she should happen to go abroad again.
                    Settings.roamingWarned = false;
                }
                // The check repeats every 60 seconds, whatever branch was taken.
                Lightpilot.controller.schedule(60000L, (short) 116, this);
                break;
            case 49:
                Lightpilot.navigateTo(1, false);
                break;
            case 51:
                DirectorySearchForm.setSearchType(0);
                break;
            case 52:
                DirectorySearchForm.setSearchType(1);
                break;
            case 20:
                RouteSearchScreen.open(0, null, null, "Sök POI");
                break;

            case 50:
                Lightpilot.navigateTo(2, false);
                break;
            case 44:
                try {
                    // If the record is missing, the text sent contains "READERROR" and an empty
                    // key.
                    byte[] numbers = Lightpilot.loadRecord(258);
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
                    boolean sent = NavigationUtils.sendSms(dest, sender, 0);
                    if (!sent) { Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog); }
                } catch (Throwable e) {
                    Lightpilot.logError("Could not send SMS", e);
                }
                break;

            case 46:
                ActivationScreen.showActivation(true, true);
                return;

            case 108:
                ServicesScreen.openServices();
                break;

            case 76:
                RouteItem back = new RouteItem((byte) 3, Settings.resumeName, null, Settings.resumePosition);
                RouteNavigateScreen.openFor(back);

            case 77:
                // Remove temporary information
                Settings.resumeName = null;
                Settings.resumePosition = null;

                Lightpilot.saveSettings();
                break;
            case 85:
                NavigationUtils.openUrl(Lightpilot.linkUrl);
                break;

        }
    }

    /**
     * This method is used when a message is sent from another screen with data.
     *
     * @param msg the message handle.
     * @param data the message data.
     */
    public void onData(int msg, Object data) {
        if (msg == 27) {
            String note = (String)data;
            if (note != null) {
                Lightpilot.showMessage("Information", note, null);
            } else {
                Lightpilot.clearDialog();
            }
        } else if (msg == 29) {
                DialogScreen info = ActivationScreen.buildTermsScreen((String)data, (DialogScreen) null);
                Lightpilot.showDialog(info);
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
            String note = NavigationUtils.getMessage(event);
            // Pressing Ok on this dialog sends command 62, which exits the application.
            MessageDialog info = new MessageDialog("Information", note, "Ok", (short) 62, null);
            info.closable = false;
            Lightpilot.showDialog(info);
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
    public boolean handleKey(int key, boolean hold) {
        switch (key) {
            default:
                return super.handleKey(key, hold);
        }
    }

    public void onCommand(short cmd, String s) {
        // Only command 24 opens anything; every other command is ignored. The URL is opened on a
        // separate thread after a 300 ms pause.
        if (cmd == 24) {
            final String u = s;
            // Open the URL after a short delay
            new Thread() {
                public void run() {
                    try { Thread.sleep(300L); } catch (Exception e) {}
                    NavigationUtils.dialNumber(u);
                }
            }.start();
        }
    }
}
