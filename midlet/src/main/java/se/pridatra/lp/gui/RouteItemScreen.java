/*
 * Shows the details of a list of route items or traffic messages one at a time on the shared view
 * 7, with a paged selector along the bottom when there is more than one. The static showPoints
 * fills that single instance, clears images and arms loadPending, then navigates to it. showIndex
 * is the core. For the selected item it sets the menu enable flags, builds the text and image
 * layout for the details scrollbar, and may start one server request while loadPending is set.
 * onCode turns menu commands into actions on other views or into server requests. Their results
 * come back through onData, and text input comes back through onCommand; both redraw through
 * showIndex.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;

/**
 *  Screen showing the details of one or more route items
 */
public class RouteItemScreen extends Page implements se.pridatra.lp.widget.ActionHandler, TrafficScreen {

	private Vector			items;				// the items to show
	/**
	 * Index into items of the entry on screen; handleKey keeps it in step with the selector.
	 */
	private int				selectedIndex;		// the selected item index
	/**
	 * View type recorded by showIndex. When it equals 26, most route actions are disabled and
	 * weather requests for "Aktuelle Position" are flagged as own-location requests.
	 */
	private int				screenMode;
	private se.pridatra.lp.widget.PagedSelector			itemList;			// the item list
	private se.pridatra.lp.util.TextBlock		titleText;			// title text
	private int				titleY;				// y position of title
	/**
	 * The first weather image received goes into mapImage and the second into extraImage. The two
	 * together decide which of the two weather menu entries is enabled.
	 */
	private Image			mapImage;			// first loaded image
	private Image			extraImage;			// second loaded image
	/**
	 * Set by showPoints and by the generic onData branch. showIndex clears it when it starts a
	 * details request, so redraws do not repeat that request.
	 */
	private boolean         loadPending;        // whether item data still has to be requested
	private se.pridatra.lp.widget.Scrollbar		details;
	private ActionCommand[]      mainMenu = new ActionCommand[15];
	private ActionCommand[]      imageMenu;
	private se.pridatra.lp.util.Rect				phoneText;			// the phone context line
	private se.pridatra.lp.util.Rect				urlText;			// the URL context line
	/**
	 * Height of the details text measured just after the images. The type 31 branch of onData
	 * scrolls to this old height so a newly added image comes into view.
	 */
	private int				detailsHeight;		// height of details widget
	/**
	 * Images are dropped in showIndex when the shown item is more than 3000 distanceTo units away
	 * from this point, or when either point is missing.
	 */
	private se.pridatra.lp.util.GeoPoint	mapCoordinate;		// location of the loaded images

	/**
	 *  Constructor
	 */
	public RouteItemScreen(MainCanvas display) {
		super(display, 7, 7);
		// Each entry holds a label, the command id that onCode switches on, and a further number.
		// Array positions matter because showIndex sets the enabled flags by index.
		mainMenu[0] = ActionCommand.create("Route", (short) 2, 2);
		mainMenu[1] = ActionCommand.create("Karte zeigen", (short) 3, 3);
		mainMenu[2] = ActionCommand.create("In der Nähe...", (short) 20, 4);
		mainMenu[3] = ActionCommand.create("Adresse", (short) 29, 6);
		mainMenu[4] = ActionCommand.create("Anrufen", (short) 24, 6);
		mainMenu[5] = ActionCommand.create("Die URL-Adresse öffnen", (short) 25, 6);
		mainMenu[6] = ActionCommand.create("Start von hier", (short) 23, 5);
		mainMenu[7] = ActionCommand.create("Bearbeiten", (short) 94, 6);
		mainMenu[8] = ActionCommand.create("Speichern", (short) 8, 6);
		mainMenu[10] = ActionCommand.create("Als SMS senden", (short) 44, 6);
		mainMenu[11] = ActionCommand.create("Position finden", (short) 18, 6);

		mainMenu[13] = ActionCommand.create("Wetterbericht", (short) 110, 6);
		// Both weather entries send command 110. showIndex enables entry 13 only while no map
		// image is loaded, and entry 14 only once one is loaded and no extra image is. onCode then
		// requests type 0 or type 1 accordingly.
		mainMenu[14] = ActionCommand.create("5 Tage Wettervorschau", (short) 110, 1);
		imageMenu = new ActionCommand[1];
		imageMenu[0] = ActionCommand.create("Karte zeigen", (short) 3, 1);

		details = new se.pridatra.lp.widget.Scrollbar(this);
		addItem(details);
		itemList = new se.pridatra.lp.widget.PagedSelector(this);
		addItem(itemList);
	}

	/**
	 *  Update the widget sizes
	 */
	public void layout() {
		details.width = width;
		// The selector is pinned to the bottom with a margin of 3. For example, with height 320
		// and lineHeight 20 it sits at y 297. showIndex shrinks the details area by lineHeight + 4
		// to leave room for it.
		itemList.setBounds(3, height - 3 - ListScreen.lineHeight, width - 6, ListScreen.lineHeight);
	}

	/**
	 *  Show a single item
	 */
	public static void showPoint(se.pridatra.lp.util.RouteItem f, boolean closeDialog) {
		// The item is shown first; the postal code history and the favourites cache are updated
		// afterwards. Caching needs a location, an iconType other than 6 and no count.
		Vector v = new Vector();
		v.addElement(f);
		showPoints(v, closeDialog);

		se.pridatra.lp.util.Address addr = f.detail;
		if (addr != null) {
			if (addr.postalCode != null && addr.postalCode.length() > 0) {	// remember the postal code
				se.pridatra.lp.Settings.addToHistory(addr.postalCode);
				Lightpilot.saveSettings();
			}
			if (f.location != null && f.iconType != 6 && !f.hasCount()) { // add the item to the favourites screen
				((FavouritesScreen) Lightpilot.getView(2)).addToCache(f);
			}
		}
	}

	/**
	 *  Show a traffic message
	 */
	public static void showEntry(se.pridatra.lp.util.TrafficMessage msg, boolean closeDialog) {
		Vector v = new Vector();
		v.addElement(msg);
		showPoints(v, closeDialog);
	}

	/**
	 *  Show a new item list
	 *
	 *  @param	items	the list of items to show
	 */
	public static void showPoints(Vector items, boolean closeDialog) {
		// Works on the registered view instance rather than a new screen. The old images and
		// coordinate are cleared so they are not shown for the new list.
		RouteItemScreen me = (RouteItemScreen) Lightpilot.getView(7);
		me.items = items;
		me.loadPending = true;
		// Paging is only active for lists longer than one entry.
		if (items.size() > 1) me.itemList.activate();
		else me.itemList.deactivate();
		me.mapImage = null;
		me.extraImage = null;
		me.mapCoordinate = null;
		Vector labels = new Vector();
		for (int i = 0; i < items.size(); i++)
			labels.addElement("" + (i + 1) + " / " + items.size());
		me.itemList.setItems(labels);
		me.itemList.setSelectedIndex(0);
		Lightpilot.navigateTo(7, closeDialog);
	}

	/**
	 *  replace point
	 */
	public static void replacePoint(se.pridatra.lp.util.RouteItem point) {

		RouteItemScreen me = (RouteItemScreen) Lightpilot.getView(7);
		// Replaces the entry in place and redraws without force, so screenMode comes from the
		// current view type.
		me.items.setElementAt(point, me.selectedIndex);
		me.showIndex(me.selectedIndex, false);
	}
	/**
	 *  Handle command
	 *
	 *  @param	command	the command name
	 */
	public void onCode(short command) {
		if( command == 0 ) {	// back to last point
			Lightpilot.popHistory();
			return;
		}
		else if( command == 39 ) {
			// The redraw is forced only when this screen is the current view.
			showIndex(itemList.getSelectedIndex(), Lightpilot.getViewType() == 7);	// show index
			return;
		}

		// Every other command acts on the selected entry. Anything that is not a RouteItem is
		// handled as a TrafficMessage.
		Object obj = items.elementAt(selectedIndex);
		if (obj instanceof se.pridatra.lp.util.RouteItem) {
			se.pridatra.lp.util.RouteItem f = (se.pridatra.lp.util.RouteItem) obj;
			switch (command) {
				case 2:	// show route screen
					RouteNavigateScreen.openFor(f);
					break;
				case 3:	// show on map screen
					((MapScreen) Lightpilot.getView(3)).selectItem(f, true);
					break;
				case 8:  // add favourite
					FavoriteEditScreen.open(f);
					break;
				case 18:	// show in address search
					AddressSearchForm scr = (AddressSearchForm) Lightpilot.getView(1);
					scr.applyAddress(f.detail);
					Lightpilot.navigateTo(1, false);	// address search screen
					break;
				case 20:	// search nearby
					PoiSearchScreen.openSearch(0, f, null, "In der Nähe...");
					break;
				case 22:	// open the menu
					handleKey(Canvas.FIRE, false);
					break;
				case 23:	// to set source
					se.pridatra.lp.util.CompassBar gp = new se.pridatra.lp.util.CompassBar(f.location.latitude, f.location.longitude, 0);
					// Moves the locator position onto the item. The redraw then recomputes the
					// menu flags that depend on the fix state.
					Lightpilot.locator.setPosition(gp);
					showIndex(selectedIndex, true);	// to redraw
					Lightpilot.showMessage("Start von hier", "Anfangsposition ist verschoben worden.", null).scheduleAt(5*1000);
					break;
				case 24:
					se.pridatra.lp.util.NavigationUtils.dialNumber(f.comment);
					break;
				case 25:
					String url = f.url;
					if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://"+url;
					se.pridatra.lp.util.NavigationUtils.openUrl(url);
					break;
				case 29:
					// we have a coordinate without an address so let the server figure out the address!
					Lightpilot.showRequest("Adresse laden", se.pridatra.lp.com.ServerRequest.createPosRequest(f.location, this));
					break;
				case 44:	// ask for the phone number to send the SMS to
					// Id 44 is the value onCommand checks to treat the entered text as an SMS
					// recipient.
					Lightpilot.showTextInput(this, (short) 44, "Telefonnummer", se.pridatra.lp.widget.SelectBox.PHONE_NUMBER, 80, "Senden", null, "");
					break;
				case 55:
					Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createAltPosRequest(f.location, this));
					break;
				case 94:
					FavoriteEditScreen.open(f);
					break;
				case 102:	//if the meta info is not available it will go fetch and setup infos
					Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createTransferSendRequest(this, f, "mobileExtension"));
					break;
				case 110:	// weather
					int pMaxSize = (width - ListScreen.stripeWidth - 6);
					boolean isMyLocationReq = (screenMode == 26 && "Aktuelle Position".equals(f.getName()));
					// Requests type 0 for the first weather image and type 1 once a map image
					// exists. The pixel size is the screen width minus the stripe and a margin of
					// 6.
					int type = mapImage == null ? 0 : 1;
					Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createWeatherRequest(f.location, type, pMaxSize, se.pridatra.lp.Skin.palette[2], isMyLocationReq, this));
					break;
				default:
					break;
			}
		}
		else {
			se.pridatra.lp.util.TrafficMessage a = (se.pridatra.lp.util.TrafficMessage) obj;
			switch (command) {
				case 3:	// show on map screen
					((MapScreen) Lightpilot.getView(3)).showSelection(a.getCoverage(), null);
					break;
				case 22:	// open the menu
					handleKey(Canvas.FIRE, false);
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
	public void onData(int type, Object data) {
		// Dispatches on the result type. Each branch casts data to the shape that result carries.
		if (type == 4) {
			Lightpilot.showMessage("Alt. Koordinate", (String) data, null);
		}
		else if (type == 3) {
			se.pridatra.lp.util.Address addr = (se.pridatra.lp.util.Address) data;
			// Assumes the current item is a Favourite, as only the Favourite branch of
			// onCode starts an address lookup.
			se.pridatra.lp.util.RouteItem p = (se.pridatra.lp.util.RouteItem) items.elementAt(selectedIndex);
			// Attaches the looked-up address to the selected item, then redraws. Because the
			// address is now set, the address entry in the menu becomes disabled.
			p.detail = addr;
			if (p.hasCount()) {	// if it's a favourite, refresh favourites screen
				((FavouritesScreen) Lightpilot.getView(2)).onShow();	// refresh
			}
			showIndex(selectedIndex, true);	// to redraw
			Lightpilot.clearDialog();
		}
		else if (type == 24) {
			Object[] response = (Object[]) data;
			String message = (String) response[0];
			if (message != null) {
				Lightpilot.showMessage("Information", message, null);
			}
			else {
				Lightpilot.clearDialog();
			}

			boolean success = false;
			// The SMS is only attempted when the response carries a recipient in slot 2. Slot 1 is
			// the text and slot 3 an Integer.
			if (response[2] != null) {
				success = se.pridatra.lp.util.NavigationUtils.sendSms((String)response[2], (String)response[1], ((Integer)response[3]).intValue());//send sms
				if (!success) Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog);
			}
		}
		else if( type == 25 ) {
			Vector fc = (Vector)data;
			// A non-empty list is stored as favourites and replaces the shown list. An empty one
			// only closes a pending connecting dialog.
			if( fc.size() > 0 ) {
				FavouritesScreen favScreen = (FavouritesScreen) Lightpilot.getView(2);
				favScreen.addDestinations((Vector)data);
				showPoints((Vector)data, false);
			}
			else if( Lightpilot.currentDialog instanceof ConnectingScreen ) {
				Lightpilot.clearDialog();
			}
		}
		else if (type == 31) {	// more info
			Object[] dataArray = (Object[]) data;
			// The height before the redraw is where the new image will start. Scrolling to it
			// brings that image into view.
			int oldHeight = detailsHeight;
			if (dataArray[0] != null) {
				se.pridatra.lp.util.RouteItem favourite = (se.pridatra.lp.util.RouteItem) items.elementAt(selectedIndex);
				favourite.setName((String) dataArray[0]);
			}
			mapCoordinate = (se.pridatra.lp.util.GeoPoint) dataArray[1];
			if (mapImage == null) {
				mapImage = (Image) dataArray[2];
			}
			else {
				extraImage = (Image) dataArray[2];
			}
			showIndex(selectedIndex, true);
			details.setOffset(oldHeight);
			Lightpilot.clearDialog();
		}
		else {
			showIndex(selectedIndex, true);
			// loadPending is re-armed after the redraw, so this redraw does not fire a request but
			// the next showIndex can.
			loadPending = true;
			Lightpilot.clearDialog();
			updateDisplay(false);
		}
	}


	/**
	 *  Handle event from another thread
	 *
	 *  @param	event		the event type
	 *  @param	eventSubType the event sub type
	 *	@param	data		the additional data
	 */
	public void onEvent(int event, int eventSubType, Object data) {
		// On event 31, while in mode 26 and with no map image yet, the screen is left before the
		// event is passed to Page.
		if( event == 31 && screenMode == 26 && mapImage == null )
			Lightpilot.popHistory();
		super.onEvent(event, eventSubType, data);
	}

	/**
	 *  Update name of address item
	 *
	 *  @param	addressId	the address ID
	 *  @param	name		the new name
	 *	@param	address		the new address name
	 *	@param	show		whether to redraw the selected item
	 */
	public void addTrafficDetails(int addressId, String name, String address, boolean show) {
		// Only the first traffic message with a matching id is updated; route items are skipped.
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof se.pridatra.lp.util.TrafficMessage) {
				se.pridatra.lp.util.TrafficMessage a = (se.pridatra.lp.util.TrafficMessage) obj;
				if (a.messageId == addressId) {
					a.title = name;
					a.detail = address;
					break;
				}
			}
		}
		if (show) {
			showIndex(selectedIndex, true);
			Lightpilot.clearDialog();
		}
	}

	/**
	 *  Paint the screen contents
	 *
	 *  @param	g	the graphics object
	 */
	public void paint(Graphics g) {
		// Painting order is header, item icon, title, and then Page.paint for the widgets. The
		// header bar ends just above the details area.
		if (!visible) return;
		drawHeaderBar(g, details.posY - 1);
		Object obj = items.elementAt(selectedIndex);
		if (obj instanceof se.pridatra.lp.util.RouteItem) {
			((se.pridatra.lp.util.RouteItem)obj).paint(g, 3, 29, 0);
		}
		else {
			((se.pridatra.lp.util.TrafficMessage)obj).paint(g, 3, 29, 0);
		}
		g.setColor(se.pridatra.lp.Skin.palette[3]);
		titleText.paintItems(g, 22, titleY);
		super.paint(g);
	}

	private void showIndex(int index, boolean force) {
		Object obj = items.elementAt(index);
		// A forced redraw takes the mode from Lightpilot.peekHistory(); otherwise the current view
		// type is used.
		screenMode = force ? Lightpilot.peekHistory() : Lightpilot.getViewType();
		boolean isNotInMenu = (screenMode != 26);
		String menuTitle = null;
		selectedIndex = index;

		se.pridatra.lp.util.TextBlock textLayout;
		if (obj instanceof se.pridatra.lp.util.RouteItem) {
			se.pridatra.lp.util.RouteItem favourite = (se.pridatra.lp.util.RouteItem) obj;
			se.pridatra.lp.poi.PoiItem poi = favourite instanceof se.pridatra.lp.poi.PoiItem ? (se.pridatra.lp.poi.PoiItem) favourite : null;
			se.pridatra.lp.localsearch.SearchResultItem localSearchEntry = (favourite instanceof se.pridatra.lp.localsearch.SearchResultItem) ? (se.pridatra.lp.localsearch.SearchResultItem) favourite : null;
			menuTitle = favourite.getName();
			se.pridatra.lp.util.Address addr = favourite.detail;
			se.pridatra.lp.util.GeoPoint coord = favourite.location;
			// Without a position yet, the fix quality counts as none.
			int fixType = (null == Lightpilot.locator || null == Lightpilot.locator.position) ? -1 : Lightpilot.locator.position.state;
			boolean gotPosition = coord != null;
			boolean isRoadSign = (localSearchEntry != null && localSearchEntry.kind == 2);
			boolean isPhoto = (localSearchEntry != null && localSearchEntry.kind == 3);

			menuItems = new ActionCommand[1];
			menuItems[0] = ActionCommand.create("Menü", (short) 22, 1);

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
			mainMenu[4].enabled = (favourite.comment != null) && isNotInMenu;
			mainMenu[5].enabled = (favourite.url != null) && isNotInMenu;
			// "Start von hier" needs a position state of 1 or 2, a known location, and no
			// navigation in progress.
			mainMenu[6].enabled = ((fixType == 2) || (fixType == 1)) && gotPosition && isNotInMenu && !Lightpilot.navigation.isNavigating();
			mainMenu[7].enabled = gotPosition && isNotInMenu && favourite.hasCount();
			mainMenu[8].enabled = gotPosition && isNotInMenu && !favourite.hasCount();
			mainMenu[10].enabled = gotPosition && isNotInMenu;
			mainMenu[11].enabled = addr != null && isNotInMenu && !gotPosition;
			// Only this weather entry is checked for null; entry 14 is then used without its own
			// check.
			if( mainMenu[13] != null ) {
				mainMenu[13].enabled = gotPosition && mapImage == null;
				mainMenu[14].enabled = gotPosition && extraImage == null && mapImage != null;
			}

			// Commands are only refreshed when this screen is the current view.
			if (Lightpilot.getViewType() == 7)
				midlet.refreshCommands();

			// drop the image when it has expired
			if (favourite.icon != null && favourite.order > 0 && (System.currentTimeMillis() / 1000) > favourite.order) {
				favourite.icon = null;
			}

			// The hint and alias are shown once and then nulled, so later redraws do not repeat
			// the message.
			if (favourite.hint != null || favourite.alias != null) {
				StringBuffer sb = new StringBuffer();
				if (favourite.hint != null) {
					sb.append(se.pridatra.lp.util.NavigationUtils.fillFirstArg("Ziel von %1 erhalten", favourite.hint));
					if (favourite.alias != null) sb.append(":\n\n");
					favourite.hint = null;
				}
				if (favourite.alias != null) {
					sb.append(favourite.alias);
					favourite.alias = null;
				}
				Lightpilot.showMessage("Information", sb.toString(), null);
			}

			if (((favourite.rank != 0) &&
			     (favourite.icon == null)
			    ) ||
			    (poi != null &&
			     poi.side != 0) ||
			    (favourite instanceof se.pridatra.lp.util.StoredRouteItem &&
			     favourite.side != 0)
			   ) {
				// At most one details request is sent per arming of loadPending, whatever the
				// number of redraws.
				if( loadPending ) {
					loadPending = false;
					// Stored items get a quarter of the width and others the full width less 9. At
					// width 240 that gives 60 and 231.
					int imageWidth = favourite instanceof se.pridatra.lp.util.StoredRouteItem ? (width / 4) : (width - 9);
					Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createDestDetailsRequest(favourite, imageWidth, this));
				}
			}

			// set up text layout
			textLayout = new se.pridatra.lp.util.TextBlock(ListScreen.titleStyle, width - 6 - ListScreen.stripeWidth - 16 - 3);

			if (poi != null) {
				se.pridatra.lp.poi.PoiCategory cat = poi.getCategory();
				if (cat != null) {
					textLayout.layout("(" + cat.getName() + ")", ListScreen.scrollMetrics);
				}
			}
			if (localSearchEntry != null && localSearchEntry.getLabel() != null) {
				textLayout.layout(localSearchEntry.getLabel(), ListScreen.scrollMetrics);
			}

			if (favourite instanceof se.pridatra.lp.util.StoredRouteItem && favourite.icon != null) {
				textLayout.addImage(favourite.icon);
				textLayout.addSpacing(favourite.icon.getHeight() + 3);
				textLayout.addSpacing(6);
			}
			if (addr != null) {
				textLayout.addIndent(3);
				se.pridatra.lp.util.Country cfg = se.pridatra.lp.util.Country.findByCode(addr.countryCode);
				String title = addr.getDisplayName();
				if (title.length() > 0) {
					textLayout.layoutText(title);
				}
				String city = addr.region;
				// City is left out when it is empty, equals the postal code or is "-".
				if (!city.equals("") && !city.equals(addr.postalCode)
						&& !city.equals("-")) {
					textLayout.layout("(" + city + ")", ListScreen.scrollMetrics);
				}

				String streetNo = addr.houseNumber;
				String streetName = addr.street;
				String streetLine;
				// Countries without regions put the number after the street, as in "Main St 5";
				// others give "5 Main St". trim removes the space left when one part is empty.
				if (cfg != null && !cfg.hasRegions) { // street number after
					streetLine = streetName + " " + streetNo;
				}
				else {
					streetLine = streetNo + " " + streetName;
				}
				streetLine = streetLine.trim();
				if (streetLine.length() > 0) textLayout.layoutText(streetLine);

				// The city line is skipped for restricted countries and when it repeats the street
				// name.
				if (cfg == null || !cfg.restricted) {
					String zipCity = addr.city;
					if (zipCity.length() > 0 && !zipCity.equals(streetName)) {
						textLayout.layout(zipCity, ListScreen.scrollMetrics);
					}
				}
				if (cfg != null) {
					textLayout.addText(cfg.name);
				}
			}
			else if (coord != null && isNotInMenu && !isRoadSign && !isPhoto) {
				textLayout.addIndent(6);
				textLayout.addText(coord.formatLatitude());
				textLayout.addText(coord.formatLongitude());
			}
			if (favourite.location != null && isNotInMenu && !isRoadSign) {
				textLayout.addSpacing(6);
				textLayout.addIndent(10);
				textLayout.addCoordinate(favourite.location);
				textLayout.layout("(Luftlinie)", ListScreen.scrollMetrics);
				if (poi != null) {
					if (poi.hasDistance()) {
						textLayout.addSpacing(3);
						textLayout.layoutText(se.pridatra.lp.util.NavigationUtils.fillFirstArg("%1 von der Route", se.pridatra.lp.util.NavigationUtils.formatDistanceDetailed(poi.distance, false)));
					}
				}
			}
			if (favourite.comment != null) {
				textLayout.addSpacing(6);
				textLayout.addIndent(1);
				textLayout.layoutText(favourite.comment);
			}
			else phoneText = null;
			if (favourite.url != null) {
				textLayout.addSpacing(6);
				textLayout.addIndent(0);
				textLayout.layoutText(favourite.url);
			}
			else urlText = null;
			if (!(favourite instanceof se.pridatra.lp.util.StoredRouteItem) && favourite.icon != null) {
				textLayout.addSpacing(6);
				textLayout.addImage(favourite.icon);
				textLayout.addSpacing(favourite.icon.getHeight() + 3);
			}

			// A short text is laid out before the images; other text is added after detailsHeight
			// is measured.
			boolean hasDescription = favourite.isShortText();
			if (hasDescription) {
				textLayout.addSpacing(6);
				textLayout.addIndent(0);
				textLayout.layout(favourite.shortText, ListScreen.scrollMetrics);
			}

			if (mapImage != null) {
				textLayout.addSpacing(6);
				textLayout.addImage(mapImage);
				textLayout.addSpacing(mapImage.getHeight() + 3);
			}
			if (extraImage != null) {
				textLayout.addSpacing(3);
				textLayout.addImage(extraImage);
				textLayout.addSpacing(extraImage.getHeight() + 3);
			}
			// Measured after the images and before the fallback description and no-position text,
			// which the scroll in onData relies on.
			detailsHeight = textLayout.getHeight();

			if (!hasDescription && favourite.shortText != null) {
				textLayout.addSpacing(6);
				textLayout.addIndent(0);
				textLayout.layout(favourite.shortText, ListScreen.scrollMetrics);
			}

			if( coord == null ) {	// if no coordinate, show default string instead
				textLayout.addSpacing(6);
				textLayout.addIndent(6);
				textLayout.layout("Kein Position Information.", ListScreen.scrollMetrics);
			}
		}
		else {  // it is a se.pridatra.lp.util.Address (i.e. not a se.pridatra.lp.util.RouteItem)
			se.pridatra.lp.util.TrafficMessage a = (se.pridatra.lp.util.TrafficMessage) obj;
			menuTitle = a.toString();
			// Reuses the shared one-entry menu. "Karte zeigen" is enabled only outside the map
			// view and when the message has points.
			menuItems = imageMenu;
			menuItems[0].enabled = (screenMode != 3) && a.points != null;
			midlet.refreshCommands();
			textLayout = new se.pridatra.lp.util.TextBlock(ListScreen.scrollMetrics, width - 6 - ListScreen.stripeWidth - 16 - 3);
			// A null title means the details have not arrived yet. In that case they are requested
			// once for the whole list.
			if( a.title != null ) {
				textLayout.addIndent(3);
				textLayout.layoutText(a.detail);
				if( a.startDistance >= 0 ) {
					textLayout.addSpacing(3);
					textLayout.addIndent(10);
					textLayout.addMessage(a);
				}
				else {
					textLayout.addSpacing(3);
					textLayout.addIndent(10);
					textLayout.addCoordinate(a.points[0]);
					textLayout.layout("(Luftlinie)", ListScreen.scrollMetrics);
				}

				String note = a.title;
				if (note != null && note.length() > 0) {
					textLayout.addSpacing(6);
					textLayout.addIndent(0);
					textLayout.layoutText(note);
				}
				String updatedAt = a.getValidityText();
				if (updatedAt != null) {
					textLayout.addSpacing(3);
					textLayout.layoutText(updatedAt);
				}
			}
			else  if (loadPending) {
				loadPending = false;
				Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createTrafficDetailsRequest(items, this));
			}
		}
		// set text layout
		details.setContent(textLayout, true);

		// create title layout
		titleText = new se.pridatra.lp.util.TextBlock(menuTitle == null ? "UNKNOWN" : menuTitle, ListScreen.titleStyle, width - 9 - 16);
		int titleHeight = titleText.getHeight();
		// The details area starts below the title, which is given at least 22 pixels. A 14 pixel
		// title gives posY 48 and titleY (48 + 26 - 14) / 2 = 30.
		details.posY = 26 + Math.max(22,  titleHeight + 4);
		titleY = (details.posY + 26 - titleHeight) / 2;

		if( urlText != null ) urlText.setPosition(3, details.posY);
		if( phoneText != null ) phoneText.setPosition(3, details.posY);

		// The details area loses the selector strip only when the list has more than one item.
		details.height = this.height - details.posY - (items.size() > 1 ? ListScreen.lineHeight + 3 + 1 : 0);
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
			case Canvas.UP:
			case Canvas.DOWN:		// scroll the details
				details.keyPressed(key, longPress);
				break;
			case Canvas.LEFT:
			case Canvas.RIGHT:		// handle key movement in item list
				if (items.size() > 1) {
					itemList.keyPressed(key, longPress);
					// The redraw happens only when the selector actually moved to another index.
					if (itemList.getSelectedIndex() != selectedIndex) {
						showIndex(itemList.getSelectedIndex(), true);	// to redraw
						updateDisplay(false);
					}
				}
				break;
			case Canvas.FIRE:		// open the item menu
				Object o = items.elementAt(selectedIndex);
				// Only route items open the action menu; traffic messages ignore FIRE.
				if (o instanceof se.pridatra.lp.util.RouteItem) {
					se.pridatra.lp.util.RouteItem f = (se.pridatra.lp.util.RouteItem) o;
					Lightpilot.showDialog(new MainMenuScreen(f.getName(), mainMenu));
				}
				break;
			default:
				super.handleKey(key, longPress);
				// Keys not handled here go to Page and are reported as unhandled.
				return false;
		}
		return true;
	}

	public void onCommand(short command, String name) {
		FavouritesScreen favourites = (FavouritesScreen) Lightpilot.getView(2);
		Object obj = items.elementAt(selectedIndex);
		se.pridatra.lp.util.RouteItem favourite = (se.pridatra.lp.util.RouteItem) obj;
		// Command 44 sends the item by SMS to the entered number. Any other command saves the item
		// as a favourite under the entered name.
		if (command == 44 ) {
			Lightpilot.showRequest("Daten laden", se.pridatra.lp.com.ServerRequest.createTransferSendRequest(this, favourite, name));//send as sms
		}
		else {
			Lightpilot.showMessage("Information", "Das Fahrtziel wurde in der Favoritenliste gespeichert.", null).scheduleAt(5*1000);
			favourite.setName(name);
			// Items whose iconType is not 4 are copied with type 4, and the copy replaces the list
			// entry so later actions use it.
			if (favourite.iconType != 4) {
				favourite = new se.pridatra.lp.util.RouteItem(favourite, (byte) 4);
				items.setElementAt(favourite, selectedIndex);
			}
			favourites.addDestination(favourite);
			showIndex(selectedIndex, true);	// to redraw
			updateDisplay(false);	// to redraw
			// When the view below is 3, the map also selects the saved favourite.
			if( Lightpilot.peekHistory() == 3 )
				((MapScreen) Lightpilot.getView(3)).selectItem(favourite, false);
		}

	}
}
