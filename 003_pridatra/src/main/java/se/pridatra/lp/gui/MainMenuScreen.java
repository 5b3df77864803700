/*
 * Builds the main menu: six stacked icon buttons that open the search, favourites and map screens,
 * plus a softkey menu with about, help, upgrade, exit and license entries. Button presses, menu
 * picks and timer callbacks all arrive as short codes in one switch in handleCommand. On each show
 * or hide the screen enables the upgrade entry when a route id is set and turns pending server
 * messages into a chain of dialogs. A timer started in the constructor reschedules itself every
 * five seconds to close idle GPS connections.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.Message;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.IconButton;

public class MainMenuScreen extends BaseScreen {
	// Widgets
	private IconButton addressButton = null, poiButton = null, personButton = null, companyButton = null, favouritesButton = null, mapButton = null;
	// Actions
	private static final short ACT_ADDRESS = 49, ACT_POI = 20, ACT_PERSON = 51, ACT_COMPANY = 52, ACT_FAVOURITES = 50, ACT_MAP = 3,
		ACT_LICENSE = 45, ACT_HELP = 65, ACT_EXIT = 37, ACT_CONFIRMEXIT = 62, ACT_ABOUT = 36, ACT_SMS = 44,  
		ACT_TOLLFREE = 42, ACT_SELECT = 22, ACT_PRODUCTCODE = 56, ACT_LIGHTSOFF = 74;
	private static final short TIM_CONNSTAT = 60, TIM_LIGHTS = 73;
	
	public MainMenuScreen(MainCanvas parent) {
		super(parent, 6, 0);
		actions = new MenuCommand[7];
		actions[0] = MenuCommand.createFull("Välj", ACT_SELECT, 1, true, 4);
		actions[1] = MenuCommand.create(NavUtils.fillOneArg("Om %1", "Example Maps"), ACT_ABOUT, 3);
		actions[2] = MenuCommand.create("Hjälp", ACT_HELP, 3);
		actions[3] = MenuCommand.createFull("Uppgradera Example Maps", ACT_TOLLFREE, 2, false, 8);
		actions[5] = MenuCommand.createFull("Avsluta", ACT_EXIT, 3, true, 2);
		actions[6] = MenuCommand.create("Förläng", ACT_LICENSE, 3);
		addressButton = new IconButton(this, "Sök adress", ACT_ADDRESS);
		addWidget(addressButton);
		poiButton = new IconButton(this, "Sök POI", ACT_POI);
		addWidget(poiButton);
		personButton = new IconButton(this, "Sök person", ACT_PERSON);
		addWidget(personButton);
		companyButton = new IconButton(this, "Sök företag", ACT_COMPANY);
		addWidget(companyButton);
		favouritesButton = new IconButton(this, "Favoriter", ACT_FAVOURITES);
		addWidget(favouritesButton);
		mapButton = new IconButton(this, "Visa karta", ACT_MAP);
		addWidget(mapButton);
		// handleCommand reschedules this timer each time it fires, so the check repeats every 5000
		// ms.
		Lightpilot.notifier.schedule(5000, TIM_CONNSTAT, this);
	}
	
	public void layout() {
		int y = 15;
		// Leaves 3 pixels free at the right edge.
		int width = this.width - 3;
		// Height and step both end up as defaultHeight - 2, so the buttons touch edge to edge.
		// Example: defaultHeight 30 gives 28-pixel buttons at y 15, 43, 71, 99, 127 and 155.
		int height = IconButton.defaultHeight, space = height+1;
		height -= 2;
		space -= 3;
		addressButton.setBounds(0, y, width, height);
		y += space;
		poiButton.setBounds(0, y, width, height);
		y += space;
		personButton.setBounds(0, y, width, height);
		y += space;
		companyButton.setBounds(0, y, width, height);
		y += space;
		favouritesButton.setBounds(0, y, width, height);
		y += space;
		mapButton.setBounds(0, y, width, height);
	}
	
	public void onShow() {
		// Showing runs the same checks as hiding, so pending messages are shown on either
		// transition.
		onHide();
	}
	
	public void onHide() {
		// Set "Tollfree" state
		if (Settings.routeId > 0) actions[3].enabled = true;
		// Check messages
		Vector msgs = ServerRequest.messages;
		int count = msgs.size();
		if (count > 0) {
			StringBuffer sb = new StringBuffer();
			CallDialog prev = null;
			for (int i = 0; i < count; i++) {
				Message msg = (Message)msgs.elementAt(i);
				// Each dialog receives the previous one, so the chain follows message order and
				// the dialog made from the last message is the one set as the overlay.
				prev = new CallDialog(msg.url2, msg.title, prev);
				// Copy message as appropriate for message type
				switch (msg.type) {
					// Type 4 messages get two commands: subItems gives the copy text and the label
					// of command 25, altItems a phone number and the label of command 24. A null
					// array leaves its slot null, and other types get no commands here.
					case 4:
						prev.actions = new MenuCommand[2];
						if (msg.subItems != null) {
							prev.copyText = msg.subItems[0];
							prev.actions[0] = MenuCommand.create(msg.subItems[1], (short) 25, 2); 
						}
						if (msg.altItems != null) {
							prev.phoneNumber = msg.altItems[0];
							prev.actions[1] = MenuCommand.create(msg.altItems[1], (short) 24, 2);
						}
						break;
				}
			}
			Lightpilot.setOverlay(prev);
			// Passes the count taken before the loop, matching the number of dialogs just built.
			ServerRequest.deleteMessages(count);
		}
	}

	public void paintWidgets(Graphics g) {
		super.paintWidgets(g);
	}

	public void handleCommand(short command) {
		switch (command) {
			case ACT_ADDRESS:
				Lightpilot.switchScreen(1, false);
				break;
			case ACT_POI:
				PoiSearchScreen.showSearch(0, null);
				break;
			case ACT_PERSON:
				PhoneSearchScreen.setSearchMode(Place.KIND_DEFAULT); 
				break;
			case ACT_COMPANY:
				PhoneSearchScreen.setSearchMode(Place.KIND_ALTERNATE);
				break;
			case ACT_FAVOURITES:
				Lightpilot.switchScreen(3, false);
				break;
			case ACT_MAP:
				Lightpilot.switchScreen(4, false);
				MapView2 mapScreen = (MapView2)Lightpilot.getScreen(4);
				// Centres on the car only when no map is loaded yet, so an existing view is kept.
				if (mapScreen.getMap() == null) mapScreen.centerOnCar();
				break;
			case ACT_ABOUT:
				AboutScreen about = new AboutScreen();
				Lightpilot.setOverlay(about);
				break;
			case ACT_LICENSE:
				LicenseScreen.open(null);
				break;
			case ACT_HELP:
				StringBuffer url = new StringBuffer();
				url.append("http://nav.example:8080/help/help.jsp");
				url.append("?lang=").append("sv");
				// The help link carries the language and the app version, which is URL-encoded
				// because it is free text.
				url.append("&version=").append(19).append('_').append(NavUtils.urlEncode(Lightpilot.version));
				NavUtils.openUrl(url.toString());
				break;
			case ACT_SMS:
				try {
					// When the record is missing, fixed fallback strings are used; the number and
					// text read from it are joined into one message body. Any Throwable is logged
					// so a failed send never leaves the handler.
					byte[] smsData = Lightpilot.readRecord(258);
					String destNum = "READERROR", text = "";
					if (smsData != null) {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(smsData));
						destNum = dis.readUTF();
						text = dis.readUTF();
					}
					smsData = null;
					NavUtils.sendSms(destNum+text, "55555", 0);
				} catch (Throwable t) {
					Lightpilot.logError("Could not send SMS", t);
				}
				break;
			case ACT_TOLLFREE:
				NavUtils.openUrl(Settings.lastSearch);
				break;
			case ACT_SELECT:
				simulateKey(8, false);
				break;
			case ACT_EXIT:
				Lightpilot.setOverlay(new RouteMenu("Avsluta", NavUtils.fillOneArg("Vill du avsluta %1?", "Example Maps"), "Ok", "Avbryt", this, ACT_CONFIRMEXIT, null));
				break;
			case ACT_CONFIRMEXIT:
				// Shutdown order: the app cleans up, then tells the platform it is destroyed, then
				// the VM exits.
				Lightpilot.instance.destroyApp(true);
				((MIDlet)Lightpilot.instance).notifyDestroyed();
				System.exit(0);
				break;
			case ACT_PRODUCTCODE:
				ConnectProgress.reset();
				break;
			case TIM_CONNSTAT:
				// Timer callback: closes an idle GPS connection if a receiver exists, then
				// schedules the next check.
				if (Lightpilot.gpsReceiver != null) Lightpilot.gpsReceiver.closeIdleConnection();
				Lightpilot.notifier.schedule(5000, TIM_CONNSTAT, this);
				break;
			case TIM_LIGHTS:
				// Repeats every 10 seconds while check returns false and stops rescheduling once
				// it returns true.
				if (!Lightpilot.sensorHub.check((byte) -1, (byte) 1)) {
					Lightpilot.notifier.schedule(10000, TIM_LIGHTS, this);
				}
				break;
			case ACT_LIGHTSOFF:
				// Puts the active screen back on the display, flashes the backlight for one second
				// and clears the lights-off flag.
				Lightpilot.instance.display.setCurrent(Lightpilot.activeScreen.display);
				Lightpilot.instance.display.flashBacklight(1000);
				Lightpilot.lightsOff = false;
				break;
		}
	}
}
