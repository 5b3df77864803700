/*
 * Start screen with six stacked buttons for address, POI, person and company search, favourites
 * and the map, plus soft commands for help, about, upgrade, licence extension and exit. Each
 * button and command carries an action code that onCommand turns into a screen change or a
 * platform request. On both show and hide it also turns pending server messages into a chain of
 * ActionScreens and displays the newest one.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.Packet;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.Button;

public class MainMenuScreen extends BaseScreen {

    private Button searchAddressButton = null;
    private Button searchPoiButton = null;
    private Button searchPersonButton = null;
    private Button searchCompanyButton = null;
    private Button favoritesButton = null;
    private Button mapButton = null;

    public MainMenuScreen(MainCanvas parent) {
        super(parent, 6, 0);

        // Array positions matter: onHide enables index 3 by position, and index 4 stays null.
        commands = new Command2[] {
                Command2.create("Välj", (short) 22, 1, true, 4),
                Command2.create(Utils.format("Om %1", "Roadmate"), (short) 36, 3),
                Command2.create("Hjälp", (short) 65, 3),
                Command2.create("Uppgradera Roadmate", (short) 42, 2, false, 8),
                null,
                Command2.create("Avsluta", (short) 37, 3, true, 2),
                Command2.create("Förläng", (short) 45, 3)
        };

        searchAddressButton = new Button(this, "Sök adress", (short) 49);
        addWidget(searchAddressButton);

        searchPoiButton = new Button(this, "Sök POI", (short) 20);
        addWidget(searchPoiButton);

        searchPersonButton = new Button(this, "Sök person", (short) 51);
        addWidget(searchPersonButton);

        searchCompanyButton = new Button(this, "Sök företag", (short) 52);
        addWidget(searchCompanyButton);

        favoritesButton = new Button(this, "Favoriter", (short) 50);
        addWidget(favoritesButton);

        mapButton = new Button(this, "Visa karta", (short) 3);
        addWidget(mapButton);
    }

    public void layout() {
        int top = 17;
        int width = this.width - 3;
        int height = Button.height;
        // Buttons are stacked from y=17 with a one-pixel gap and are three pixels narrower than
        // the screen. Example: with Button.height 20 the tops are 17, 38, 59, 80, 101 and 122.
        int delta = height + 1;

        searchAddressButton.setBounds(0, top, width, height);
        top += delta;

        searchPoiButton.setBounds(0, top, width, height);
        top += delta;

        searchPersonButton.setBounds(0, top, width, height);
        top += delta;

        searchCompanyButton.setBounds(0, top, width, height);
        top += delta;

        favoritesButton.setBounds(0, top, width, height);
        top += delta;

        mapButton.setBounds(0, top, width, height);
    }

    public void onShow() {
        // Showing reuses onHide, so the upgrade command and pending messages are checked on both
        // events.
        onHide();
    }

    public void onHide() {
        // The upgrade command is only ever enabled here, never disabled.
        if (Settings.zoomStep > 0) {
            commands[3].enabled = true;
        }

        Vector messages = ServerRequest.messages;
        int n = messages.size();
        if (n > 0) {
            StringBuffer header = new StringBuffer();
            Object pending = null;
            ActionScreen last = null;

            for (int i = 0; i < n; i++) {
                Packet packet = (Packet) messages.elementAt(i);
                // Each ActionScreen receives the one built before it as its third argument, so the
                // screens are linked in message order and the one built from the last packet is
                // shown.
                last = new ActionScreen(packet.text, packet.name, last);

                // Type 4 packets get two command slots. The first pair supplies a URL and the
                // label for action 25, the second a phone number and the label for action 24. A
                // missing pair leaves its slot null.
                if (packet.type == 4) {
                    last.commands = new Command2[2];
                    if (packet.firstPair != null) {
                        last.url = packet.firstPair[0];
                        last.commands[0] = Command2.create(packet.firstPair[1], (short) 25, 2);
                    }
                    if (packet.secondPair != null) {
                        last.phoneNumber = packet.secondPair[0];
                        last.commands[1] = Command2.create(packet.secondPair[1], (short) 24, 2);
                    }
                }
            }

            Lightpilot.showScreen(last);
            // Removes exactly the n messages that were just turned into screens.
            ServerRequest.deleteMessages(n);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void onCommand(short action) {
        switch (action) {
            case 22: {
                // "Välj" forwards code 8 to handleKey, so it acts on the focused button like a key
                // press.
                handleKey(8, false);
                break;
            }
            case 36: {
                Lightpilot.showScreen(new AboutScreen());
                break;
            }
            case 37: {
                // The dialog calls back with action 62 only when its OK command is chosen.
                Lightpilot.showScreen(new ConfirmDialog("Avsluta", Utils.format("Vill du avsluta %1?", "Roadmate"), "Ok", "Avbryt", this, (short) 62, null));
                break;
            }
            case 62: {
                // On exit the MIDlet is destroyed and notified before the VM is stopped.
                Lightpilot.midlet.destroyApp(true);
                ((MIDlet) Lightpilot.midlet).notifyDestroyed();
                System.exit(0);
                break;
            }
            case 65: {
                try {
                    // The help address gets the language, a version number and the URL-encoded
                    // user name appended, and is opened through platformRequest; any failure is
                    // only logged.
                    StringBuffer url = new StringBuffer();
                    url.append("http://nav.example:8080/nav/help.jsp");
                    url.append("?lang=");
                    url.append("sv");
                    url.append("&version=");
                    url.append(15);
                    url.append("_");
                    url.append(Utils.urlEncode(Lightpilot.userName));
                    ((MIDlet) Lightpilot.midlet).platformRequest(url.toString());
                }
                catch (Throwable t) {
                    Lightpilot.logError("help", t);
                }
                break;
            }
            case 45: {
                Lightpilot.showScreen(new LicenseForm(1, null, null));
                break;
            }
            case 42: {
                // If the platform request fails, the error is ignored.
                try {
                    ((MIDlet) Lightpilot.midlet).platformRequest(Settings.voicePrefix);
                } catch (Throwable e) {
                    break;
                }
                break;
            }
            case 44: {
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("READERROR");
                    sb.append("");

                    byte[] b;
                    // The text defaults to the fixed marker. If record 258 exists, its first two
                    // UTF strings replace it. Any read or send failure is logged.
                    b = Lightpilot.readRecord(258);
                    if (b != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(b);
                        DataInputStream dis = new DataInputStream(bis);

                        sb = new StringBuffer();
                        sb.append(dis.readUTF());
                        sb.append(dis.readUTF());
                    }

                    Utils.sendSms(sb.toString(), "70000", 0);

                } catch (Throwable e) {
                    Lightpilot.logError("Could not send SMS", e);
                }
                break;
            }
            case 49: {
                Lightpilot.openScreen(1);
                break;
            }
            case 20: {
                PoiSearchForm.openWithTarget(0, null);
                break;
            }
            case 3: {
                Lightpilot.openScreen(4);
                MapScreen ms = (MapScreen) Lightpilot.getScreen(4);
                // The map screen's mode is reset only while it holds no map yet.
                if (ms.getMap() == null) {
                    ms.resetMode();
                }
                break;
            }
            case 50: {
                Lightpilot.openScreen(3);
                break;
            }
            case 56: {
                PoiListScreen.show();
                break;
            }
            case 52: {
                SearchForm.openSearch(Constants.COMPANY_SEARCH);
                break;
            }
            case 51: {
                SearchForm.openSearch(Constants.PERSON_SEARCH);
                break;
            }
        }
    }
}
