/*
 * Represents a saved, searched or received place. It round-trips its fields through a versioned
 * binary stream, draws its list icon, sorts by district and name or by distance, and builds the
 * Dutch context menu shown when it is selected. showDetails builds that menu with buildMenu and
 * shows it in a MenuScreen. The chosen command comes back to handleCommand, which either acts at
 * once or opens popups and text input whose answers return to handleCommand, onTextEntered and
 * onRequestResult on the same object. The static routeMode, shared by every instance, switches the
 * menu off and makes showDetails run a command directly.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.gui.ConfirmPopup;
import se.pridatra.lp.gui.Dispatcher;
import se.pridatra.lp.gui.EditDestinationScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.NearbySearchScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.RoutePlanScreen;
import se.pridatra.lp.gui.RouteStartScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Listener;
import se.pridatra.lp.widget.ListItem;

public class Destination implements Named, ListItem, ActionHandler, Listener {

	/**
	 * Nonzero marks the destination as saved; it also decides whether the time, pinned, shared and
	 * visible fields are present in the stream.
	 */
	public int savedState = 0;
	/**
	 * Selects the image in drawIcon and, on delete, whether the place leaves the search items (5)
	 * or the favourites; the copy constructor sets it explicitly.
	 */
	public byte iconType = 4;
	/**
	 * Seconds since the epoch as set by updateSavedTime; when reading, the stream value is an
	 * offset added to timeBase.
	 */
	public int savedTime = 0;
	
	public boolean pinned = false;
	public boolean shared = false;
	public boolean visible = true;
	public String label = null;

	public byte sortOrder = 1;
	
	protected String name = null;
	/**
	 * Read and written as a single byte and otherwise left untouched by this class.
	 */
	private byte flags = 0;
	/**
	 * Semicolon-separated list; only the first five numbers become call commands.
	 */
	public String phoneNumbers = null;
	public String webUrl = null;
	public String district = null;
	public String description = null;
	public Address position = null;
	public GeoPoint coordinates = null;
	public boolean highlighted = false;

	public int rank = 0;
	public Image icon = null;
	public int colorIndex = 0;
	public String extraText = null;
	
	public String unusedText = null;
	public String customTitle = null;
	public int nearestIndex = -1;
	/**
	 * Static, so changing it alters showDetails, buildMenu and getStateKind for every destination
	 * at once.
	 */
	public static int routeMode = 0;	// 0: normal, 1 and 2: no menu, a command is run directly instead

	/**
	 * Creates uninitialized Destination object.
	 */
	public Destination() {
	}
	
	/**
	 * Creates a copy of another destination with the given icon type.
	 */
	public Destination(Destination dest, byte iconType) {
		// Only descriptive fields are copied; saved state, time, flags and visibility keep their
		// defaults, so the copy starts unsaved. Address, coordinates and image are shared
		// references rather than duplicates.
		this.iconType = iconType;
		this.name = dest.getName();
		this.phoneNumbers = dest.phoneNumbers;
		this.webUrl = dest.webUrl;
		this.district = dest.district;
		this.description = dest.description;
		this.position = dest.position;
		this.coordinates = dest.coordinates;
		this.rank = dest.rank;

		this.icon = dest.icon;
		this.colorIndex = dest.colorIndex;
	}
	
	/**
	 * Reads destination from persistent storage stream.
	 */
	public Destination(DataInputStream is, StringCodec sc, int timeBase, int lpVersion) throws IOException {
		// Tallies the fixed-width bytes read, added to RequestTask.totalSize only when the codec
		// counts sizes: 13 as a base, plus 7 for the saved block, plus 4 for the rank.
		int size = 13;
		savedState = is.readInt();
		// Fields must be read in exactly the order write emits them, and the saved block exists
		// only when the state is nonzero.
		if(savedState != 0) {
			savedTime = timeBase + is.readInt();
			pinned = is.readBoolean();
			shared = is.readBoolean();
			visible = is.readBoolean();
			size += 7;
		}
		name = sc.readString(is);
		flags = is.readByte();
		phoneNumbers = sc.readString(is);
		webUrl = sc.readString(is);
		// Older stream versions lack the rank (before 6) and the district (before 7), which then
		// stay 0 and null.
		if(lpVersion>=6) {
			rank = is.readInt();
			size += 4;
		}
		if(lpVersion>=7) {
			district = sc.readString(is);
		}
		description = sc.readText(is);
		
		if(is.readBoolean()) {
			position = new Address(is, sc);
		}
		
		// Coordinates are always rebuilt, so a destination written with null coordinates comes
		// back as a point at 0, 0.
		int lat = is.readInt(), lon = is.readInt();
		coordinates = new GeoPoint(lat, lon);
		if(sc.countSize) {
			RequestTask.totalSize += size;
		}
	}
	
	public Destination(byte icon, String title, Address address, GeoPoint point) {
		iconType = icon;
		name = title;
		position = address;
		coordinates = point;
	}

	/**
	 * Writes destination to persistent storage stream.
	 * @param os Stream where destination will be written to.
	 * @param timeEpoch Time to subtract from saved time.
	 * @param writeVisible Whether the visibility flag is written.
	 * @throws IOException Throws IO exceptions.
	 */
	public void write(DataOutputStream os, int timeEpoch, boolean writeVisible) throws IOException  {
		os.writeInt(savedState);

		if(savedState != 0) {
			// A zero timeEpoch writes the stored time unchanged; the reading constructor adds its
			// timeBase to whatever value is stored here.
			os.writeInt(timeEpoch == 0? savedTime : Math.min(0, savedTime - timeEpoch));
			os.writeBoolean(pinned);
			os.writeBoolean(shared);
			// Leaving out the visibility byte changes the layout: the reading constructor always
			// reads it for saved entries, so it only matches streams written with true.
			if(writeVisible) {
				os.writeBoolean(visible);
			}
		}
		StringCodec.writeString(os, this.getName());
		os.writeByte(flags);
		StringCodec.writeString(os, phoneNumbers);
		StringCodec.writeString(os, webUrl);
		// Rank and district are always written, giving the layout that readers of version 7 and
		// later expect.
		os.writeInt(rank);
		StringCodec.writeString(os, district);
		StringCodec.writeText(os, description);
		os.writeBoolean(position != null);
		if(position != null) {
			position.write(os);
		}
		// Null coordinates are stored as 0, 0.
		os.writeInt(coordinates == null ? 0 : coordinates.getLatitude());
		os.writeInt(coordinates == null ? 0 : coordinates.getLongitude());
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Stores whole seconds, truncating the millisecond clock.
	 */
	public void updateSavedTime() {
		savedTime = (int)(System.currentTimeMillis() / 1000);
	}

	public boolean isSaved() {
		return savedState != 0;
	}

	public void drawIcon(Graphics g, int x, int y, int anchor) {
		String name;
		// Unknown icon types fall back to the generic address image.
		switch(iconType) {
			case 5:
				name = "addressSearch_22x22";
				break;
			case 6:
				name = "addressReceived_22x22";
				break;
			case 4:
				name = "favourite_22x22";
				break;
			case 8:
				name = "weather_28x28";
				// The weather icon goes through the scaling helper and returns early, skipping the
				// plain draw below.
				Util.drawScaledImage(g, x, y, name, false, anchor);
				return;
			default:
				name = "address_22x22";
				break;
		}
		Util.drawImage(g, x, y, name, anchor);
	}

	public void drawIconAt(Graphics graphics, TouchPoint point) {
		drawIcon(graphics, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public void paintOverlay(Graphics g, TouchPoint point) {
	}

	public boolean isDraggable() {
		return false;
	}

	/**
	 * Order 0 sorts by district and name, ignoring case; any other order sorts by distance from
	 * the reference point, nearest first.
	 */
	public int compareByKey(Object o, int order) {
		Destination a = this, b = (Destination)o;
		if(order == 0) {
			return a.sortKey().compareTo(b.sortKey());
		}
		else {
			return a.distanceFromCurrent() - b.distanceFromCurrent();
		}
	}

	private String sortKey() {
		// Example: district "Centrum" and name "Markt" give "centrum/markt"; without a district
		// the key is "/markt", which sorts ahead of districts that start with a letter or digit
		// because '/' comes before them.
		String key = district != null? district + '/' + getName() : "/" + getName();
		return key.toLowerCase();
	}
	
	/**
	 * Returns null here, so distances are measured from the current GPS position; a subclass can
	 * return another point.
	 */
	public GeoPoint getReference() {
		return null;
	}
	
	public final int distanceFromCurrent() {
		GeoPoint point = getReference();
		if(point == null) {
			point = Lightpilot.positioning.currentPosition;
		}
		// Destinations without coordinates get the large constant 100000000, placing them after
		// nearby entries in distance order.
		return coordinates != null? point.distanceTo(coordinates) : 100000000;
	}

	public boolean equals(Object o) {
		boolean e = false;
		if(o instanceof Destination) {
			Destination other = (Destination)o;
			// Equal when name, address and coordinates all match; icon type, saved state and
			// description are ignored.
			e = Util.areEqual(other.getName(), getName()) &&
			Util.areEqual(other.position, position) &&
			Util.areEqual(other.coordinates, coordinates);
		}
		return e;
	}

	public String toString() {
		return getName();
	}

	public String getDisplayText() {
		String text;
		// Uses the first available of custom title, address text or formatted coordinates, and
		// returns null when none exist.
		if(customTitle != null) {
			text = customTitle;
		}
		else if(position != null) {
			text = getName();
			// When the name already equals the address title, the subtitle is shown instead so the
			// line does not repeat the name.
			if(text != null && text.equals(position.getTitle())) {
				text = position.subtitle;
			}
			else {
				text = position.getTitle();
			}
		}
		else if(coordinates != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(coordinates.formatLatitude());
			sb.append(", ");
			sb.append(coordinates.formatLongitude());
			text = sb.toString();
		}
		else {
			text = null;
		}
		return text;
	}

	public String getDistanceText() {
		// Null without coordinates or without a GPS fix, so no distance is shown until both exist.
		if(coordinates != null && Lightpilot.positioning.hasFix()) {
			return Util.formatDistance(distanceFromCurrent(), false);
		}
		return null;
	}

	public int getVisibility() {
		// 0 means visible, 1 hidden.
		return visible? 0 : 1;
	}
	
	public short getRecordType() {
		return 13;
	}
	
	public boolean hasSingleLineNote() {
		// Example: a 30-character note without line breaks qualifies; one of 40 characters or one
		// containing a newline does not.
		return description != null && description.length() < 40 && description.indexOf('\n') == -1;
	}

	/**
	 * Builds the commands in display order; each MenuCommand carries the id later passed to
	 * handleCommand. uiType 6 means the menu is opened from the detail list, and uiType 3
	 * suppresses the map command.
	 */
	public Vector buildMenu(int uiType) {
		Vector menu = new Vector();

		boolean pushingFromList = (uiType == 6);
		boolean hasPosition = coordinates != null;

		boolean routeDest = false;
		Route route = Lightpilot.routing.getRoute();
		if(route != null) {
			// Destinations already on the current route get neither the drive/walk commands nor
			// the remove command.
			routeDest = route.containsDestination(this);
		}
		boolean phoneSent = false;
		// Either route mode yields an empty menu, because showDetails then runs a command
		// directly.
		if(routeMode == 1)
			return menu;
		
		if (routeMode == 2) {
			return menu;
		}
		
		if(pushingFromList == false) {
			MenuCommand command = new MenuCommand("Gegevens", (short) 13, Colors.DETAILS);
			menu.addElement(command);
		}
		
		if(hasPosition) {
			if(routeDest == false) {
				// With a route active, the single option adds this place as a stop, labelled for
				// walking when the route type is 7 and for driving otherwise; without a route,
				// separate drive and walk commands start a new one.
				if (Lightpilot.routing.hasRoute()) {
					if (Lightpilot.routing.getRoute().getRouteType() == 7)
					{
						MenuCommand command = new MenuCommand("Lopen via", (short) 150, Colors.WALK);
						menu.addElement(command);
					}
					else
					{
						MenuCommand command = new MenuCommand("Rijden via", (short) 150, Colors.DRIVE);
						menu.addElement(command);
					}
				}
				else
				{
					MenuCommand command = new MenuCommand("Hierheen rijden", (short) 2, Colors.DRIVE);
					menu.addElement(command);

					command = new MenuCommand("Hierheen lopen", (short) 140, Colors.WALK);
					menu.addElement(command);
				}
			}
			
			// Map view is skipped on uiType 3 and when the detail list was reached from screen 3.
			if(uiType != 3 && (pushingFromList == false || Lightpilot.getPreviousScreenId() != 3)) {
				MenuCommand command = new MenuCommand("Kaart weergeven", (short) 3, "map_28x28");
				menu.addElement(command);
			}
			
			// Up to five numbers become commands 142 to 146 in list order, and handleCommand maps
			// the id back to that position; phoneSent stops the same numbers being added again
			// below.
			if(phoneNumbers != null) {
				phoneSent = true;
				FieldSplitter sp = new FieldSplitter(phoneNumbers, ';');
				int i = 0;
				while(sp.hasNext() && i < 5) {
					String number = sp.next();
					MenuCommand command = new MenuCommand(Util.format("%1 opbellen", number), (short) (142 + i), Colors.CALL);
					menu.addElement(command);
					++i;
				}
			}
			
			MenuCommand command = new MenuCommand("In de buurt", (short) 20, "findNearby_28x28");
			menu.addElement(command);
			
			// When opened from the list, the main screen is cast to ItemDetailScreen, so it must
			// be one; weather is then offered only if that screen shows no image.
			if(pushingFromList == false || !((ItemDetailScreen) Lightpilot.mainScreen).hasImage()) {
				command = new MenuCommand("Weerbericht", (short) 110, "weather_28x28");
				menu.addElement(command);
			}

			if(canStartNavigation()) {
				command = new MenuCommand("Hiervandaan starten", (short) 23, Colors.START_HERE);
				menu.addElement(command);
			}
		}
		
		// Destinations without coordinates still get their call commands here.
		if(phoneNumbers != null && !phoneSent) {
			FieldSplitter sp = new FieldSplitter(phoneNumbers, ';');
			int i = 0;
			while(sp.hasNext() && i < 5) {
				String number = sp.next();
				MenuCommand command = new MenuCommand(Util.format("%1 opbellen", number), (short)(142 + i), Colors.CALL);
				menu.addElement(command);
				++i;
			}
		}
		
		if(hasPosition) {
			if(!isSaved()) {
				MenuCommand command = new MenuCommand("Opslaan", (short) 8, "save_28x28");
				menu.addElement(command);
			}
			if(isSaved()) {
				MenuCommand command = new MenuCommand("Info aanpassen", (short) 94, "editInfo_28x28");
				menu.addElement(command);
			}
			// Only icon types 4, 5 and 6 can be removed, and not while the place is part of the
			// active route.
			if(iconType == 4 || iconType == 5 || iconType == 6) {
				if(routeDest == false) {
					MenuCommand command = new MenuCommand("Verwijderen", (short) 12, Colors.REMOVE);
					menu.addElement(command);
				}
			}

			MenuCommand command;
			command = new MenuCommand("Met anderen delen", (short) 148, Colors.SHARE);
			menu.addElement(command);
		}
		else if(pushingFromList && position != null) {
			MenuCommand command = new MenuCommand("Positie zoeken", (short) 18, "findPosition_28x28");
			menu.addElement(command);
		}
		
		if(webUrl != null) {
			MenuCommand command = new MenuCommand("Webpagina openen", (short) 25, Colors.WEB);
			menu.addElement(command);
		}

		return menu;
	}

	public void showDetails(int triggerScreenId, boolean allowLookup) {
		String title = getName();

		// From any screen other than 6, a destination without coordinates gets no menu and its
		// details open directly.
		if(coordinates == null && triggerScreenId != 6) {
			// Without coordinates there is no menu, show the details directly
			ItemDetailScreen.showSingleItem(this, false, 0);
		}
		else {
			Vector menu = buildMenu(triggerScreenId);
			MenuScreen menuScreen = new MenuScreen(this, title, Colors.MENU, menu, 0, false);

			if(coordinates != null && triggerScreenId != 6) {
				// Preselects the second entry, or the only one when the menu has a single item;
				// since the details command comes first here, this lands on the first action.
				int item1 = Math.min(1, menu.size() - 1);
				menuScreen.setSelectedIndex(item1);
			}
			
			// Starts a reverse lookup for the coordinates; the address arrives in onRequestResult,
			// which updates the menu title.
			if(allowLookup && position == null) {
				menuScreen.pendingRequest = RequestTask.lookupAddress(coordinates, this);
			}
			// Route modes bypass the built menu: 2 runs command 168 and 1 runs 169, both forwarded
			// by handleCommand's default case to the main screen.
			if(routeMode == 2) {
				handleCommand((short) 168);
			}
			else if(routeMode == 1) {
				handleCommand((short) 169);
			}
			else {
				Lightpilot.show(menuScreen);
			}
		}

		// Runs on every path, including the direct detail view.
		updateMapState();
	}
	
	public int getStateKind() {
		// Returns 2 in either route mode or without coordinates, otherwise 1.
		if(routeMode == 2 || routeMode == 1) {
			return 2;
		}
		else {
			return coordinates != null? 1 : 2;
		}
	}
	
	public void onRequestResult(RequestTask request, int type, Object result) {
		// Type 24 results are unpacked as an array: slot 0 holds an error text, and when slot 2 is
		// set an SMS is sent using slots 2, 1 and 3, with a message if sending fails.
		if(type == 24) {
			Object[] parts = (Object[]) result;
			String error = (String) parts[0];
			if(error != null) {
				Lightpilot.showMessage("Informatie", error, null);
			}
			else {
				Lightpilot.showPrevious();
			}
			if(parts[2] != null && !Util.sendSms((String) parts[2], (String) parts[1], ((Integer) parts[3]).intValue())) {
				Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentScreen);
			}
			return;
		}
		// Any other result type is taken as the looked-up Address.
		position = (Address) result;
		ListScreen list = Lightpilot.currentScreen;
		// The title is refreshed only while a MenuScreen is showing, with the address formatted
		// using the map scale of screen 3 as accuracy.
		if(list != null && list instanceof MenuScreen) {
			float accuracy = ((NavigationScreen) Lightpilot.getScreen(3)).getScale();
			list.title = position.format(accuracy);
			// A destination still named "Kaartpositie" takes the formatted address as its name.
			if("Kaartpositie".equals(getName())) {
				name = list.title;
			}
			Lightpilot.getMap().refresh(true, false);
		}
	}
	
	public void handleCommand(short command) {
		switch(command) {
			case 2: {
				// Drive starts a route of the configured type; 140 uses route type 7, the type
				// buildMenu labels as walking.
				RouteStartScreen.startRouteFromPoint(this, Settings.routeType);
				break;
			}
			case 140: {
				RouteStartScreen.startRouteFromPoint(this, 7);
				break;
			}
			case 150: {
				RoutePlanScreen.addStop(true, this);
				break;
			}
			case 3: {
				// view on map
				((NavigationScreen) Lightpilot.getScreen(3)).showDestination(this, true);
				break;
			}
			case 20: {
				NearbySearchScreen.startSearch(0, this, null, "In de buurt");
				break;
			}
			case 148: {
				// Sharing is a chain: confirming returns 133, which asks for a phone number under
				// command 44; onTextEntered then starts the send request.
				Lightpilot.show(new ConfirmPopup("Met anderen delen", "Wilt u deze locatie als een sms-bericht naar een vriend versturen?", "Ja", "Nee", this, (short) 133, (short) -1, (short) -1, null));
				break;
			}
			case 110: {
				// Opens the detail screen first when not already on screen 6, so that screen can
				// handle the weather command.
				if(Lightpilot.getCurrentScreenId() != 6) {
					ItemDetailScreen.showSingleItem(this, true, 1);
				}
				Lightpilot.getScreen(6).handleCommand((short) 110);
				break;
			}
			case 94: {
				EditDestinationScreen.show(this, "Info aanpassen", "editInfo_28x28", 0);
				break;
			}
			case 8: {
				EditDestinationScreen.show(this, "Opslaan", "save_28x28", 0);
				break;
			}
			case 12: {
				// Confirming returns command 38 to this object, which performs the removal.
				Lightpilot.show(new ConfirmPopup("Bestemming verwijderen", Util.format("Wilt u de bestemming %1 verwijderen?", this.getName()), "Ja", "Nee", this, (short) 38, (short) -1, (short) -1, null));
				break;
			}
			case 13: {
				ItemDetailScreen.showSingleItem(this, false, 0);
				break;
			}
			case 38: {
				try {
					((NavigationScreen) Lightpilot.getScreen(3)).removeDestination(this);
					Dispatcher d = Dispatcher.getInstance();
					// After removal from the map, type 5 is dropped from the search items and
					// every other type from the favourites; command 159 then goes to the main
					// screen.
					if(iconType == 5) {
						d.removeSearchItem(this);
					}
					else {
						d.removeFavorite(this);
					}
					Lightpilot.mainScreen.handleCommand((short) 159);
					Lightpilot.showMessage("Informatie", "De bestemming is verwijderd.", null).setTimeout(5000L);
				} catch (Exception le) {
					Lightpilot.showError("Remove", le);
				}
				break;
			}
			case 23: {
				// Relies on coordinates being present; buildMenu offers command 23 only when
				// canStartNavigation saw them.
				Lightpilot.positioning.setPosition(new GpsPosition(coordinates.lat, coordinates.lon, 0), 4);
				Lightpilot.showMessage("Hiervandaan starten", "Startpositie is verplaatst.", null).setTimeout(5000L);
				break;
			}
			case 25: {
				String url = webUrl;
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					url = new StringBuffer().append("http://").append(url).toString();
				}
				Util.openUrl(url);
				break;
			}
			case 142:
			case 143:
			case 144:
			case 145:
			case 146: {
				// Walks the split list to position command minus 142, so 144 calls the third
				// number; if fewer numbers exist, nothing is called.
				FieldSplitter sp = new FieldSplitter(phoneNumbers, ';');
				int x = 0;
				while(sp.hasNext()) {
					String number = sp.next();
					if(x == command - 142) {
						Util.call(number);
						break;
					}
					++x;
				}
				break;
			}
			case 133: {
				Lightpilot.showTextInput(this, (short) 44, "Telefoonnummer", ChoiceBox.PHONE_NUMBER, 80, "Verzenden", null, "");
				break;
			}
			default: {
				// Unhandled ids, including 168 and 169 from the route modes, go to the main
				// screen.
				Lightpilot.mainScreen.handleCommand(command);
				break;
			}
		}
	}
	
	public void onTextEntered(short command, String text) {
		if(command == 44) {
			// The destination is both the subject and the listener, so progress goes to onNotify
			// and the result goes to onRequestResult.
			Lightpilot.startRequest("Gegevens ophalen", RequestTask.sendLocation(this, this, text));
		}
	}
	
	public void onNotify(RequestTask request, int notify, int type, Object object) {
		// Only notification 24 is shown as progress; others are ignored.
		if(notify == 24) {
			Lightpilot.showProgress(type, object);
		}
	}
	
	public boolean canStartNavigation() {
		boolean hasPosition = coordinates != null;
		// Requires fix quality 1 or 2, coordinates, and no active route.
		byte quality = Lightpilot.positioning.currentPosition.fixQuality;
		boolean goodGps = quality == 2 || quality == 1;
		return goodGps && hasPosition && !Lightpilot.routing.hasRoute();
	}
	
	public void updateMapState() {
		if(position != null) {
			// Contact details on the address are added to the contact list, which is then
			// refreshed.
			if(position.contactInfo != null && position.contactInfo.length() > 0) {
				Contact.add(position.contactName, position.contactInfo);
				Lightpilot.refreshContacts();
			}
			// Unsaved places with coordinates go to the recent list of screen 2, except icon type
			// 6.
			if(coordinates != null && iconType != 6 && !isSaved()) {
				((Dispatcher) Lightpilot.getScreen(2)).addRecent(this);
			}
		}
	}
	
	public int getPriority() {
		return 0;
	}
}
