/*
 * Shows one or more destinations or traffic messages in a scrollable detail view, and sends the
 * user's menu choices for the shown entry to other screens or to the server. The static show
 * methods store the entries on the shared view 7 instance, reset the pager and weather state, and
 * navigate there. selectItem then builds the menu state, text block, title and scrollbar geometry
 * for one index. Menu actions come in through onCode, server replies through onData, and typed
 * text through onCommand. All three read items3 at selectedIndex3, so showList must have filled
 * items3 first. needsLoad lets selectItem ask the server for missing details once, until showList
 * or the generic reply branch sets it again.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchResultItem;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StoredRouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.PagedSelector;
import se.pridatra.lp.widget.Scrollbar;

public class DestinationScreen extends Page implements ActionHandler, TrafficScreen {
	
	/**
	 * Main menu opened by FIRE. selectItem toggles each entry's enabled flag by its fixed index,
	 * so the slots here must stay in step with it. The short codes are the ones onCode switches
	 * on. Both weather entries share code 110, and onCode tells them apart by whether image1 is
	 * already set.
	 */
	private ActionCommand[] menuItems2 = new ActionCommand[15];
	/**
	 * Soft-key set used for traffic messages; its only entry is the map command.
	 */
	private ActionCommand[] mapMenuItems;
	/**
	 * Entries being shown, each a RouteItem or a TrafficMessage. showList sets this list, and
	 * replaceDestination and onCommand swap single elements in place.
	 */
	private Vector items3;
	/**
	 * View recorded by selectItem as the opener. 26 limits the menu and the detail text, and 3
	 * disables the map entry.
	 */
	private int callerView;
	private int selectedIndex3;
	private boolean needsLoad;//Keeps track of if we need to load the item from the server
	
	/**
	 * Pager labelled "n / total" at the bottom. It is active only when there is more than one
	 * entry.
	 */
	private PagedSelector listWidget;
	private Scrollbar scrollbar;
	private TextBlock titleText;
	private int headerY;
	private Rect routeSign;
	private Rect addressSign;
	
	/**
	 * Weather images: the first weather reply fills image1 (the report) and the next fills image2
	 * (the five-day forecast).
	 */
	private Image image1, image2;
	/**
	 * Height of the text block up to the end of the weather images, kept so a new forecast image
	 * can be scrolled into view.
	 */
	private int contentHeight2;
	
	private GeoPoint lastPosition;//The position that the weather forecast was requested for
	
	public DestinationScreen(MainCanvas canvas) {
		// The short codes given to ActionCommand.create below are the ones onCode switches on.
		super(canvas, 7, 7);
		
		menuItems2[0] = ActionCommand.create("Navigera", (short) 2, 2);
		menuItems2[1] = ActionCommand.create("Karta", (short) 3, 3);
		menuItems2[2] = ActionCommand.create("Sök i närheten", (short) 20, 4);
		menuItems2[3] = ActionCommand.create("Hämta adress", (short) 29, 5);
		menuItems2[4] = ActionCommand.create("Ring", (short) 24, 5);
		menuItems2[5] = ActionCommand.create("Öppna webadress", (short) 25, 5);
		menuItems2[6] = ActionCommand.create("Sätt som start", (short) 23, 5);
		menuItems2[7] = ActionCommand.create("Ändra info", (short) 94, 5);
		menuItems2[8] = ActionCommand.create("Spara", (short) 8, 5);
		menuItems2[9] = ActionCommand.create("Köra via", (short) 150, 5);
		menuItems2[10] = ActionCommand.create("Skicka som SMS", (short) 44, 5);
		menuItems2[11] = ActionCommand.create("Sök position", (short) 18, 5);
		menuItems2[13] = ActionCommand.create("Väder", (short) 110, 5);
		menuItems2[14] = ActionCommand.create("Femdygnsprognos", (short) 110, 1);
		
		mapMenuItems = new ActionCommand[1];
		mapMenuItems[0] = ActionCommand.create("Karta", (short) 3, 1);
		
		scrollbar = new Scrollbar(this);
		addItem(scrollbar);
		
		listWidget = new PagedSelector(this);
		addItem(listWidget);
	}
	
	public void layout() {
		// The pager sits in a one-line strip with a 3 pixel margin at the bottom. selectItem sets
		// the scrollbar's top and height, because they depend on the title height and the entry
		// count.
		scrollbar.width = width;
		listWidget.setBounds(3, height - 3 - ListScreen.lineHeight, width - 6, ListScreen.lineHeight);
	}
	
	/**
	 * Shows a single destination. A non-empty postal code is also saved to the address history. A
	 * positioned item that is not a favourite and not type 6 goes into the favourites cache.
	 */
	public static void showDestination(RouteItem dest, boolean closeDialog) {
		// A single-entry list keeps the pager hidden.
		Vector v = new Vector();
		v.addElement(dest);
		showList(v, closeDialog);
		
		Address addr = dest.detail;
		if (addr != null) {
			//Remember the postal code
			if (addr.postalCode != null && addr.postalCode.length() > 0) {
				Settings.addToHistory(addr.postalCode);
				Lightpilot.saveSettings();
			}
			
			//Update favourites cache
			if (dest.location != null && dest.iconType != 6 && !dest.hasCount()) {
				((FavouritesScreen)Lightpilot.getView(2)).addToCache(dest);
			}
		}
	}
	
	/**
	 * Traffic messages take the same single-entry path. selectItem fetches their details when
	 * their title is still missing.
	 */
	public static void showItem(TrafficMessage msg, boolean closeDialog) {
		Vector v = new Vector();
		v.addElement(msg);
		showList(v, closeDialog);
	}
	
	public static void showList(Vector dests, boolean closeDialog) {
		// Resets per-list state on the shared instance but does not build the display; selectItem
		// does that for the chosen index.
		DestinationScreen scr = (DestinationScreen)Lightpilot.getView(7);
		scr.items3 = dests;
		// Set so that the first selectItem may request missing details from the server.
		scr.needsLoad = true;
		if (dests.size() > 1) {
			scr.listWidget.activate();
		} else {
			scr.listWidget.deactivate();
		}
		scr.image1 = null;
		scr.image2 = null;
		scr.lastPosition = null;
		
		Vector vec = new Vector();
		for (int i = 0; i < dests.size(); i++) {
			// For three entries the labels are "1 / 3", "2 / 3" and "3 / 3".
			vec.addElement("" + (i+1) + " / " + dests.size());
		}
		scr.listWidget.setItems(vec);
		scr.listWidget.setSelectedIndex(0);
		
		Lightpilot.navigateTo(7, closeDialog);
	}
	
	public static void replaceDestination(RouteItem dest) {
		DestinationScreen scr = (DestinationScreen)Lightpilot.getView(7);
		// Replaces the current entry and rebuilds it with useCurrentMode false, so callerView
		// becomes the view type that is current now.
		scr.items3.setElementAt(dest, scr.selectedIndex3);
		scr.selectItem(scr.selectedIndex3, false);
	}
	
	public void onCode(short action) {
		// Codes 0 and 39 work for any entry type. Every other code acts on the entry at
		// selectedIndex3, and codes not handled for that type are ignored.
		if (action == 0) {//Back
			Lightpilot.popHistory();
		} else if (action == 39) {
			// Page selection: when view 7 is already current, the view below it in history is
			// taken as the caller.
			selectItem(listWidget.getSelectedIndex(), Lightpilot.getViewType() == 7);
		} else {
			final Object obj = items3.elementAt(selectedIndex3);
			if (obj instanceof RouteItem) {
				final RouteItem item = (RouteItem)items3.elementAt(selectedIndex3);
				switch (action) {
					case 2: {
						RouteNavigateScreen.openFor(item);
						break;
					}
						
					case 3: {
						MapScreen scr = (MapScreen)Lightpilot.getView(3);
						scr.selectItem(item, true);
						break;
					}

					case 94:
					case 8: {
						FavoriteEditScreen.open(item);
						break;
					}

					case 150: {
						RouteEditScreen.addWaypoint(true, item);
						break;
					}
						
					case 22: {
						//Open the menu
						handleKey(Canvas.FIRE, false);
						break;
					}

					case 24: {
						// The comment field serves as the phone number, which matches the Dial
						// entry being enabled only when comment is set.
						NavigationUtils.dialNumber(item.comment);
						break;
					}
						
					case 25: {
						String url = item.url;
						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://" + url;
						}

						NavigationUtils.openUrl(url);
						break;
					}
						
					case 20: {
						PoiSearchScreen.openSearch(0, item, null, "Sök POI");
						break;
					}
						
					case 23: {
						GeoPoint dest = item.location;
						// Moves the locator to the destination, then rebuilds the menu, because
						// the Set-as-start entry depends on the locator state.
						Lightpilot.locator.setPosition(new CompassBar(dest.latitude, dest.longitude, 0));
						selectItem(selectedIndex3, true);
						Lightpilot.showMessage("Sätt som start", "Startpositionen har flyttats.", null).scheduleAt(5000L);
						break;
					}

					case 29: {
						// The resulting Address comes back through onData with transType 3.
						Lightpilot.showRequest("Hämtar adress", ServerRequest.createPosRequest(item.location, this));
						break;
					}

					case 18: {
						AddressSearchForm scr = (AddressSearchForm)Lightpilot.getView(1);
						scr.applyAddress(item.detail);
						Lightpilot.navigateTo(1, false);
						break;
					}

					case 55: {
						Lightpilot.showRequest("Hämtar data", ServerRequest.createAltPosRequest(item.location, this));
						break;
					}
						
					case 110: {
						// With width 240 and stripeWidth 10, the image is asked for at 224 pixels.
						int forecastWidth = this.width - ListScreen.stripeWidth - 6;
						// A request counts as "now" only when the screen was opened from view 26
						// for its current-position entry.
						boolean isNow = callerView == 26 && "Nuvarande position".equals(item.getName());
						// 0 asks for the report while no image is shown, and 1 asks for the
						// five-day forecast once the report is there. onData stores the reply
						// under transType 31.
						int numDays = (image1 == null ? 0 : 1);
						Lightpilot.showRequest("Hämtar data", ServerRequest.createWeatherRequest(item.location, numDays, forecastWidth, Skin.palette[2], isNow, this));
						break;
					}

					case 44: {
						// The entered number returns through onCommand with type 44, which sends
						// the transfer request.
						Lightpilot.showTextInput(this, (short) 44, "Telefonnummer", SelectBox.PHONE_NUMBER, 80, "Skicka", null, "");
						break;
					}
						
					case 102: {
						Lightpilot.showRequest("Hämtar data", ServerRequest.createTransferSendRequest(this, item, "mobileExtension"));
						break;
					}
				}
				
			} else {
				// Any entry that is not a RouteItem is treated as a TrafficMessage; only the map
				// and menu codes apply to it.
				final TrafficMessage item = (TrafficMessage)obj;
				switch (action) {
					case 3: {
						MapScreen scr = (MapScreen)Lightpilot.getView(3);
						scr.showSelection(item.getCoverage(), null);
						break;
					}
						
					case 22: {
						handleKey(Canvas.FIRE, false);
						break;
					}
				}
			}
		}
	}
	
	public void onData(int transType, Object data) {
		// Replies are told apart by transaction type. Any unlisted type rebuilds the view, re-arms
		// needsLoad and repaints.
		if (transType == 4) {
			Lightpilot.showMessage("Alt. koordinater", (String)data, null);
			
		} else if (transType == 3) {
			Address addr = (Address)data;
			RouteItem item = (RouteItem)items3.elementAt(selectedIndex3);
			item.detail = addr;
			// Entries with a count are treated as saved favourites elsewhere in this class (Edit
			// instead of Save), so the favourites list is refreshed and saved with the new
			// address.
			if (item.hasCount()) {
				((FavouritesScreen)Lightpilot.getView(2)).onShow();
				((FavouritesScreen)Lightpilot.getView(2)).saveDestinationList();
			}
			selectItem(selectedIndex3, true);
			Lightpilot.clearDialog();
			
		} else if (transType == 24) {
			// The array holds an info text or null at [0], a recipient number or null at [2], and
			// the values at [1] and [3], which are passed as sendSms's second and third arguments.
			Object[] arr = (Object[])data;
			String info = (String)arr[0];
			if (info != null) {
				Lightpilot.showMessage("Information", info, null);
			} else {
				Lightpilot.clearDialog();
			}
			//Send the SMS from the phone if a number was returned
			if (arr[2] != null) {
				if (!NavigationUtils.sendSms((String)arr[2], (String)arr[1], ((Integer)arr[3]).intValue())) {
					Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog);
				}
			}

		} else if (transType == 25) {
			Vector vec = (Vector)data;
			// An empty result only closes a pending connecting dialog. A non-empty one is added to
			// the favourites and shown as a new list, which also clears the weather images.
			if (vec.size() > 0) {
				FavouritesScreen favs = (FavouritesScreen)Lightpilot.getView(2);
				favs.addDestinations(vec);
				showList((Vector)data, false);
			} else if (Lightpilot.currentDialog instanceof ConnectingScreen) {
				Lightpilot.clearDialog();
			}

		} else if (transType == 31) {
			Object[] arr = (Object[])data;
			// Captured before the rebuild: the old height ends where the old images end, so after
			// selectItem the offset lands at the top of the new image.
			int origYPos = contentHeight2;
			if (arr[0] != null) {
				RouteItem item = (RouteItem)items3.elementAt(selectedIndex3);
				item.setName((String)arr[0]);
			}
			// Remembered so that selectItem can drop the images once the shown entry lies more
			// than 3000 from this point.
			lastPosition = (GeoPoint)arr[1];
			if (image1 == null) {
				image1 = (Image)arr[2];
			} else {
				image2 = (Image)arr[2];
			}
			selectItem(selectedIndex3, true);
			//Scroll down to the new forecast image
			scrollbar.setOffset(origYPos);
			Lightpilot.clearDialog();
		} else {
			selectItem(selectedIndex3, true);
			needsLoad = true;
			Lightpilot.clearDialog();
			updateDisplay(false);
		}
	}
	
	public void onEvent(int id, int flags, Object data) {
		//Go back if no weather image could be shown in trip mode
		if (id == 31 && callerView == 26 && image1 == null) {
			Lightpilot.popHistory();
		}
		
		super.onEvent(id, flags, data);
	}

	public void addTrafficDetails(int id, String name, String categoryTxt, boolean refresh) {
		// Fills only the first message with a matching id, since the loop stops there. With
		// refresh false only the data changes and nothing is redrawn.
		for (int i = 0; i < items3.size(); i++) {
			Object obj = items3.elementAt(i);
			if (obj instanceof TrafficMessage) {
				TrafficMessage msg = (TrafficMessage)obj;
				if (msg.messageId == id) {
					msg.title = name;
					msg.detail = categoryTxt;
					break;
				}
			}
		}
		if (refresh) {
			selectItem(selectedIndex3, true);
			Lightpilot.clearDialog();
		}
	}
	
	public void paint(Graphics g) {
		// Draws in this order: header bar, the entry's own painting at (3, 29), the title in
		// palette colour 3, then the child widgets through super.paint. titleText must already
		// have been built by selectItem.
		if (!visible) {
			return;
		}
		drawHeaderBar(g, scrollbar.posY - 1);
		Object obj = items3.elementAt(selectedIndex3);
		if (obj instanceof RouteItem) {
			RouteItem item = (RouteItem)obj;
			item.paint(g, 3, 29, 0);
		} else {
			TrafficMessage item = (TrafficMessage)obj;
			item.paint(g, 3, 29, 0);
		}
		g.setColor(Skin.palette[3]);
		titleText.paintItems(g, 22, headerY);
		super.paint(g);
	}
	
	//Private methods
	private void selectItem(int index, boolean useCurrentMode) {
		// Rebuilds everything shown for items3 at index: menu flags, soft keys, scroll text, title
		// and scrollbar geometry. useCurrentMode true takes the caller from history, and false
		// takes it from the current view type.
		Object obj = items3.elementAt(index);
		
		// Opened from view 26 (weather places), most of the menu is disabled.
		callerView = useCurrentMode ? Lightpilot.peekHistory() : Lightpilot.getViewType();
		boolean fullDetails = callerView != 26;
		
		String title = null;
		TextBlock txtBlock = null;
		
		selectedIndex3 = index;
		
		if (obj instanceof RouteItem) {//Destinations and favourites
			// Without a locator position the state is taken as 0.
			RouteItem item = (RouteItem)obj;
			final PoiItem pItem = item instanceof PoiItem ? (PoiItem)item : null;
			final SearchResultItem sItem = item instanceof SearchResultItem ? (SearchResultItem)item : null;
			Address address = item.detail;
			GeoPoint pos = item.location;
			int state = Lightpilot.locator == null || Lightpilot.locator.position == null ? 0 : Lightpilot.locator.position.state;
			final boolean hasPos = pos != null;
			
			//Set options
			menuItems = new ActionCommand[]{ActionCommand.create("Meny", (short) 22, 1)};
			
			//Remove the weather forecasts if they are invalid
			if (lastPosition == null || pos == null || lastPosition.distanceTo(pos) > 3000) {
				// The images survive only when both positions are known and lie within 3000 of
				// each other. Moving to an entry 5000 away clears both and re-enables the weather
				// entry.
				image1 = null;
				image2 = null;
			}
			
			menuItems2[0].enabled = hasPos && fullDetails;//Navigate
			menuItems2[1].enabled = callerView != 3 && hasPos && fullDetails;//Map
			menuItems2[2].enabled = hasPos && fullDetails;//POIs
			menuItems2[3].enabled = address == null && hasPos && fullDetails;//Address lookup
			menuItems2[4].enabled = item.comment != null && fullDetails;//Dial
			menuItems2[5].enabled = item.url != null && fullDetails;//Visit URL
			// Set-as-start needs locator state 1 or 2 and no navigation in progress.
			menuItems2[6].enabled = (state == 2 || state == 1) && hasPos && fullDetails && !Lightpilot.navigation.isNavigating();//Spoof
			menuItems2[7].enabled = hasPos && fullDetails && item.hasCount();//Edit info
			menuItems2[8].enabled = hasPos && fullDetails && !item.hasCount();//Save destination
			// Add-as-stop needs an active route that does not already contain this entry.
			menuItems2[9].enabled = hasPos && fullDetails && Lightpilot.navigation.isNavigating() && Lightpilot.navigation.getRoute() != null && !Lightpilot.navigation.getRoute().contains(item);//Add as stop
			menuItems2[10].enabled = hasPos && fullDetails;//Send SMS
			menuItems2[11].enabled = address != null && fullDetails && !hasPos;//Position lookup
			if (menuItems2[13] != null) {
				menuItems2[13].enabled = hasPos && image1 == null;//Weather report
				menuItems2[14].enabled = hasPos && image2 == null && image1 != null;//Five day forecast
			}
			
			//Refresh the commands when this screen is shown
			if (Lightpilot.getViewType() == 7) {
				// Commands are refreshed here only while this view is current.
				midlet.refreshCommands();
			}
			
			//Text
			{
				//Drop the image once it has expired
				if (item.icon != null) {
					if (item.order > 0) {
						// order holds an expiry time in epoch seconds. With order 1000 and a
						// current time of 1001 the icon is dropped, and an order of 0 or less
						// never expires.
						long expires = item.order;
						long now = (System.currentTimeMillis() / 1000);
						if (now > expires) {
							item.icon = null;
						}
					}
				}
				
				//Show the sender and the received message
				if (item.hint != null || item.alias != null) {
					// hint and alias are cleared once shown, so the notice appears once per entry.
					// Hint "X" and alias "Y" produce the prefix text with X, then ":", a blank
					// line and Y.
					final StringBuffer messageBuffer = new StringBuffer();
					if (item.hint != null) {
						messageBuffer.append(NavigationUtils.fillFirstArg("Destination mottagen från %1", item.hint));
						if (item.alias != null) {
							messageBuffer.append(":\n\n");
						}
						item.hint = null;
					}
					if (item.alias != null) {
						messageBuffer.append(item.alias);
						item.alias = null;
					}
					Lightpilot.showMessage("Information", messageBuffer.toString(), null);
				}
				
				//Fetch the details if needed
				if ((	(item.rank != 0 && item.icon == null) ||
						(pItem != null && pItem.side != 0) ||
						(item instanceof StoredRouteItem && item.side != 0)
						) &&
						needsLoad) {
					// Cleared before the request. The generic onData branch calls selectItem
					// before setting the flag again, so a reply does not trigger another request.
					needsLoad = false;
					// A StoredRouteItem asks for a quarter of the screen width; every other entry
					// asks for the full width less 9.
					Lightpilot.showRequest("Hämtar data", ServerRequest.createDestDetailsRequest(item, item instanceof StoredRouteItem ? (this.width / 4) : (this.width - 9), this));
				}
				title = item.getName();
				// Text width leaves room for the margins, key area and icon column. For example,
				// width 240 with stripeWidth 10 gives 205.
				txtBlock = new TextBlock(ListScreen.titleStyle, this.width - 6 - ListScreen.stripeWidth - 19);
				if (pItem != null) {
					final PoiCategory cat = pItem.getCategory();
					if (cat != null) {
						txtBlock.layout("(" + cat.getName() + ")", ListScreen.scrollMetrics);
					}
				}
				if (sItem != null && sItem.getLabel() != null) {
					txtBlock.layout(sItem.getLabel(), ListScreen.scrollMetrics);
				}
				if (item instanceof StoredRouteItem && item.icon != null) {
					txtBlock.addImage(item.icon);
					txtBlock.addSpacing(item.icon.getHeight() + 3);
					txtBlock.addSpacing(6);
				}
				if (address != null) {
					txtBlock.addIndent(3);
					// The country may be null for an unknown code. The house number then comes
					// first and the city is shown.
					Country country = Country.findByCode(address.countryCode);
					
					//First address line
					String line1 = address.getDisplayName();
					if (line1.length() > 0) {
						txtBlock.layoutText(line1);
					}
					
					//Region, unless it repeats the postal code
					String region = address.region;
					// region must be non-null. It is skipped when empty, equal to the postal code or "-".
					if (!region.equals("") && !region.equals(address.postalCode) && !region.equals("-")) {
						txtBlock.layout("(" + region + ")", ListScreen.scrollMetrics);
					}
					
					//Street name and building number
					String street = address.street;
					
					String line2;
					// Countries without regions put the street first ("Storgatan 5"), others the
					// number ("5 Storgatan"). trim removes the spare space when either part is
					// empty.
					if (country != null && !country.hasRegions) {
						line2 = (street + " " + address.houseNumber).trim();
					} else {
						line2 = (address.houseNumber + " " + street).trim();
					}
					if (line2.length() > 0) {
						txtBlock.layoutText(line2);
					}
					
					//City
					if (country == null || !country.restricted) {
						String neighborHood = address.city;
						// The city is skipped when it is empty or repeats the street.
						if (neighborHood.length() > 0 && !neighborHood.equals(street)) {
							txtBlock.layout(neighborHood, ListScreen.scrollMetrics);
						}
					}
					
					//Country
					if (country != null) {
						txtBlock.addText(country.name);
					}
				} else if (pos != null && fullDetails) {
					// Raw coordinates appear only when there is no address.
					txtBlock.addIndent(6);
					txtBlock.addText(pos.formatLatitude());
					txtBlock.addText(pos.formatLongitude());
				}
				
				if (item.location != null && fullDetails) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(10);
					txtBlock.addCoordinate(item.location);
					txtBlock.layout("(Fågelvägen)", ListScreen.scrollMetrics);
					
					if (pItem != null && pItem.hasDistance()) {
						txtBlock.addSpacing(3);
						int dist = pItem.distance;
						txtBlock.layoutText(NavigationUtils.fillFirstArg("%1 från rutten", NavigationUtils.formatDistanceDetailed(dist, false)));
					}
				}
				if (item.comment != null) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(1);
					txtBlock.layoutText(item.comment);
				} else {
					routeSign = null;
				}
				if (item.url != null) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(0);
					txtBlock.layoutText(item.url);
				} else {
					addressSign = null;
				}
				if (!(item instanceof StoredRouteItem) && item.icon != null) {
					txtBlock.addSpacing(6);
					txtBlock.addImage(item.icon);
					txtBlock.addSpacing(item.icon.getHeight() + 3);
				}
				boolean isOneLiner = item.isShortText();
				if (isOneLiner) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(0);
					txtBlock.layout(item.shortText, ListScreen.scrollMetrics);
				}
				
				//Weather images
				if (image1 != null) {
					txtBlock.addSpacing(6);
					txtBlock.addImage(image1);
					txtBlock.addSpacing(image1.getHeight() + 3);
				}
				if (image2 != null) {
					txtBlock.addSpacing(3);
					txtBlock.addImage(image2);
					txtBlock.addSpacing(image2.getHeight() + 3);
				}
				
				// Recorded after the weather images but before the long text and the no-position
				// note. onData uses this height to scroll to a newly added image.
				contentHeight2 = txtBlock.getHeight();
				
				// Short text is placed above the images when isShortText holds, and below them
				// otherwise.
				if (!isOneLiner && item.shortText != null) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(0);
					txtBlock.layout(item.shortText, ListScreen.scrollMetrics);
				}
				if (pos == null) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(6);
					txtBlock.layout("Ingen positionsinformation.", ListScreen.scrollMetrics);
				}
			}
		} else {//Messages
			TrafficMessage msg = (TrafficMessage)obj;
			title = msg.toString();
			menuItems = mapMenuItems;
			// The map entry is enabled only when the message has points and the screen was not
			// opened from the map view.
			menuItems[0].enabled = callerView != 3 && msg.points != null;
			midlet.refreshCommands();
			
			txtBlock = new TextBlock(ListScreen.scrollMetrics, this.width - 6 - ListScreen.stripeWidth - 19);
			if (msg.title != null) {
				txtBlock.addIndent(3);
				// A non-null title means the details have been loaded, because addTrafficDetails
				// fills title and detail together.
				txtBlock.layoutText(msg.detail);

				// A non-negative startDistance shows the message's position text; otherwise the
				// first point's coordinate is shown.
				if (msg.startDistance >= 0) {
					//Position of the message
					txtBlock.addSpacing(3);
					txtBlock.addIndent(10);
					txtBlock.addMessage(msg);
				} else {
					//Distance
					txtBlock.addSpacing(3);
					txtBlock.addIndent(10);
					txtBlock.addCoordinate(msg.points[0]);
					txtBlock.layout("(Fågelvägen)", ListScreen.scrollMetrics);
				}
				
				String caption = msg.title;
				if (caption != null && caption.length() > 0) {
					txtBlock.addSpacing(6);
					txtBlock.addIndent(0);
					txtBlock.layoutText(caption);
				}
				String expTime = msg.getValidityText();
				if (expTime != null) {
					txtBlock.addSpacing(3);
					txtBlock.layoutText(expTime);
				}
			} else if (needsLoad) {
				//Fetch the message details from the server
				needsLoad = false;
				// One request covers the whole list, and addTrafficDetails fills each message by
				// its id.
				Lightpilot.showRequest("Hämtar data", ServerRequest.createTrafficDetailsRequest(items3, this));
			}
		}
		
		scrollbar.setContent(txtBlock, true);
		titleText = new TextBlock(title == null ? "UNKNOWN" : title, ListScreen.titleStyle, this.width - 6 - 20);
		int textHeight = titleText.getHeight();
		// The scroll area starts at 26 + max(22, title height + 4). A 16-pixel title gives 48, and
		// a 30-pixel title gives 60.
		scrollbar.posY = 26 + Math.max(22, textHeight + 4);
		// Centres the title between y 26 and the scroll top: with posY 48 and height 16, (48 + 26
		// - 16) / 2 = 29.
		headerY = (scrollbar.posY + 26 - textHeight) / 2;
		if (addressSign != null) {
			addressSign.setPosition(3, scrollbar.posY);
		}
		if (routeSign != null) {
			routeSign.setPosition(3, scrollbar.posY);
		}
		// The pager strip (lineHeight + 4) is reserved only when there are several entries.
		scrollbar.height = this.height - scrollbar.posY - (items3.size() > 1 ? ListScreen.lineHeight + 3 + 1 : 0);
	}
	
	public boolean handleKey(int code, boolean con) {
		switch (code) {
			case Canvas.UP:
			case Canvas.DOWN:
				scrollbar.keyPressed(code, con);
				break;
				
			case Canvas.LEFT:
			case Canvas.RIGHT:
				// Paging works only with several entries, and the view is rebuilt only when the
				// index actually changed.
				if (items3.size() > 1) {
					listWidget.keyPressed(code, con);
					if (listWidget.getSelectedIndex() != selectedIndex3) {
						selectItem(listWidget.getSelectedIndex(), true);
						updateDisplay(false);
					}
				}
				break;
				
			case Canvas.FIRE: {
				final Object obj = items3.elementAt(selectedIndex3);
				// The menu opens only for RouteItems; traffic messages have none.
				if (obj instanceof RouteItem) {
					final RouteItem item = (RouteItem)obj;
					Lightpilot.showDialog(new MainMenuScreen(item.getName(), menuItems2));
				}
				break;
			}
				
			default:
				super.handleKey(code, con);
				// Unhandled keys go to the superclass and report false.
				return false;
		}
		
		return true;
	}
	
	public void onCommand(short type, String name) {
		// Takes typed text back from the input screen. Type 44 is the SMS phone number, and any
		// other type saves the entry under the entered name.
		FavouritesScreen favs = (FavouritesScreen)Lightpilot.getView(2);
		RouteItem item = (RouteItem)items3.elementAt(selectedIndex3);
		
		if (type == 44) {
			Lightpilot.showRequest("Hämtar data", ServerRequest.createTransferSendRequest(this, item, name));
			
		} else {
			Lightpilot.showMessage("Information", "Destinationen har blivit sparad i favoritlistan.", null).scheduleAt(5000L);
			item.setName(name);
			if (item.iconType != 4) {
				// Entries that are not of icon type 4 are copied as type 4 and replaced in the
				// list, so later actions use the saved copy.
				item = new RouteItem(item, (byte) 4);
				items3.setElementAt(item, selectedIndex3);
			}
			favs.addDestination(item);
			selectItem(selectedIndex3, true);
			updateDisplay(false);
			
			//Update destination also in the other lists
			if (Lightpilot.peekHistory() == 3) {
				((MapScreen)Lightpilot.getView(3)).selectItem(item, false);
			}
		}
	}
}
