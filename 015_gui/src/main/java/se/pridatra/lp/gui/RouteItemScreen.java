package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;

/**
 *  Screen showing the details of one or more route items
 */
public class RouteItemScreen extends BaseScreen implements se.pridatra.lp.widget.ListListener {

	private Vector			items;				// the items to show
	private int				selectedIndex;		// the selected item index
	private int				screenMode;
	private se.pridatra.lp.widget.ListWidget			itemList;			// the item list
	private se.pridatra.lp.util.TextLayout		titleText;			// title text
	private int				titleY;				// y position of title
	private Image			mapImage;			// first loaded image
	private Image			extraImage;			// second loaded image
	private boolean         loadPending;        // whether item data still has to be requested
	private se.pridatra.lp.widget.DetailsWidget		details;
	private MenuItem[]      mainMenu = new MenuItem[15];
	private MenuItem[]      imageMenu;
	private se.pridatra.lp.util.TextLine				phoneText;			// the phone context line
	private se.pridatra.lp.util.TextLine				urlText;			// the URL context line
	private int				detailsHeight;		// height of details widget
	private se.pridatra.lp.util.GeoCoordinate	mapCoordinate;		// location of the loaded images

	/**
	 *  Constructor
	 */
	public RouteItemScreen(Display display) {
		super(display, 7, 7);
		// Each slot index is read by showIndex to set that entry's enabled flag, so entries must
		// keep these positions; slots 9 and 12 are never filled.
		mainMenu[0] = MenuItem.create("Route", (short) 2, 2);
		mainMenu[1] = MenuItem.create("Karte zeigen", (short) 3, 3);
		mainMenu[2] = MenuItem.create("In der Nähe...", (short) 20, 4);
		mainMenu[3] = MenuItem.create("Adresse", (short) 29, 6);
		mainMenu[4] = MenuItem.create("Anrufen", (short) 24, 6);
		mainMenu[5] = MenuItem.create("Die URL-Adresse öffnen", (short) 25, 6);
		mainMenu[6] = MenuItem.create("Start von hier", (short) 23, 5);
		mainMenu[7] = MenuItem.create("Bearbeiten", (short) 94, 6);
		mainMenu[8] = MenuItem.create("Speichern", (short) 8, 6);
		mainMenu[10] = MenuItem.create("Als SMS senden", (short) 44, 6);
		mainMenu[11] = MenuItem.create("Position finden", (short) 18, 6);

		mainMenu[13] = MenuItem.create("Wetterbericht", (short) 110, 6);
		mainMenu[14] = MenuItem.create("5 Tage Wettervorschau", (short) 110, 1);
		imageMenu = new MenuItem[1];
		imageMenu[0] = MenuItem.create("Karte zeigen", (short) 3, 1);

		details = new se.pridatra.lp.widget.DetailsWidget(this);
		addWidget(details);
		itemList = new se.pridatra.lp.widget.ListWidget(this);
		addWidget(itemList);
	}

	/**
	 *  Update the widget sizes
	 */
	public void updateLayout() {
		details.width = width;
		// Pins the item list to one row at the bottom with a 3-pixel margin, e.g. height 320 and
		// rowHeight 20 give y = 297.
		itemList.setBounds(3, height - 3 - Fonts.rowHeight, width - 6, Fonts.rowHeight);
	}

	/**
	 *  Show a single item
	 */
	public static void showPoint(se.pridatra.lp.util.Favourite f, boolean replace) {
		Vector v = new Vector();
		v.addElement(f);
		// The screen is shown before the street is stored in the config and the item is added to
		// recents.
		showPoints(v, replace);

		se.pridatra.lp.util.AddressInfo addr = f.address;
		if (addr != null) {
			if (addr.street != null && addr.street.length() > 0) {	// remember the street name
				se.pridatra.lp.Config.addStreet(addr.street);
				Lightpilot.saveConfig();
			}
			// Only items that have an address, a coordinate and a type other than 6, and are not
			// already favourites, go into the recent list.
			if (f.coordinate != null && f.type != 6 && !f.isFavourite()) { // add the item to the favourites screen
				((FavouritesScreen) Lightpilot.getScreen(2)).addRecent(f);
			}
		}
	}

	/**
	 *  Show an address
	 */
	public static void showEntry(se.pridatra.lp.util.Address a, boolean replace) {
		Vector v = new Vector();
		v.addElement(a);
		showPoints(v, replace);
	}

	/**
	 *  Show a new item list
	 *
	 *  @param	items	the list of items to show
	 */
	public static void showPoints(Vector items, boolean replace) {
		// Screen 7 is one shared instance, so every list replaces the previous one and clears the
		// images that belonged to it.
		RouteItemScreen me = (RouteItemScreen) Lightpilot.getScreen(7);
		me.items = items;
		// Lets the next showIndex send one details or address request for the new list.
		me.loadPending = true;
		// The list widget only takes keys when there is more than one item; labels read "1 / 3",
		// "2 / 3", and so on.
		me.itemList.active = items.size() > 1;
		me.mapImage = null;
		me.extraImage = null;
		me.mapCoordinate = null;
		Vector labels = new Vector();
		for (int i = 0; i < items.size(); i++)
			labels.addElement("" + (i + 1) + " / " + items.size());
		me.itemList.setItems(labels);
		me.itemList.setSelectedIndex(0);
		Lightpilot.showScreen(7, replace);
	}

	/**
	 *  replace point
	 */
	public static void replacePoint(se.pridatra.lp.util.Favourite point) {

		RouteItemScreen me = (RouteItemScreen) Lightpilot.getScreen(7);
		// Replaces the item at the current position, so the screen must already hold a list with
		// that index.
		me.items.setElementAt(point, me.selectedIndex);
		me.showIndex(me.selectedIndex, false);
	}
	/**
	 *  Handle command
	 *
	 *  @param	command	the command name
	 */
	public void handleCommand(short command) {
		if( command == 0 ) {	// back to last point
			Lightpilot.goBack();
			return;
		}
		else if( command == 39 ) {
			// When already on screen 7, force makes showIndex take its mode from the previous
			// screen rather than from itself.
			showIndex(itemList.getSelectedIndex(), Lightpilot.getCurrentScreenId() == 7);	// show index
			return;
		}

		// Every other command acts on the current item, so items must be non-empty.
		Object obj = items.elementAt(selectedIndex);
		if (obj instanceof se.pridatra.lp.util.Favourite) {
			se.pridatra.lp.util.Favourite f = (se.pridatra.lp.util.Favourite) obj;
			switch (command) {
				case 2:	// show route screen
					RouteSetupPage.openWithTarget(f);
					break;
				case 3:	// show on map screen
					((MapScreen) Lightpilot.getScreen(3)).showFavourite(f, true);
					break;
				case 8:  // add favourite
					FavoritesScreen.edit(f);
					break;
				case 18:	// show in address search
					AddressSearchScreen scr = (AddressSearchScreen) Lightpilot.getScreen(1);
					scr.applyAddress(f.address);
					Lightpilot.showScreen(1, false);	// address search screen
					break;
				case 20:	// search nearby
					SearchScreen.open(0, f, null, "In der Nähe...");
					break;
				case 22:	// open the menu
					handleKey(8, false);
					break;
				case 23:	// to set source
					// Menu entry 6 is only enabled when the item has a coordinate, so the
					// coordinate is non-null here.
					se.pridatra.lp.util.GpsFix gp = new se.pridatra.lp.util.GpsFix(f.coordinate.latitude, f.coordinate.longitude, 0);
					Lightpilot.gps.setFix(gp);
					showIndex(selectedIndex, true);	// to redraw
					Lightpilot.showMessage("Start von hier", "Anfangsposition ist verschoben worden.", null).setTimeout(5*1000);
					break;
				case 24:
					se.pridatra.lp.util.StringUtil.startCall(f.phone);
					break;
				case 25:
					String url = f.url;
					if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://"+url;
					se.pridatra.lp.util.StringUtil.openUrl(url);
					break;
				case 29:
					// we have a coordinate without an address so let the server figure out the address!
					Lightpilot.startRequest("Adresse laden", se.pridatra.lp.com.RemoteRequest.resolveAddress(f.coordinate, this));
					break;
				case 44:	// ask for the phone number to send the SMS to
					Lightpilot.showTextInput(this, (short) 44, "Telefonnummer", se.pridatra.lp.widget.ChoiceBox.PHONE_NUMBER, 80, "Senden", null, "");
					break;
				case 55:
					Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestLocationData(f.coordinate, this));
					break;
				case 94:
					FavoritesScreen.edit(f);
					break;
				case 102:	//if the meta info is not available it will go fetch and setup infos
					Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestFavouriteInfo(this, f, "mobileExtension"));
					break;
				case 110:	// weather
					// Example: width 240 and marginHeight 10 give an image size limit of 224.
					int pMaxSize = (width - Fonts.marginHeight - 6);
					boolean isMyLocationReq = (screenMode == 26 && "Aktuelle Position".equals(f.getName()));
					// Type 0 is asked for while no map image is loaded and 1 afterwards, matching
					// menu entries 13 and 14; result 31 stores the first image in mapImage and
					// later ones in extraImage.
					int type = mapImage == null ? 0 : 1;
					Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestWeather(f.coordinate, type, pMaxSize, se.pridatra.lp.Colors.palette[2], isMyLocationReq, this));
					break;
				default:
					break;
			}
		}
		else {
			se.pridatra.lp.util.Address a = (se.pridatra.lp.util.Address) obj;
			switch (command) {
				case 3:	// show on map screen
					((MapScreen) Lightpilot.getScreen(3)).showPosition(a.getPosition(), null);
					break;
				case 22:	// open the menu
					handleKey(8, false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 *  Handle result of asynchronous operation
	 *
	 * @param	type	type of result
	 * @param	data	the result data
	 */
	public void handleResult(int type, Object data) {
		if (type == 4) {
			Lightpilot.showMessage("Alt. Koordinate", (String) data, null);
		}
		else if (type == 3) {
			se.pridatra.lp.util.AddressInfo addr = (se.pridatra.lp.util.AddressInfo) data;
			// Assumes the current item is a Favourite, as only the Favourite branch of
			// handleCommand starts an address lookup.
			se.pridatra.lp.util.Favourite p = (se.pridatra.lp.util.Favourite) items.elementAt(selectedIndex);
			p.address = addr;
			if (p.isFavourite()) {	// if it's a favourite, refresh favourites screen
				((FavouritesScreen) Lightpilot.getScreen(2)).refresh();	// refresh
			}
			showIndex(selectedIndex, true);	// to redraw
			Lightpilot.hideBusy();
		}
		else if (type == 24) {
			// Array layout: [0] optional message, [1] and [2] the SMS strings, [3] an Integer; no
			// SMS is sent when [2] is null.
			Object[] response = (Object[]) data;
			String message = (String) response[0];
			if (message != null) {
				Lightpilot.showMessage("Information", message, null);
			}
			else {
				Lightpilot.hideBusy();
			}

			boolean success = false;
			if (response[2] != null) {
				success = se.pridatra.lp.util.StringUtil.sendSms((String)response[2], (String)response[1], ((Integer)response[3]).intValue());//send sms
				if (!success) Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.activeScreen);
			}
		}
		else if( type == 25 ) {
			Vector fc = (Vector)data;
			// An empty result leaves the current list and only closes the progress screen if it is
			// showing.
			if( fc.size() > 0 ) {
				FavouritesScreen favScreen = (FavouritesScreen) Lightpilot.getScreen(2);
				favScreen.addRecentItems((Vector)data);
				showPoints((Vector)data, false);
			}
			else if( Lightpilot.activeScreen instanceof ProgressScreen ) {
				Lightpilot.hideBusy();
			}
		}
		else if (type == 31) {	// more info
			Object[] dataArray = (Object[]) data;
			// Taken before showIndex recomputes detailsHeight, so the scroll below lands where the
			// old content ended, which is where the new image begins.
			int oldHeight = detailsHeight;
			if (dataArray[0] != null) {
				se.pridatra.lp.util.Favourite favourite = (se.pridatra.lp.util.Favourite) items.elementAt(selectedIndex);
				favourite.setName((String) dataArray[0]);
			}
			mapCoordinate = (se.pridatra.lp.util.GeoCoordinate) dataArray[1];
			if (mapImage == null) {
				mapImage = (Image) dataArray[2];
			}
			else {
				extraImage = (Image) dataArray[2];
			}
			showIndex(selectedIndex, true);
			details.scrollTo(oldHeight);
			Lightpilot.hideBusy();
		}
		else {
			showIndex(selectedIndex, true);
			// Set after the redraw so the next showIndex may send its request again.
			loadPending = true;
			Lightpilot.hideBusy();
			requestRepaint(false);
		}
	}


	/**
	 *  Handle event from another thread
	 *
	 *  @param	event		the event type
	 *  @param	eventSubType the event sub type
	 *	@param	data		the additional data
	 */
	public void handleEvent(int event, int eventSubType, Object data) {
		// In mode 26 without a map image, event 31 leaves this screen; the event is still passed
		// on.
		if( event == 31 && screenMode == 26 && mapImage == null )
			Lightpilot.goBack();
		super.handleEvent(event, eventSubType, data);
	}

	/**
	 *  Update name of address item
	 *
	 *  @param	addressId	the address ID
	 *  @param	name		the new name
	 *	@param	address		the new address name
	 *	@param	show		whether to redraw the selected item
	 */
	public void updateName(int addressId, String name, String address, boolean show) {
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof se.pridatra.lp.util.Address) {
				se.pridatra.lp.util.Address a = (se.pridatra.lp.util.Address) obj;
				// Only the first Address with a matching id is updated.
				if (a.id == addressId) {
					a.name = name;
					a.addressText = address;
					break;
				}
			}
		}
		if (show) {
			showIndex(selectedIndex, true);
			Lightpilot.hideBusy();
		}
	}

	/**
	 *  Paint the screen contents
	 *
	 *  @param	g	the graphics object
	 */
	public void paint(Graphics g) {
		if (!visible) return;
		paintTitle(g, details.top - 1);
		Object obj = items.elementAt(selectedIndex);
		if (obj instanceof se.pridatra.lp.util.Favourite) {
			((se.pridatra.lp.util.Favourite)obj).drawIcon(g, 3, 29, 0);
		}
		else {
			((se.pridatra.lp.util.Address)obj).drawIcon(g, 3, 29, 0);
		}
		g.setColor(se.pridatra.lp.Colors.palette[3]);
		titleText.paint(g, 22, titleY);
		super.paint(g);
	}

	private void showIndex(int index, boolean force) {
		Object obj = items.elementAt(index);
		// Forced calls come from screen 7 itself, so the previous screen id is the one that opened
		// it; mode 26 disables most menu entries.
		screenMode = force ? Lightpilot.getPreviousScreenId() : Lightpilot.getCurrentScreenId();
		boolean isNotInMenu = (screenMode != 26);
		String menuTitle = null;
		selectedIndex = index;

		se.pridatra.lp.util.TextLayout textLayout;
		if (obj instanceof se.pridatra.lp.util.Favourite) {
		    // wait until a GPS fix is available
		    while (null == Lightpilot.gps || null == Lightpilot.gps.fix) {
		        // Blocks until a GPS object with a fix exists, because fix.quality is read below.
		        try { Thread.sleep(500); } catch (InterruptedException ie) {}
		    }
			se.pridatra.lp.util.Favourite favourite = (se.pridatra.lp.util.Favourite) obj;
			se.pridatra.lp.poi.Poi poi = favourite instanceof se.pridatra.lp.poi.Poi ? (se.pridatra.lp.poi.Poi) favourite : null;
			se.pridatra.lp.localsearch.LocalSearchEntry localSearchEntry = (favourite instanceof se.pridatra.lp.localsearch.LocalSearchEntry) ? (se.pridatra.lp.localsearch.LocalSearchEntry) favourite : null;
			menuTitle = favourite.getName();
			se.pridatra.lp.util.AddressInfo addr = favourite.address;
			se.pridatra.lp.util.GeoCoordinate coord = favourite.coordinate;
			byte fixType = Lightpilot.gps.fix.quality;
			boolean gotPosition = coord != null;
			boolean isRoadSign = (localSearchEntry != null && localSearchEntry.kind == 2);
			boolean isPhoto = (localSearchEntry != null && localSearchEntry.kind == 3);

			menuItems = new MenuItem[1];
			menuItems[0] = MenuItem.create("Menü", (short) 22, 1);

			//flush the images if they belong to another location
			if( mapCoordinate == null || coord == null || mapCoordinate.distanceTo(coord) > 3000 ) {
				mapImage = null;
				extraImage = null;
			}
			// set up menu flags
			mainMenu[0].enabled = gotPosition && isNotInMenu;
			mainMenu[1].enabled = (screenMode != 3) && gotPosition && isNotInMenu;
			mainMenu[2].enabled = gotPosition && isNotInMenu;
			mainMenu[3].enabled = (addr == null) && gotPosition && isNotInMenu;
			mainMenu[4].enabled = (favourite.phone != null) && isNotInMenu;
			mainMenu[5].enabled = (favourite.url != null) && isNotInMenu;
			// Start here requires fix quality 1 or 2, a coordinate and no active navigation.
			mainMenu[6].enabled = ((fixType == 2) || (fixType == 1)) && gotPosition && isNotInMenu && !Lightpilot.navigation.isActive();
			mainMenu[7].enabled = gotPosition && isNotInMenu && favourite.isFavourite();
			mainMenu[8].enabled = gotPosition && isNotInMenu && !favourite.isFavourite();
			mainMenu[10].enabled = gotPosition && isNotInMenu;
			mainMenu[11].enabled = addr != null && isNotInMenu && !gotPosition;
			if( mainMenu[13] != null ) {
				mainMenu[13].enabled = gotPosition && mapImage == null;
				mainMenu[14].enabled = gotPosition && extraImage == null && mapImage != null;
			}

			// Layout is only refreshed while this screen is the current one.
			if (Lightpilot.getCurrentScreenId() == 7)
				currentScreen.updateLayout();

			// drop the image when it has expired
			if (favourite.image != null && favourite.imageExpires > 0 && (System.currentTimeMillis() / 1000) > favourite.imageExpires) {
				favourite.image = null;
			}

			if (favourite.sender != null || favourite.message != null) {
				StringBuffer sb = new StringBuffer();
				if (favourite.sender != null) {
					sb.append(se.pridatra.lp.util.StringUtil.format("Ziel von %1 erhalten", favourite.sender));
					if (favourite.message != null) sb.append(":\n\n");
					// Sender and message are cleared once shown, so returning to the item does not
					// show them again.
					favourite.sender = null;
				}
				if (favourite.message != null) {
					sb.append(favourite.message);
					favourite.message = null;
				}
				Lightpilot.showMessage("Information", sb.toString(), null);
			}

			if (((favourite.moreInfoId != 0) &&
			     (favourite.image == null)
			    ) ||
			    (poi != null &&
			     poi.detailsId != 0) ||
			    (favourite instanceof se.pridatra.lp.util.ImageFavourite &&
			     favourite.detailsId != 0)
			   ) {
				// loadPending allows one details request per list shown via showPoints.
				if( loadPending ) {
					loadPending = false;
					// Example: width 240 gives 60 for an ImageFavourite and 231 otherwise.
					int imageWidth = favourite instanceof se.pridatra.lp.util.ImageFavourite ? (width / 4) : (width - 9);
					Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestDetails(favourite, imageWidth, this));
				}
			}

			// set up text layout
			textLayout = new se.pridatra.lp.util.TextLayout(Fonts.titleFont, width - 6 - Fonts.marginHeight - 16 - 3);

			if (poi != null) {
				se.pridatra.lp.poi.PoiCategory cat = poi.getCategory();
				if (cat != null) {
					textLayout.addText("(" + cat.getName() + ")", Fonts.bodyFont);
				}
			}
			if (localSearchEntry != null && localSearchEntry.getSubtitle() != null) {
				textLayout.addText(localSearchEntry.getSubtitle(), Fonts.bodyFont);
			}

			if (favourite instanceof se.pridatra.lp.util.ImageFavourite && favourite.image != null) {
				textLayout.addImage(favourite.image);
				textLayout.addSpace(favourite.image.getHeight() + 3);
				textLayout.addSpace(6);
			}
			if (addr != null) {
				textLayout.setIcon(3);
				se.pridatra.lp.util.ColorUtil cfg = se.pridatra.lp.util.ColorUtil.get(addr.country);
				String title = addr.getTitle();
				if (title.length() > 0) {
					textLayout.addLine(title);
				}
				String city = addr.city;
				// City is left out when it is empty, equals the street or is "-".
				if (!city.equals("") && !city.equals(addr.street)
						&& !city.equals("-")) {
					textLayout.addText("(" + city + ")", Fonts.bodyFont);
				}

				String streetNo = addr.houseNumber;
				String streetName = addr.street;
				String streetLine;
				if (cfg != null && cfg.numberAfterStreet) { // street number after
					streetLine = streetName + " " + streetNo;
				}
				else {
					streetLine = streetNo + " " + streetName;
				}
				// Removes the joining space when one part is empty, e.g. " Main" becomes "Main".
				streetLine = streetLine.trim();
				if (streetLine.length() > 0) textLayout.addLine(streetLine);

				if (cfg == null || !cfg.hidePostalLine) {
					String zipCity = addr.postalCity;
					if (zipCity.length() > 0 && !zipCity.equals(streetName)) {
						textLayout.addText(zipCity, Fonts.bodyFont);
					}
				}
				if (cfg != null) {
					textLayout.addSmallLine(cfg.countryLine);
				}
			}
			else if (coord != null && isNotInMenu && !isRoadSign && !isPhoto) {
				textLayout.setIcon(6);
				textLayout.addSmallLine(coord.formatLatitude());
				textLayout.addSmallLine(coord.formatLongitude());
			}
			if (favourite.coordinate != null && isNotInMenu && !isRoadSign) {
				textLayout.addSpace(6);
				textLayout.setIcon(10);
				textLayout.addDistance(favourite.coordinate);
				textLayout.addText("(Luftlinie)", Fonts.bodyFont);
				if (poi != null) {
					if (poi.isNearRoute()) {
						textLayout.addSpace(3);
						textLayout.addLine(se.pridatra.lp.util.StringUtil.format("%1 von der Route", se.pridatra.lp.util.StringUtil.formatDistance(poi.routeDistance, false)));
					}
				}
			}
			if (favourite.phone != null) {
				textLayout.addSpace(6);
				textLayout.setIcon(1);
				textLayout.addLine(favourite.phone);
			}
			else phoneText = null;
			if (favourite.url != null) {
				textLayout.addSpace(6);
				textLayout.setIcon(0);
				textLayout.addLine(favourite.url);
			}
			else urlText = null;
			if (!(favourite instanceof se.pridatra.lp.util.ImageFavourite) && favourite.image != null) {
				textLayout.addSpace(6);
				textLayout.addImage(favourite.image);
				textLayout.addSpace(favourite.image.getHeight() + 3);
			}

			boolean hasDescription = favourite.hasDescription();
			if (hasDescription) {
				textLayout.addSpace(6);
				textLayout.setIcon(0);
				textLayout.addText(favourite.description, Fonts.bodyFont);
			}

			if (mapImage != null) {
				textLayout.addSpace(6);
				textLayout.addImage(mapImage);
				textLayout.addSpace(mapImage.getHeight() + 3);
			}
			if (extraImage != null) {
				textLayout.addSpace(3);
				textLayout.addImage(extraImage);
				textLayout.addSpace(extraImage.getHeight() + 3);
			}
			// Measured after the images and before the fallback description and no-position text,
			// which the scroll in handleResult relies on.
			detailsHeight = textLayout.getHeight();

			// Shows description text even when hasDescription is false, below the measured height.
			if (!hasDescription && favourite.description != null) {
				textLayout.addSpace(6);
				textLayout.setIcon(0);
				textLayout.addText(favourite.description, Fonts.bodyFont);
			}

			if( coord == null ) {	// if no coordinate, show default string instead
				textLayout.addSpace(6);
				textLayout.setIcon(6);
				textLayout.addText("Kein Position Information.", Fonts.bodyFont);
			}
		}
		else {  // it is a se.pridatra.lp.util.Address (i.e. not a se.pridatra.lp.util.Favourite)
			se.pridatra.lp.util.Address a = (se.pridatra.lp.util.Address) obj;
			menuTitle = a.getTitle();
			menuItems = imageMenu;
			// The single map entry needs positions and is hidden when the item was opened from the
			// map screen 3.
			menuItems[0].enabled = (screenMode != 3) && a.positions != null;
			currentScreen.updateLayout();
			textLayout = new se.pridatra.lp.util.TextLayout(Fonts.bodyFont, width - 6 - Fonts.marginHeight - 16 - 3);
			// A null name means this address has not been loaded yet; one request then loads the
			// whole list.
			if( a.name != null ) {
				textLayout.setIcon(3);
				textLayout.addLine(a.addressText);
				if( a.routeDistance >= 0 ) {
					textLayout.addSpace(3);
					textLayout.setIcon(10);
					textLayout.addRouteDistance(a);
				}
				else {
					textLayout.addSpace(3);
					textLayout.setIcon(10);
					// Assumes positions has at least one entry when no route distance is known.
					textLayout.addDistance(a.positions[0]);
					textLayout.addText("(Luftlinie)", Fonts.bodyFont);
				}

				String note = a.name;
				if (note != null && note.length() > 0) {
					textLayout.addSpace(6);
					textLayout.setIcon(0);
					textLayout.addLine(note);
				}
				String updatedAt = a.getUpdated();
				if (updatedAt != null) {
					textLayout.addSpace(3);
					textLayout.addLine(updatedAt);
				}
			}
			else  if (loadPending) {
				loadPending = false;
				Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestAddresses(items, this));
			}
		}
		// set text layout
		details.setText(textLayout, true);

		// create title layout
		titleText = new se.pridatra.lp.util.TextLayout(menuTitle == null ? "UNKNOWN" : menuTitle, Fonts.titleFont, width - 9 - 16);
		int titleHeight = titleText.getHeight();
		// Example: titleHeight 15 gives top 26 + 22 = 48 and titleY (48 + 26 - 15) / 2 = 29.
		details.top = 26 + Math.max(22,  titleHeight + 4);
		titleY = (details.top + 26 - titleHeight) / 2;

		if( urlText != null ) urlText.setPosition(3, details.top);
		if( phoneText != null ) phoneText.setPosition(3, details.top);

		// With several items the list row plus 4 pixels is subtracted, e.g. 320 - 48 - 24 = 248
		// for rowHeight 20.
		details.y = this.height - details.top - (items.size() > 1 ? Fonts.rowHeight + 3 + 1 : 0);
	}

	/**
	 *  Handle key press event
	 *
	 *  @param	key			the key code
	 *	@param	longPress	whether this is a long press
	 *  @return whether key is handled
	 */
	public boolean handleKey(int key, boolean longPress) {
		switch (key) {
			case 1:
			case 6:		// scroll the details
				details.handleKey(key, longPress);
				break;
			case 2:
			case 5:		// handle key movement in item list
				if (itemList.active) {
					itemList.handleKey(key, longPress);
					// Redraws only when the key actually moved the selection.
					if (itemList.getSelectedIndex() != selectedIndex) {
						showIndex(itemList.getSelectedIndex(), true);	// to redraw
						requestRepaint(false);
					}
				}
				break;
			case 8:		// open the item menu
				Object o = items.elementAt(selectedIndex);
				// The item menu opens only for Favourite items; addresses have just the map entry.
				if (o instanceof se.pridatra.lp.util.Favourite) {
					se.pridatra.lp.util.Favourite f = (se.pridatra.lp.util.Favourite) o;
					Lightpilot.showPopup(new MenuPopup(f.getName(), mainMenu));
				}
				break;
			default:
				super.handleKey(key, longPress);
				// Keys passed to the base screen are still reported as unhandled.
				return false;
		}
		return true;
	}

	public void saveDestination(short command, String name) {
		FavouritesScreen favourites = (FavouritesScreen) Lightpilot.getScreen(2);
		Object obj = items.elementAt(selectedIndex);
		se.pridatra.lp.util.Favourite favourite = (se.pridatra.lp.util.Favourite) obj;
		// Command 44 comes from the phone number prompt, so name holds the number here rather than
		// a favourite name.
		if (command == 44 ) {
			Lightpilot.startRequest("Daten laden", se.pridatra.lp.com.RemoteRequest.requestFavouriteInfo(this, favourite, name));//send as sms
		}
		else {
			Lightpilot.showMessage("Information", "Das Fahrtziel wurde in der Favoritenliste gespeichert.", null).setTimeout(5*1000);
			favourite.setName(name);
			// Items not yet of type 4 are replaced in the list by a type 4 copy, so the screen
			// shows the saved entry.
			if (favourite.type != 4) {
				favourite = new se.pridatra.lp.util.Favourite(favourite, (byte) 4);
				items.setElementAt(favourite, selectedIndex);
			}
			favourites.addDestination(favourite);
			showIndex(selectedIndex, true);	// to redraw
			requestRepaint(false);	// to redraw
			if( Lightpilot.getPreviousScreenId() == 3 )
				((MapScreen) Lightpilot.getScreen(3)).showFavourite(favourite, false);
		}

	}
}
