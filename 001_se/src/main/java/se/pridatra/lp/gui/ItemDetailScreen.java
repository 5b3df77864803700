/*
 * Shows the details of one entry from a list of map items or traffic messages, with a pager for
 * stepping through the list. The static show methods store the list and display flags on the one
 * shared screen instance, fill the pager with "i / n" labels and switch to the screen.
 * layoutContent and the pager commands call selectItem, which builds a RichText body and a list of
 * widgets positioned relative to that body, then moves those widgets below the header. For map
 * items, layoutItem may start one details request per showing. Its reply arrives through onEvent
 * code 23, which caches route texts or a weather image and lays the item out again while keeping
 * the scroll position and focus. Commands and keys are dispatched according to whether the current
 * entry is a MapItem or a TrafficMessage.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.LocalSearchItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.IconItem;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.ReviewRating;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.SeparatedTokenizer;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.DetailRow;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.TextButton;
import se.pridatra.lp.widget.TimeRow;
import se.pridatra.lp.widget.Widget;

/**
 * The header is drawn by drawTitleBar from y 26 down to padding. The body text and its widgets
 * start at padding + 10 and scroll by scrollOffset.
 */
public class ItemDetailScreen
extends BaseScreen {
	/**
	 * Each element must be a MapItem or a TrafficMessage, because every non-MapItem is cast to
	 * TrafficMessage when it is laid out or drawn.
	 */
	private Vector items;
	/**
	 * Set by the show methods. A value of 2 replaces the title icon with a route flag and makes
	 * command 12 ask for confirmation first. A value of 0 enables the distance object, and both 0
	 * and 2 enable the coordinate line in the footer.
	 */
	private int mode; 
	/**
	 * Index into items of the entry currently laid out. It is kept in step with the pager by
	 * selectItem and read by the command, event and drawing code.
	 */
	private int selectedIndex2; 
	/**
	 * Overwritten on every selectItem. When it equals 3, the text block is laid out with false as
	 * its last argument.
	 */
	private int returnScreen;
	private ChoiceWidget pager; 
	/**
	 * Set when a new list or page is shown and cleared as soon as a request is issued, so each
	 * showing starts at most one request.
	 */
	private boolean needsRefresh; 
	/**
	 * Pending details request. While it is non-null, layoutItem issues no new request and
	 * layoutAddress shows a loading text. It is cleared when event 23 arrives.
	 */
	private ServerRequest request; 
	
	
	/**
	 * Shared text block used for either the address or the traffic destination, depending on the
	 * entry type.
	 */
	private TimeRow textBlock;
	/**
	 * The route rows are created once and reused, so values set from a details reply survive later
	 * re-layouts.
	 */
	private DetailRow carButton;
	private DetailRow walkButton;
	private DetailRow transitButton;

	/**
	 * Widgets created during the current layout pass, with y measured from the top of the body
	 * text. relayout shifts them and adds them to the screen.
	 */
	private Vector widgets2 = new Vector();
	/**
	 * Together with imageLocation, decides when the cached weather image is dropped: after one
	 * hour, or once the item lies more than 5000 from where the image was fetched.
	 */
	private long imageTime;

	private GeoPoint imageLocation;
	private Image image; 

	/**
	 * Location of the item when the route texts below were stored. layoutItem clears them once the
	 * item is more than 20 away from this point.
	 */
	private GeoPoint cachedLocation = null;
	private String  carLabel = null;
	private String  carValue = null;
	private String  walkLabel = null;
	private String  walkValue = null;
	private String  extraText = null;

	
	/**
	 * These three values are used only by the route flag drawn in mode 2.
	 */
	private boolean sequential = true;
	private boolean showRoute = false;
	private int routeIndex = 0;

	private RichText titleText; 
	/**
	 * Rebuilt on every selectItem. Its height drives contentSize and the y of each widget added to
	 * widgets2.
	 */
	private RichText contentText; 

	/**
	 * Indent passed to the info and footer sections.
	 */
	private int gap = 10; 
	

	public ItemDetailScreen(GameView parent) {
		// The pager is added first, disabled, and hidden until a list with more than one entry is
		// shown. A selected index of -1 leaves nothing focused.
		super(parent, 17, 6);
		pager = new ChoiceWidget(this, null);
		pager.enabled = false;
		addWidget(pager);
		setSelectedIndex(-1);
		textBlock = new TimeRow(this, (short) 3);
		carButton = new DetailRow(this, null, "car_26x26", (short) 2);
		walkButton = new DetailRow(this, null, "iPedestrian_26x26", (short) 140);
		transitButton = new DetailRow(this, null, "ptPublicTransport_26x26", (short) 170);
	}

	public void onIdle(int idleTime) {
	}

	/**
	 * Re-lays out the current entry only while selectedIndex2 is inside the list. Otherwise only
	 * the header and padding are recomputed.
	 */
	public boolean layoutContent() {
		if(items != null && selectedIndex2 < items.size()) {
			selectItem(selectedIndex2, true);
		} else {
			setHeader(text, subtitle);
		}
		return true;
	}

	/**
	 * Wraps a single item in a one-element list, keeping the route-flag arguments. The item is
	 * saved after the screen has been switched.
	 */
	public static void showSingleItem(MapItem item, boolean x_animate, int mode, int returnScreen, boolean sequential, boolean showRoute, int routeIndex) {
		Vector tmpList = new Vector(); 
		tmpList.addElement(item); 
		showItems(tmpList, x_animate, mode, returnScreen, sequential, showRoute, routeIndex);
		item.saveIfNeeded();
	}

	/**
	 * Route flags default to non-sequential, no route and index 0, so they matter only if mode is
	 * 2.
	 */
	public static void showItemsFrom(Vector items, boolean x_animate, int mode, int returnScreen) {
		
		showItems(items, x_animate, mode, returnScreen, false, false, 0);
	}

	/**
	 * All state lives on the single instance returned for screen 6, so every field from the
	 * previous showing is reset here. clearRouteInfo stops one item's car and walk values from
	 * appearing on the next item. For three items, the pager receives "1 / 3", "2 / 3" and "3 / 3"
	 * and starts at the first label.
	 */
	public static void showItems(Vector items, boolean x_animate, int mode, int returnScreen, boolean sequential, boolean showRoute, int routeIndex) {
		ItemDetailScreen dialog = (ItemDetailScreen) Lightpilot.getScreen(6);
		dialog.items = items;
		dialog.needsRefresh = true;
		dialog.pager.visible = items.size() > 1;
		dialog.mode = mode;
		dialog.cachedLocation = null;
		dialog.sequential = sequential;
		dialog.showRoute = showRoute;
		dialog.routeIndex = routeIndex;
		dialog.clearRouteInfo();
		// The menu id is changed only when the caller passes 2.
		if(returnScreen == 2) {
			dialog.setMenuId(returnScreen);
		}
		Vector itemNumbers = new Vector();
		for(int i = 0; i < items.size(); i++)
			itemNumbers.addElement(""+(i+1)+" / "+items.size());
		dialog.pager.setItems(itemNumbers);
		dialog.pager.setSelectedIndex(0);
		Lightpilot.switchScreen(6, x_animate);
	}
	
	public static void showSingleItemAt(MapItem item, boolean x_animate, int mode, int returnScreen) {
		Vector tmpList = new Vector(); 
		tmpList.addElement(item);
		showItemsFrom(tmpList, x_animate, mode, returnScreen);
		item.saveIfNeeded();
	}

	/**
	 * Traffic messages are shown in mode 0 with return screen 0.
	 */
	public static void showEntry(TrafficMessage item, boolean x_animate) {
		Vector tmpList = new Vector(); 
		tmpList.addElement(item);
		showItemsFrom(tmpList, x_animate, 0,0);
	}

	/**
	 * Swaps the current entry in place and lays it out again. Passing false makes returnScreen
	 * come from the current view type rather than from history.
	 */
	public static void replaceItem(MapItem item) {
		ItemDetailScreen dialog = (ItemDetailScreen) Lightpilot.getScreen(6);
		dialog.items.setElementAt(item, dialog.selectedIndex2);
		dialog.selectItem(dialog.selectedIndex2, false);
	}

	/**
	 * Commands 0 and 39 are handled before the current entry is looked up. Every other command is
	 * routed by the entry type, and unknown ones go to the base class with the entry as the
	 * argument.
	 */
	public void handleCommand(short commandId, Object obj) {
		if(commandId == 0) {
			Lightpilot.popHistory();
			return;
		}
		if(commandId == 39) {
			// needsRefresh is raised only when the page actually changes, so re-selecting the same
			// page sends no new request.
			int newSelectedIndex = pager.getSelectedIndex();
			if(selectedIndex2 != newSelectedIndex)
				needsRefresh = true;
			selectItem(newSelectedIndex, Lightpilot.getViewType() == 6);
			return;
		}
		Object obj2 = items.elementAt(selectedIndex2);
                // not traffic object
		if(obj2 instanceof MapItem) {
			MapItem obj_mapItem = (MapItem)obj2;
			// These ids are forwarded unchanged, with their argument, to the item's own action
			// handler.
			switch(commandId) {
			case 2:
			case 3:
			case 8:
			case 20:
			case 25:
			case 94:
			case 140:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 148:
			case 150:
			case 170:
			case 179:
			case 180:
			case 193: 
				obj_mapItem.runAction(commandId, obj);
				break;
			case 12: {
				// In mode 2, a confirmation dialog is opened with this screen as its listener and
				// command 38. That command is handled below by removing the item as a waypoint and
				// leaving the screen.
				if(mode == 2) {
					MessageDialog dlg = new MessageDialog(TextTable.texts[169], DrawUtil.formatMessage(441, obj_mapItem.getName()), TextTable.texts[159], TextTable.texts[160], this, (short) 38, (short) -1, (short) -1, null);
					Lightpilot.setScreen(dlg);
				} else {
					obj_mapItem.runAction(commandId, null);
				}
				break;
			}
				
			case 18: {
				RouteEntryScreen.open(-1, obj_mapItem.address);
				break;
			}
			case 22:
				handleAction(8, false);
				break;
			// Sends the item's location as a position, then drops the route values, because they
			// were measured from the old position. The page is then re-laid out and a message is
			// shown for 5000 ms.
			case 23: 
				Lightpilot.locator.sendPosition(new GpsPosition(obj_mapItem.location.latitude, obj_mapItem.location.longitude, 0), 4);
				clearRouteInfo();
				selectFirstFocusable();
				selectItem(selectedIndex2, true);
			  Lightpilot.showMessage(TextTable.texts[176], TextTable.texts[512], null).postDelayed(5000L);
				break;
			case 38: {
				RouteEditScreen.removeWaypoint(obj_mapItem);
				Lightpilot.popHistory();
				break;
			}
			case 110: 
				ImageChooserScreen.showFor(obj_mapItem);
				break;
			case 159: 
				Lightpilot.popHistory();
				break;
			case 55: {
				// This screen is the listener. A list reply arrives in onEvent as code 25, and an
				// error arrives as code 4.
				ServerRequest request = ServerRequest.createAltPositionRequest(obj_mapItem.location, this);
				Lightpilot.showFormDefault(TextTable.texts[270], request);
				break;
			}
			default:
				// Unlike the cases above, the base class receives the current entry rather than
				// the command argument.
				super.handleCommand(commandId, obj2);
			} 
		} else {
			TrafficMessage message = (TrafficMessage)obj2; 
			switch(commandId) {
			case 3: {
				((NavigationScreen) Lightpilot.getScreen(3)).setTrafficEntry(message);
				break;
			}
			case 22:
				handleAction(8, false);
				break;
			// Toggles whether the message is avoided. If it is now avoided and the previous screen
			// is not 18, the message's parent list is refreshed and this screen stays open.
			// Otherwise the screen is left.
			case 182:
				message.avoided = !message.avoided;
				if(message.avoided && Lightpilot.peekHistory() != 18)
					message.parent.refresh();
				else
					Lightpilot.popHistory();
				break;
			default:
				super.handleCommand(commandId, obj2);
			} 
		} 
	} 

	
	/**
	 * Code 4 shows an error text. Code 25 adds the returned destinations to favourites and shows
	 * them, or closes the form if none came back. Code 1 handles a route leg. Code 23 is a details
	 * reply.
	 */
	public void onEvent(ServerRequest request, int eventCode, Object data) {
		if(eventCode == 4) {
			Lightpilot.showMessage(TextTable.texts[202], (String)data, null);
		} else if(eventCode == 25) {
			Vector items = (Vector)data;
			if(items.size() > 0) {
				FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getScreen(2);
				favourites.addDestinations(items);
				
				showItemsFrom((Vector)data, false, mode, 0);
			} else {
				if(Lightpilot.isFormShown())
					Lightpilot.closeCurrentForm();
			}
		} else if(eventCode == 1) {
			// Code 1 carries an array holding a RouteLeg and an IconItem. The pin is hidden and
			// moved to the leg's first point, and the page is rebuilt and saved only if that pin
			// is the item being shown.
			Object extraArgs[] = (Object[])data;
			RouteLeg leg = (RouteLeg)extraArgs[0]; 
			IconItem autoPin = (IconItem) extraArgs[1];
			MapItem outsidePoint = leg.getPoint(0); 

			GeoPoint oldLocation = outsidePoint.location;
			MapItem displayedItem = (MapItem)items.elementAt(selectedIndex2);
			autoPin.visible = false;
			autoPin.location = oldLocation;
			if(autoPin == displayedItem) {
				selectItem(selectedIndex2, true);
				displayedItem.saveIfNeeded();
			}
		} else if(eventCode == 23) {
			// A details reply is an array starting with the item. Six elements mean car label, car
			// value, walk label, walk value and extra text. Two elements mean image bytes. Data
			// for an item that is no longer displayed is not stored.
			Object[] pair = (Object[]) data;
			MapItem item = (MapItem) pair[0];
			if(item == items.elementAt(selectedIndex2)) {
				if(pair.length > 2) {
					carLabel = (String) pair[1];
					carValue = (String) pair[2];
					walkLabel = (String) pair[3];
					walkValue = (String) pair[4];
					extraText = (String) pair[5];
					
					
					cachedLocation = item.location;
					carButton.setValues(carLabel, carValue);
					walkButton.setValues(walkLabel, walkValue);
				} else {
					byte[] bytes = (byte[]) pair[1];
					if(bytes != null) {
						image = Image.createImage(bytes, 0, bytes.length);
						imageLocation = item.location;
						imageTime = System.currentTimeMillis();
					}
				}
			}
			// The request is cleared even when the data was discarded. Since needsRefresh is
			// already false, the re-layout below starts no new request.
			request = null;
			// selectItem resets the scroll offset and focus. Both are saved and restored so that a
			// late reply does not make the view jump. Focus is restored only if that widget index
			// still exists.
			int savedScroll = scrollOffset;
			int savedIndex = getSelectedIndex();
			selectItem(selectedIndex2, true);
			if(savedIndex < getWidgetCount())
				setSelectedIndex(savedIndex);
			scrollOffset = savedScroll;
			repaint2(false);
		}
	}

	
	/**
	 * Code 1 hides the current item if it is a pin and re-lays it out. For code 23, the request is
	 * cleared, and any event type other than 70 only repaints. Everything else goes to the base
	 * class.
	 */
	public void onEventWithCode(ServerRequest request, int eventCode, int eventType, Object data) {
		if(eventCode == 1) {
			MapItem mapItem = (MapItem)items.elementAt(selectedIndex2);
			if(mapItem instanceof IconItem)
				((IconItem)mapItem).visible = false;
			selectItem(selectedIndex2, true);
		} else {
			if(eventCode == 23) {
				this.request = null;
				if(eventType != 70) {
					repaint2(false);
					return;
				}
			}
			super.onEventWithCode(request, eventCode, eventType, data); 
		}
	}

	/**
	 * Only the first traffic message with a matching id is updated. With updateDialog set, the
	 * page is rebuilt and the current form closed, such as the loading form opened by layoutEntry.
	 */
	public void updateItemText(int messageId, String lid2, String to, boolean updateDialog) {
		
		for(int i = 0; i < items.size() ; i++) {
			 Object item = items.elementAt(i);
			 if(item instanceof TrafficMessage) {
			 	TrafficMessage entry = (TrafficMessage)item; 
			 	if(entry.messageId == messageId) {
			 		entry.fromName = lid2; 
			 		entry.toName = to;
			 		break;
			 	}
			 }
		}

		if(updateDialog) {
			selectItem(selectedIndex2, true);
			Lightpilot.closeCurrentForm();
		}
	}

	
	/**
	 * Computes padding, the y where the body starts. A 20-pixel title gives max(25, 30) = 30, so
	 * padding is 56. A subtitle adds the body font height plus 4, and a visible pager is centred
	 * at half the width at that y and adds its height plus 5. The title wraps 45 pixels short of
	 * the width, leaving room for the icon on the right.
	 */
	private void setHeader(String text, String subtitle) {
		int clientWidth = getContentEnd();
		this.text = text;
		this.subtitle = subtitle;
		titleText = new RichText(text, Theme.titleFont, clientWidth - 30 - 15);
		padding = 26 + Math.max(5 + titleText.getHeight2(), 30); 
		if(subtitle != null) { 
			padding += Theme.bodyFont.height + 4;
		}
		if(pager.visible) { 
			pager.setBounds(clientWidth/4, padding, clientWidth/2, Theme.rowHeight);
			padding += pager.height + 5;
		}
	}
	
	public void drawTitleBar(Graphics g, int color1, int color2, int textColor, Image stretchableImage) {
		int x1 = 0;
		int y1 = 26;
		int height = padding - y1;
		int titleHeight = titleText.getHeight2();
		// Same formula as in setHeader, so the subtitle lands exactly where the header reserved
		// space for it.
		int h = Math.max(5 + titleHeight, 30); 
		int rightX = getContentEnd();

		if(color1 == color2) {
			g.setColor(color1);
			g.fillRect(x1, y1, rightX - x1, height);
		} else
			DrawUtil.fillGradient(g, x1, y1, rightX - x1, height, color1, color2);

		DrawUtil.drawTitleFade(g, "/titleFading.png", x1, y1 + height, rightX - x1, 0);

		g.setColor(textColor);
		// Centres the title in the first line band. A 20-pixel title in a 30-pixel band starts 5
		// pixels down, plus 1.
		titleText.paint(g, 5, 1+y1 + (h - titleHeight)/2);
		Object obj2 = items.elementAt(selectedIndex2);
		int iconY = y1 + (h)/2;
		int iconX = rightX - 5;
		// In mode 2, map items show a route flag instead of their own icon. Traffic messages
		// always draw their own icon.
		if(obj2 instanceof MapItem) {
			MapItem mapItem = (MapItem)obj2;
			if(mode == 2) {
				TurnInstruction.drawFlagAt(g, iconX, iconY, !sequential, showRoute, routeIndex, 10);
			} else
				mapItem.drawAt(g, iconX, iconY, 10);
		} else {
			((TrafficMessage) obj2).drawAt(g, iconX, iconY, 10);
			
		}

		
		if(subtitle != null) {
			if (Settings.rightToLeft) {
				Theme.bodyFont.drawString(g, subtitle, rightX - 5 - Theme.bodyFont.stringWidth(subtitle), y1 + h);
			} else {
				Theme.bodyFont.drawString(g, subtitle, 5, y1 + h);
			}
		}
		if(pager.visible)
			pager.paint(g, pager.originX, pager.originY);
	} 

	/**
	 * The body is painted at x 10 and y padding + 10, shifted by scrollOffset. This matches the
	 * offset that relayout applies to the widgets the base class paints afterwards.
	 */
	public void paintContent(Graphics g) {
		g.setColor(Colors.palette[3]);

		contentText.paint(g, 10, padding + 10 - scrollOffset);

		super.paintContent(g);
	}

	/**
	 * The order matters. The layout methods fill widgets2 and, through setHeader, set padding, and
	 * only then can relayout shift the widgets by that padding. The content size is the header
	 * plus body plus 20.
	 */
	private void selectItem(int index, boolean isForward) {
		subtitle = null;
		Object itemObj = items.elementAt(index);
		// Moving forward takes the screen from the history stack. Otherwise the current view type
		// is used.
		returnScreen = isForward ? Lightpilot.peekHistory() : Lightpilot.getViewType();
		widgets2.removeAllElements();
		selectedIndex2 = index;
		scrollOffset = 0;
		if(itemObj instanceof MapItem)
			layoutItem((MapItem)itemObj);
		else
			contentText = layoutEntry((TrafficMessage)itemObj);
		relayout();
		contentSize = padding + contentText.getHeight2() + 20;
		scrollable = true;
	} 

	/**
	 * Places a button centred just below the current body text, at most a third of the width wide.
	 * It returns the height the caller must reserve with a spacer.
	 */
	public int addButton(RichText text, String label, String url) {
		int containerWidth = getContentEnd(); 
		TextButton button = new TextButton(this, label, (short) 25, url);
		int buttonWidth = button.getPreferredWidth(containerWidth/3);	
		button.setBounds( (containerWidth-buttonWidth)/2, contentText.getHeight2() + 5, buttonWidth, Theme.buttonHeight);
		widgets2.addElement(button);
		return Theme.buttonHeight + 5;
	}

	/**
	 * First decides which data is missing and may start one request, then builds the body section
	 * by section in the order given by the item's types.
	 */
	private void layoutItem(MapItem mapItem) {
		long tick = System.currentTimeMillis();
		LocalSearchItem localItem = mapItem instanceof LocalSearchItem ? (LocalSearchItem)mapItem : null; 
		Address address = mapItem.address;
		GeoPoint location = mapItem.location;
		String phoneNo = mapItem.links;
		String url = mapItem.url;
		Route route = Lightpilot.navigation.getRoute();
		boolean isRoutePoint = route != null && route.containsNodeAfterStart(mapItem);
		boolean isSelf = mapItem.kind == 9;
		
		// An item without location, or a device without a position fix, gets -1, which fails the
		// "> 100" and "> 10" distance tests below.
		int distance = (location != null && Lightpilot.locator != null && Lightpilot.locator.currentPosition != null) ? Lightpilot.locator.currentPosition.roundedDistanceTo(location) : -1;
		
		
		// 3600 * 1000 ms is one hour. A cached image older than that, or fetched more than 5000
		// away, is dropped so that the weather section can request a new one.
		if(tick > imageTime + 3600*1000L || ((imageLocation != null) && location != null && imageLocation.roundedDistanceTo(location) > 5000)) {
			image = null;
			imageLocation = null;
		}

		if(cachedLocation != null && location != null && cachedLocation.roundedDistanceTo(location) > 20) {
			clearRouteInfo();
		}
		// count is compared as seconds since the epoch: the icon is dropped once the current time
		// in seconds passes it.
		if(mapItem.icon != null && mapItem.count > 0 && tick/1000 > mapItem.count)
			mapItem.icon = null;
		

		// Viewing a disabled item enables it and saves the favourites list.
		if (!mapItem.enabled) {
			mapItem.enabled = true;
			FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getScreen(2);
			favourites.saveDestinations(false, false);
		} 
		boolean reverseLookupNeeded = (mapItem.orderIndex != 0 && mapItem.icon == null);
		boolean urlLookupNeeded = localItem != null && localItem.state != 0;
		boolean streetLookupNeeded = mapItem instanceof IconItem && mapItem.state != 0;
		boolean addressDetailsNeeded = mapItem.address == null && location != null && mapItem.hasType("address");
		// Route details are wanted only with a position fix, more than 100 away, while not
		// navigating, and when the item shows route buttons.
		boolean routeDetailsNeeded = Lightpilot.locator.hasPosition() && distance > 100 && !Lightpilot.navigation.isNavigating() && mapItem.hasType("routeButtons");
		boolean weatherNeeded = location != null && image == null && mapItem.hasType("weather");
		// A request is sent only if some data is missing, this showing has not sent one yet, and
		// none is pending.
		if ((reverseLookupNeeded || urlLookupNeeded || streetLookupNeeded || addressDetailsNeeded || routeDetailsNeeded || weatherNeeded) && needsRefresh && request == null) {
			needsRefresh = false;
			// Example: with a scroll extent of 240, the width is 220, or 96 for an IconItem whose
			// level is not 12.
			int width = getScrollExtent() - 20;
			if (mapItem instanceof IconItem && ((IconItem)mapItem).getLevel() != 12)
				width = 2 * getScrollExtent() / 5;
			// The start point falls back to the device position, but it is sent only when route
			// details are requested.
			GeoPoint gpsPoint = mapItem.getLocation();
			if (gpsPoint == null && Lightpilot.locator.hasPosition())
				gpsPoint = Lightpilot.locator.currentPosition;
			
			request = ServerRequest.createDestDetailsRequest(mapItem, width, routeDetailsNeeded ? gpsPoint : null, Settings.requestOptions, urlLookupNeeded, streetLookupNeeded, mapItem.location != null && mapItem.address == null, weatherNeeded, getScrollExtent() - 20, Theme.bodyFont.height, Colors.palette[3], this);
		}

		// The wrap width is 20 less than the content width, matching the 10-pixel margin used when
		// painting.
		contentText = new RichText(Theme.bodyFont, getContentEnd() - 20);
		contentText.linkHandler = this;

		
		layoutSubtitle(mapItem);

		// Label and tag are shown once in a message and then cleared, so later re-layouts of the
		// same item do not repeat the message.
		if (mapItem.label != null || mapItem.tag != null) {
			
			StringBuffer buffer = new StringBuffer();
			if (mapItem.label != null) {
				buffer.append(DrawUtil.formatMessage(411, mapItem.label));
			
				if (mapItem.tag != null)
					buffer.append(":\n\n");
				mapItem.label = null;
			}
			if (mapItem.tag != null) {
				buffer.append(mapItem.tag);
				mapItem.tag = null;
			}
			Lightpilot.showMessage(TextTable.texts[5], buffer.toString(), null);
		}
		// The distance object is shown only in mode 0, with a position fix, for items that are
		// neither route points nor of kind 9.
		if(mapItem.location != null && mode == 0 && Lightpilot.locator.hasPosition() && !isRoutePoint && !isSelf) {
			contentText.addSpacerIfNeeded(10);
			contentText.addObject(mapItem);
		} 

		// Unknown type names are skipped, so an item shows only the sections it lists.
		Vector types = mapItem.getTypes();
		for (int i = 0, n = types.size(); i < n; i++) {
			
			String type = (String)types.elementAt(i);
				
				if(type.equals("routeButtons")) {
					// A distance of -1 (unknown) or 10 or less hides the route buttons.
					if (location != null && !isRoutePoint && !isSelf && distance > 10)
						layoutRouteButtons(routeDetailsNeeded);
				}
				else if(type.equals("review")) // reviews
					layoutReview(mapItem);
				else if(type.equals("image"))
					layoutImage(mapItem); 
				else if(type.equals("info")) // text
					layoutInfo(mapItem, gap); 
				else if(type.equals("address")) // address
					layoutAddress(address, location); 
				else if(type.equals("weather")) // weather
					layoutPhoto(mapItem, gap); 
				else if(type.equals("footer"))
					layoutStatus(mapItem, gap, location); 
				else if(type.equals("contact")) // contact
					layoutContact(mapItem, phoneNo, url); 
		}

		pendingScroll = 0;

		// The menu softkey appears only when the item builds at least one menu entry.
		Vector menuItems = mapItem.buildMenu(cacheMode, getMenuId(), this);
		if(menuItems.size() > 0)
			setMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
		else
			setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
	} 
	
	/**
	 * Returns the body instead of storing it, because selectItem assigns it to contentText.
	 */
	private RichText layoutEntry(TrafficMessage entry) {
		int rightX = getContentEnd(); 
		pendingScroll = 0;
		// This local list shadows the field. The request below uses this.items to pass the whole
		// shown list.
		Vector items = collectMenuItems();
		int count = items.size();
		// With exactly one menu entry, the softkey shows that entry's label and command directly.
		if(count == 0)
			setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
		else if(count == 1) {
			MenuCommand item = (MenuCommand) items.elementAt(0);
			setMessage(TextTable.texts[157], (short) 0, item.getLabel(), item.commandId);
		} else
			setMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
		RichText richText = new RichText(Theme.bodyFont, getContentEnd() - 20);
		setHeader(entry.toString(), null);
		// A null fromName means the details are not loaded yet. The else branch shows a loading
		// text and, once per showing, requests details for the whole list, which come back through
		// updateItemText.
		if(entry.fromName != null) {
			if(entry.severity != -1) richText.addSpeedInfo(entry.severity);
			if(entry.minDelay >= 0 || Lightpilot.locator.hasPosition() || entry.badge != null) {			
				richText.addSpacerIfNeeded(5);
				richText.addRightActionItem(entry, Theme.bodyFont, 10);
			} 
			if(entry.flagged) {
				// The button sits 10 below the current text, and the spacer reserves its height
				// plus those 10 pixels.
				TextButton button = new TextButton(this, TextTable.texts[entry.avoided ? 261 : 260], (short) 182);  
				int buttonWidth = button.getPreferredWidth(rightX/3);	
				button.setBounds( (rightX-buttonWidth)/2, richText.getHeight2() + 10, buttonWidth, Theme.buttonHeight);
				widgets2.addElement(button);
				richText.addSpacer(Theme.buttonHeight + 10);
			}  
			richText.addSpacerIfNeeded(10);
			richText.addLink(TextTable.texts[654], false);
			if(entry.toName != null) {
				int height = textBlock.layout(entry.toName, rightX, returnScreen != 3);
				textBlock.setBounds(0, richText.getHeight2(), rightX, height);
				widgets2.addElement(textBlock);
				richText.addSpacer(height);
			}
			String rightText = entry.fromName;
			if(rightText != null && rightText.length() > 0) {
				richText.addSpacer(10);
				richText.addLink(TextTable.texts[655], true);
				richText.addIndentedText(rightText, 10);
			}

			String locationName = entry.getLocationName();
			// The location line is added only when the entry has a location name.
			addTextLines(richText, entry.getDateText(), locationName == null ? null : (TextTable.texts[59] + ": " + locationName));
		} else {
			
			richText.addText(TextTable.texts[270] + "...");
			if(needsRefresh) {
				needsRefresh = false;
				ServerRequest request = ServerRequest.createTrafficDetailsRequest(this.items, this);
				Lightpilot.showFormDefault(TextTable.texts[270], request);
			}
		} 
		return richText;
	} 
	
	/**
	 * Pushes one or two centred detail lines toward the bottom of the visible area. With a visible
	 * height of 300, text of 120 and two 15-pixel lines, the pad is 300 - 120 - 30 - 20 = 130.
	 * Long text gets the minimum pad of 10.
	 */
	private void addTextLines(RichText text, String str1, String str2) {
		int spacer = 10;
		int h = 0;
		h += (str1 != null) ? Theme.detailFont.height : 0; 
		h += (str2 != null) ? Theme.detailFont.height : 0; 
		if(h != 0) {
			int w;
			int padHeight;
			padHeight = getVisibleHeight() - text.getHeight2() - h - 2*spacer;
			text.addSpacer( padHeight > spacer ? padHeight : spacer);
			if(str1 != null) {
				w = Theme.detailFont.stringWidth(str1);
				// The x is reduced by the spacer because the body is painted 10 pixels in from the
				// edge.
				text.layoutText(str1, Theme.detailFont, Colors.palette[6], (getContentEnd()-w)/2 - spacer);
			}
			if(str2 != null) {
				w = Theme.detailFont.stringWidth(str2);
				text.layoutText(str2, Theme.detailFont, Colors.palette[6], (getContentEnd()-w)/2 - spacer);
			}
		}
	}

	/**
	 * Clears the cached route texts and empties all three route rows.
	 */
	private void clearRouteInfo() {
		carLabel = null;
		carValue = null;
		walkLabel = null;
		walkValue = null;
		extraText = null;
		carButton.setValues(null, null);
		walkButton.setValues(null, null);
		transitButton.setValues(null, null);
	}

	/**
	 * Traffic messages have no item menu, so an empty list is returned for them.
	 */
	public Vector collectMenuItems() {
		Object obj = items.elementAt(selectedIndex2);
		if(obj instanceof MapItem) {
			MapItem listItem = (MapItem) obj;
			return listItem.buildMenu(cacheMode, getMenuId(), this);
		} else
			return new Vector();
	}

	/**
	 * Keys 2 and 5 step the pager when it is visible. Without a pager, key 2 leaves the screen.
	 * Key 8 is consumed without effect, and unhandled keys go to the base class.
	 */
	public boolean handleAction(int key, boolean continuous) {
		Object itemObj = items.elementAt(selectedIndex2);
		MapItem listItem = itemObj instanceof MapItem ? (MapItem)itemObj : null; 
		switch(key) {
		case 2: 
		case 5:
			if(pager.visible) {
				pager.keyPressed(key, continuous);
				if(pager.getSelectedIndex() != selectedIndex2) {
					needsRefresh = true;
					// A page change raises needsRefresh so the new entry may request its own
					// details.
					selectItem(pager.getSelectedIndex(), true);
					repaint2(false);
				}
			}
			else if(key == 2)
				Lightpilot.popHistory();
			break;
		case 8:
			break; 
		case 268435206: {
			// This shortcut runs action 12 only for items of kind 4, 5 or 6.
			if(listItem != null && (listItem.kind == 4 ||
			                        listItem.kind == 5 ||
			                        listItem.kind == 6)) {
	     		listItem.runAction((short) 12, null);
			}
			break;
		}
		case 268435207: {
			// This shortcut runs action 142 only when the item has links.
			if(listItem != null && listItem.links != null) {
				 listItem.runAction((short) 142, null);
			}
			break;
		}
		default:
			return super.handleAction(key, continuous);
		}
		return true;
	} 

	public void handlePointer(int x, int y, int pointertype) {
		// The hit test uses the unshifted point, and only a hit on the pager is shifted by
		// scrollOffset before base handling.
		if(pager.visible && (pager.contains(x, y)))
			y -= scrollOffset; 

		super.handlePointer(x, y, pointertype);
	}

	public boolean isBusy() {
		// Reports busy while nothing has been laid out and there is no pager. isFocused returns
		// the same value.
		if(widgets2.size() == 0 && !pager.visible)
			return true;
		return super.isBusy();
	}
	
	public boolean isFocused() {
		return isBusy();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * While navigating, one row is laid out. Otherwise car and walk rows are stacked, each taking
	 * its height plus 5. The spacer reserves the total: two 40-pixel rows reserve 90.
	 */
	private void layoutRouteButtons(boolean addGraphics) {
		
		contentText.addSpacerIfNeeded(10);
		NavigationState nav = Lightpilot.navigation;
		int buttonHeight = Theme.buttonHeight;
		int buttonWidth = getContentEnd() - 20;
		int firstButtonOffset = contentText.getHeight2();
		int height = firstButtonOffset;
		// Resets the row metrics before the label heights below are measured.
		DetailRow.initialize();
		if(nav.isNavigating()) {
			carButton.setLabel(TextTable.texts[nav.isCarMode() ? 155 : 154]);
			carButton.setIconCode((short) 150);
			int labelHeight = DetailRow.labelWidthFor(buttonWidth, carButton.getLabel(), addGraphics);
			carButton.setBounds(10, firstButtonOffset, buttonWidth, labelHeight);
			widgets2.addElement(carButton);
			height += labelHeight + 5;
		} else {
			carButton.setLabel(TextTable.texts[152]);
			carButton.setIconCode((short) 2);
			int labelHeight = DetailRow.labelWidthFor(buttonWidth, carButton.getLabel(), addGraphics);
			walkButton.setLabel(TextTable.texts[153]);
			walkButton.setIconCode((short) 140);
			labelHeight = DetailRow.labelWidthFor(buttonWidth, walkButton.getLabel(), addGraphics);
			
			carButton.setBounds(10, height, buttonWidth, labelHeight);
			widgets2.addElement(carButton);
			height += labelHeight + 5;
			walkButton.setBounds(10, height, buttonWidth, labelHeight);
			widgets2.addElement(walkButton);
			height += labelHeight + 5;
		}
		
		contentText.addSpacer(height - firstButtonOffset);
	}

	
	/**
	 * Builds the address lines in a fixed order: street; alternate name in parentheses, unless it
	 * is empty, equals the title, or is "-"; type and title; prefix; then the station label or
	 * country code. Without an address, a loading text is shown while a request is pending, and
	 * otherwise a fallback text.
	 */
	private void layoutAddress(Address address, GeoPoint location) {
		int containerWidth = getContentEnd(); 
		if(contentText.getHeight2() > 0)
			contentText.addSpacer(10);
		StringBuffer addressString = new StringBuffer(); 
		contentText.addLink(TextTable.texts[39] , false);
		
		if (address != null) {


			Station station = Station.findByKey(address.countryCode); 
			String label = address.getStreetLine();
			if (label.length() > 0) {
				addressString.append(label);
				addressString.append("\n");
			}
			String alternateName = address.alternateName;
			if (!alternateName.equals("") && !alternateName.equals(address.title) && !alternateName.equals("-")) {
				addressString.append("(" + alternateName + ")");
				addressString.append("\n");
			}
			String title = address.title;
			// A flagged station puts the title before the type. Otherwise the type comes first.
			String line = (station != null && station.flagged) ? (title + " " + address.type) : (address.type + " " + title);
			line = line.trim();
			if (line.length() > 0) {
				addressString.append(line);
				addressString.append("\n");
			}
			// The prefix is skipped when the station has showOnMap set, or when the prefix repeats
			// the title.
			if (station == null || !station.showOnMap) {
				String prefix = address.prefix;
				if (prefix.length() > 0 && !prefix.equals(title)) {
					addressString.append(prefix);
					addressString.append("\n");
				}
			}
			if (station != null) {
				addressString.append(station.label); 
				addressString.append("\n");
			} else if (address.countryCode != null && address.countryCode.length() > 0) {
				addressString.append(address.countryCode);
				addressString.append("\n");
			}
			// Removes the trailing newline added after the last line.
			if(addressString.length() > 1)
				addressString.setLength(addressString.length() - 1); 
		} else if(request != null) {
			addressString.append(TextTable.texts[272] + "...");
		} else {
			addressString.append(TextTable.texts[384]);
		}
		// The block gets true as its last argument only when it is not shown for return screen 3
		// and the item has a location.
		int textBlockHeight = textBlock.layout(addressString.toString(), containerWidth, returnScreen != 3 && location != null);
		textBlock.setBounds(0, contentText.getHeight2(), containerWidth, textBlockHeight);
		widgets2.addElement(textBlock);
		contentText.addSpacer(textBlockHeight);
	}
	
	/**
	 * Kind 4 uses the item's category as the subtitle, while kinds 6 and 5 use fixed texts. Other
	 * kinds keep the null subtitle set in selectItem.
	 */
	private void layoutSubtitle(MapItem mapItem) {
		if(mapItem.kind == 4)
			subtitle = mapItem.category;
		else if(mapItem.kind == 6)
			subtitle = TextTable.texts[542];
		else if(mapItem.kind == 5)
			subtitle = TextTable.texts[544];
		setHeader(mapItem.getName(), subtitle);
	}

	
	/**
	 * Rebuilds the screen's widget list with the pager first. Each widget's y was set in this
	 * layout pass relative to the body, so adding padding + 10 once moves it to where paintContent
	 * draws the body.
	 */
	private void relayout() {
		clearWidgets();
		addWidget(pager);
		setSelectedIndex(-1); 
		for(int i = 0; i < widgets2.size(); i++) {
			Widget listItem = (Widget)widgets2.elementAt(i);
			listItem.originY += padding + 10; 
			listItem.deactivate();
			addWidget(listItem);
			if(listItem instanceof ChoiceRow)
				((ChoiceRow)listItem).showDivider = false;
		}
	}

	/**
	 * The spacer reserves the icon's height so later sections and widgets start below it.
	 */
	private void layoutImage(MapItem mapItem) {
		if(mapItem.icon != null) {
			contentText.addSpacerIfNeeded(5);
			contentText.addImage(mapItem.icon, 4);
			contentText.addSpacer(mapItem.icon.getHeight());
		}
	}

	private void layoutReview(MapItem mapItem) {
		
		ReviewRating rating = mapItem.getRating();
		if(rating != null) {
			contentText.addSpacerIfNeeded(5);
			contentText.addWidget(rating);
		}	
	}

	
	/**
	 * The coordinate line appears only in modes 0 and 2. Without a location, a visible pin whose
	 * state is 0 starts an address lookup and shows a loading text, and any other item shows a
	 * fallback text. The note becomes the second line.
	 */
	private void layoutStatus(MapItem mapItem, int indent, GeoPoint location) {
		String line1 = null;
		if(mode == 0 || mode == 2) {
			contentText.addSpacerIfNeeded(10);
			if(location == null) {
				if(mapItem instanceof IconItem && ((IconItem)mapItem).visible && mapItem.state == 0) {
					line1 = TextTable.texts[279] + "...";
					ServerRequest.createAddressLookupRequest(mapItem.address, true, mapItem, this);
				} else
					line1 = TextTable.texts[479];
			} else
				line1 = location.getLatitudeText() + ", " + location.getLongitudeText();
		}
		String line2 = mapItem.getNote();
		addTextLines(contentText, line1, line2 == null ? null : (TextTable.texts[59] + ": " + line2));
	}
	
	
	/**
	 * Shows the cached weather image with a button below it. The button's command 110 opens the
	 * image chooser for the item.
	 */
	private void layoutPhoto(MapItem mapItem, int indent) {
		if(image != null && mapItem.location != null) {
			int containerWidth = getContentEnd(); 
			contentText.addSpacerIfNeeded(10);
			contentText.addLink(TextTable.texts[467], true);
			contentText.addImage(image, 1);
			contentText.addSpacer(image.getHeight() + 5);
			TextButton button = new TextButton(this, TextTable.texts[263], (short) 110);  
			int buttonWidth = button.getPreferredWidth(containerWidth/3);	
			button.setBounds( (containerWidth-buttonWidth)/2, contentText.getHeight2() + 5, buttonWidth, Theme.buttonHeight);
			widgets2.addElement(button);
			contentText.addSpacer(Theme.buttonHeight + 5);
		}
	}

	
	/**
	 * The heading is added only for plain-text descriptions.
	 */
	private void layoutInfo(MapItem mapItem, int indent) {
		if (mapItem.description != null) {
			contentText.addSpacerIfNeeded(10);
			if (!mapItem.hasHtmlDescription())
				contentText.addLink(TextTable.texts[637], true);
			contentText.addIndentedText(mapItem.description, indent);
		}
	}

	
	/**
	 * Phone numbers are split on ';' and capped at five rows, using commands 142 to 146, which
	 * handleCommand forwards to the item. The url row uses command 25. The last widget added is
	 * then flagged as the final row.
	 */
	private void layoutContact(MapItem mapItem, String phoneNo, String url) {
		int containerWidth = getContentEnd(); 
		if(phoneNo != null || url != null) {
			contentText.addSpacerIfNeeded(10);
			contentText.addLink(TextTable.texts[636], false);
			if(phoneNo != null) {
				SeparatedTokenizer tokens = new SeparatedTokenizer(mapItem.links, ';');
				int numLinks = tokens.countTokens();
				int maxItems = 5;
				if (numLinks > maxItems)
					numLinks = maxItems;
				for (int i = 0; i < numLinks; i++) {
					Widget item = new ChoiceRow(this, "call_59x59", tokens.nextToken(), null, (short) (142+i), 5);
					int tmpHeight = ChoiceRow.getColumnWidth(5);
					item.setBounds(0, contentText.getHeight2(), containerWidth, tmpHeight); 
					widgets2.addElement(item);
					contentText.addSpacer(tmpHeight);
				}
			}
			if(url != null) {
				Widget item = new ChoiceRow(this, "openUrl_59x59", url, null, (short) 25, 5);
				int tmpHeight = ChoiceRow.getColumnWidth(5);
				item.setBounds(0, contentText.getHeight2(), containerWidth, tmpHeight); 
				widgets2.addElement(item);
				contentText.addSpacer(tmpHeight);
			}
			((ChoiceRow)widgets2.elementAt(widgets2.size()-1)).lastRow = true; 
		} 
	}

}
