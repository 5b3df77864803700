/*
 * Shows a pageable detail view for a list of items, each handled either as a Destination or as an
 * ActionItem, on the shared screen instance registered under id 6. The static show methods load a
 * list into that instance, clear cached forecast and route results, label the pager and display
 * the screen. selectItem rebuilds the scrollable TextLayout for the current item and may create
 * one background request for missing details. Request results return through onEvent and
 * onEventValue, which store names, images, positions or route texts in fields and call selectItem
 * again. Those cached fields survive rebuilds until selectItem drops them because the item's
 * coordinates are too far from where they were obtained.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.localsearch.LocalSearchItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteMarker;
import se.pridatra.lp.util.ActionItem;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Contact;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.FieldSplitter;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.LayoutLabel;
import se.pridatra.lp.util.MovingItem;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ContentWidget;
import se.pridatra.lp.widget.ListPager;

// Screen showing detailed information about one or more items.
// Items can be destinations or actions. This screen behaves differently
// depending on the item type.
// It also receives the results of the requests it starts.
//
public class ItemDetailScreen extends BottomBarScreen {
    /**
     * Every element is treated as either a Destination or an ActionItem: anything that is not a
     * Destination is cast to ActionItem.
     */
    private Vector items; // contains the items to display
    /**
     * Mode passed to the show methods: 1 suppresses automatic detail requests and the position
     * section, 0 enables the distance section, and 2 draws a route marker in the title bar.
     */
    private int mode3;
    /**
     * Index into items of the entry being shown, kept in step with the pager selection by
     * selectItem.
     */
    private int currentIndex;
    /**
     * Screen id captured in selectItem; buildLocationLayout and key 8 treat the value 3 specially
     * (no scroll step, no map menu).
     */
    private int sourceState;
    private ListPager pager;
    /**
     * Limits automatic requests to one per selection: set when a list is loaded or the page
     * changes, cleared as soon as a request is created.
     */
    private boolean refreshPending;
    /**
     * Detail/route request created by selectItem; while non-null no further one is created, and
     * both callbacks clear it on status 23.
     */
    private RequestTask pendingRequest;
    /**
     * Phone number labels, positioned after layout once scrollPane.contentTop is known.
     */
    private LayoutLabel[] phoneFields;
    private LayoutLabel extraField;
    /**
     * Height of the details content before the position section, used to scroll to the forecast
     * image after it arrives.
     */
    private int detailsHeight;
    /**
     * Position returned with the forecast image; the image is dropped once the item lies more than
     * 3000 away from it.
     */
    private GeoPoint lastPosition;
    private Image image;
    /**
     * Coordinates at which the route texts were computed; the texts are dropped once the item lies
     * more than 20 away.
     */
    private GeoPoint lastRouteOrigin = null;
    private String distanceText = null;
    private String distanceTimeText = null;
    private String walkDistanceText = null;
    private String walkTimeText = null;
    /**
     * These three values are passed to RouteMarker.drawMarker when mode3 is 2.
     */
    private boolean routeForward = true;
    private boolean reversed = false;
    private int routeStyle = 0;
    /**
     * Built by layoutContent2 and drawn by drawTitleBar, so layoutContent2 has to run before the
     * title bar is drawn.
     */
    private TextLayout headerLayout;
    private ContentWidget scrollPane;

    /**
     * The scroll pane is added before the pager; the pager stays hidden until a list with several
     * items is loaded.
     */
    public ItemDetailScreen(ScreenHost owner) {
	super(owner, 7, 6);
        scrollPane = new ContentWidget(this);
        scrollPane.itemGap = 22;
        addItem(scrollPane);
	pager = new ListPager(this, null);
	addItem(pager);
    }

    // Called when screen is shown.
    //
    public void onShow() {
    }

    // Computes constraints for all items.
    //
    public boolean layoutContent() {
	// Recomputes the visible area from the current contentTop and clamps the scroll offset.
	int w = getContentWidth();
	scrollPane.contentWidth = w;
	scrollPane.visibleHeight = viewHeight - bottomMargin - scrollPane.contentTop;
	// Clamp example: content 500 tall and view 300 tall gives a maximum offset of 200; content
	// shorter than the view makes the inner minimum negative, so the outer max forces 0.
	scrollPane.scrollOffset = Math.max(0, Math.min(scrollPane.scrollOffset,
				                       scrollPane.contentHeight - scrollPane.visibleHeight));
	// Recomputes topMargin from the current title, subtitle and pager visibility.
	layoutContent2();
	return true;
    }

    // Selects and shows the specified destination.
    //
    public static void showItem(Destination dest, boolean isNew, int mode,
                                boolean routeForward, boolean reversed, int routeStyle) {
	// Wraps a single destination and forwards the route marker settings; the map state is updated
	// after the screen is shown.
	Vector list = new Vector();
	list.addElement(dest);
	showItemList(list, isNew, mode, routeForward, reversed, routeStyle);
	dest.updateMapState();
    }

    // Selects and shows the specified items.
    //
    public static void showItems(Vector items, boolean isNew, int mode) {
	showItemList(items, isNew, mode, false, false, 0);
    }

    /**
     * Loads items into the shared screen instance and shows it; the cached forecast and route
     * results are cleared so nothing from the previous list carries over.
     */
    public static void showItemList(Vector items, boolean isNew, int mode,
                                    boolean routeForward, boolean reversed, int routeStyle) {
	ItemDetailScreen screen = (ItemDetailScreen)Lightpilot.getScreen(6);
	screen.items = items;
	screen.refreshPending = true;
	// The pager is shown only when there is more than one item to page through.
	screen.pager.visible = items.size() > 1;
	screen.mode3 = mode;
	screen.image = null;
        screen.lastPosition = null;
        screen.distanceText = null;
        screen.distanceTimeText = null;
        screen.walkDistanceText = null;
        screen.walkTimeText = null;
        screen.lastRouteOrigin = null;
        screen.routeForward = routeForward;
        screen.reversed = reversed;
        screen.routeStyle = routeStyle;
	Vector labels = new Vector();
	// With three items the labels are "1 / 3", "2 / 3" and "3 / 3".
	for (int i = 0; i < items.size(); i++)
	    labels.addElement("" + (i + 1) + " / " + items.size());
	screen.pager.setLabels(labels);
	screen.pager.select(0);
	Lightpilot.showScreen(6, isNew);
    }

    // Selects and shows the specified destination.
    //
    public static void showSingleItem(Destination dest, boolean isNew, int mode) {
	Vector list = new Vector();
	list.addElement(dest);
	showItems(list, isNew, mode);
	dest.updateMapState();
    }

    // Selects and shows the specified action item.
    //
    public static void showLocation(ActionItem item, boolean isNew) {
	Vector list = new Vector();
	list.addElement(item);
	showItems(list, isNew, 0);
    }

    // Replaces the current item with another one.
    //
    public static void replaceItem(Destination item) {
	// Requires a list to be loaded already; replaces the current entry and rebuilds it with the
	// current screen id, without setting refreshPending.
	ItemDetailScreen screen = (ItemDetailScreen)Lightpilot.getScreen(6);
	screen.items.setElementAt(item, screen.currentIndex);
	screen.selectItem(screen.currentIndex, false);
    }

    // Handles internal commands.
    //
    public void handleCommand(short id) {
	switch (id) {
	// Command 0 returns to the previous screen.
	case 0:
	    Lightpilot.back();
	    break;
	// Pager selection changed: a new request is allowed only if the index actually differs, so
	// reselecting the same page makes no new request.
	case 39: {
	    int num = pager.getSelected();
	    if (currentIndex != num)
		refreshPending = true;
	    selectItem(num, Lightpilot.getCurrentId() == 6);
	    break;
        }
	default:
	    // Remaining commands depend on the type of the current item.
	    Object item = items.elementAt(currentIndex);
	    if (item instanceof Destination) {
		Destination dest = (Destination)item;
		switch (id) {
		// Forecast request; the image width leaves a 20 pixel margin inside the content width.
		case 110: {
		    int width = getContentWidth() - 20;
		    // determine if gps position is necessary (reference item)
		    boolean useDefaultReference = mode3 == 1 &&
			("Huidige positie".equals(dest.getName()) ||
			 "Kaartpositie".equals(dest.getName()) ||
			 "Huidige positie bij benadering".equals(dest.getName()) ||
			 "Laatst bekende positie".equals(dest.getName()));
		    Lightpilot.startRequest("Vraagt weersbericht aan",
				RequestTask.forForecast(dest.coordinates, 2, width, Colors.palette[2], useDefaultReference, this));
		    break;
                }
		case 55:
		    Lightpilot.startRequest("Gegevens ophalen",
				RequestTask.forPosition(dest.coordinates, this));
		    break;
		// Command 22 behaves exactly like key 8.
		case 22:
		    handleKey(8, false);
		    break;
		// Opens the address search screen prefilled with this destination's address.
		case 18: {
		    AddressSearchScreen screen = (AddressSearchScreen)Lightpilot.getScreen(1);
		    screen.fillFromEntry(dest.position);
		    Lightpilot.showScreen(1, false);
		    break;
                }
		case 159:
		    Lightpilot.back();
		    break;
		}
	    }
	    else {
		ActionItem action = (ActionItem)item;
		switch (id) {
		// Hands the action's target over to the navigation screen.
		case 3:
                    // hand over to the navigation screen
		    ((NavigationScreen)Lightpilot.getScreen(3)).
				startTo(action.getTarget(), null);
		    break;
		case 22:
		    handleKey(8, false);
		    break;
		}
	    }
	}
    }

    // Called when asker has finished.
    //
    public void onEvent(RequestTask sender, int status, Object response) {
	// Status 4 shows the response string as a message.
	if (status == 4)
	    Lightpilot.showMessage("Alt. co\u00F6rdinaten", (String)response, null);
	else if (status == 25) {
	    Vector list = (Vector)response;
	    if (list.size() > 0) {
		((Dispatcher)Lightpilot.getScreen(2)).addResults(list);
		showItems(list, false, mode3);
	    }
	    else if (Lightpilot.isRequestActive())
		Lightpilot.endRequest();
	}
	else if (status == 31) {
	    // Status 31 response holds an optional new name, the forecast position and the image;
	    // detailsHeight is saved before the rebuild.
	    Object[] info = (Object[])response;
	    int backup = detailsHeight;
	    if (info[0] != null)
		((Destination)items.elementAt(currentIndex)).setName((String)info[0]);
	    lastPosition = (GeoPoint)info[1];
	    image = (Image)info[2];
	    selectItem(currentIndex, true);
	    // Before the image existed, detailsHeight ended where the image is now inserted, so
	    // scrolling to the saved value brings the new image into view.
	    scrollPane.scrollTo(backup);
	    Lightpilot.endRequest();
	}
	else if (status == 1) {
	    // Status 1: the first result's coordinates are written into the located MovingItem and its
	    // locating flag is cleared.
	    Object[] info = (Object[])response;
	    Destination pos = ((ItemList)info[0]).getItem(0);
	    MovingItem item = (MovingItem)info[1];
            GeoPoint newCoordinates = pos.coordinates;
	    Destination dest = (Destination)items.elementAt(currentIndex);
	    item.locating = false;
	    item.coordinates = newCoordinates;
	    // The view is rebuilt only if the located item is still the one shown.
	    if (item == dest) {
		selectItem(currentIndex, true);
		dest.updateMapState();
	    }
	}
	else if (status == 23) {
	    // Status 23 route result: texts are kept only if the destination is still current, and
	    // lastRouteOrigin records where they apply.
	    Object[] info = (Object[])response;
	    Destination dest = (Destination)info[0];
	    if (dest == items.elementAt(currentIndex)) {
		distanceText = (String)info[2];
		distanceTimeText = (String)info[3];
		walkDistanceText = (String)info[4];
                walkTimeText = (String)info[5];
		lastRouteOrigin = dest.coordinates;
	    }
	    // The request slot is freed whatever destination the result was for, and the scroll offset
	    // survives the rebuild.
	    pendingRequest = null;
	    int backup = scrollPane.scrollOffset;
	    selectItem(currentIndex, true);
	    scrollPane.scrollTo(backup);
	    setBacklight(false);
	}
    }

    // Called when a request ends with a status code.
    //
    public void onEventValue(RequestTask sender, int status, int code, Object response) {
	// Status 31 in mode 1 with no image yet leaves the screen.
	if (status == 31 && mode3 == 1 && image == null)
	    Lightpilot.back();
	else if (status == 1) {
	    Destination dest = (Destination)items.elementAt(currentIndex);
	    if (dest instanceof MovingItem)
		((MovingItem)dest).locating = false;
	    selectItem(currentIndex, true);
	    return;
	}
	else if (status == 23) {
	    pendingRequest = null;
	    if (code != 70) {
		setBacklight(false);
		return;
	    }
	}
	super.onEventValue(sender, status, code, response);
    }

    // Updates the location texts of the matching action item.
    //
    public void updateLocation(int itemId, String text, String extraText, boolean isNew) {
	// find matching action
	for (int i = 0; i < items.size(); i++) {
	    Object item = items.elementAt(i);
	    if (item instanceof ActionItem) {
		ActionItem action = (ActionItem)item;
		if (action.id == itemId) {
		    action.note = text;
		    action.detail = extraText;
		    break;
		}
	    }
	}
	// On new data the current page is rebuilt and the active request ended.
	if (isNew) {
	    selectItem(currentIndex, true);
	    Lightpilot.endRequest();
	}
    }

    // Lays out the title area and the pager.
    //
    public void layoutContent2() {
	// Example: a header 20 tall gives topMargin 26 + max(25, 32) = 58; a subtitle adds one value
	// line plus 4, and a visible pager its height plus 5, centred at half the content width.
	headerLayout = new TextLayout(title, Fonts.labelFont, width - 24 - 15);
	topMargin = 26 + Math.max(5 + headerLayout.getHeight(), 32);
	if (subtitle != null)
	    topMargin += Fonts.valueFont.lineHeight + 4;
	if (pager.visible) {
	    int w = getContentWidth();
	    pager.setBounds(w / 4, topMargin, w / 2, Fonts.pagerHeight);
	    topMargin += pager.height + 5;
	}
    }

    // Draws the title area with the item icon, subtitle and pager.
    //
    public void drawTitleBar(Graphics g, int c1, int c2, int txt, Image shadow) {
	// draw title!
	int barTopTitle = 26;
	// The band runs from y 26 to topMargin, covering title, subtitle and pager; equal colours use
	// a plain fill instead of a gradient.
	int h = topMargin - barTopTitle;
	int contentHeight = headerLayout.getHeight();
	int lineHeight = 5 + contentHeight;
	int barHeight = Math.max(lineHeight, 32);
	int w = getContentWidth();
        if (c1 == c2) {
	    g.setColor(c1);
	    g.fillRect(0, barTopTitle, w, h);
        }
        else
            Formatter.fillGradient(g, 0, barTopTitle, w, h, c1, c2);
	g.setColor(txt);
	// The title is centred vertically within barHeight, which is at least 32.
	headerLayout.drawAt(g, 5, barTopTitle + 1 + ((barHeight - contentHeight) >> 1));
	Object item = items.elementAt(currentIndex);
	int y = barTopTitle + (barHeight >> 1);
	// The icon is centred vertically in the bar, 5 pixels from the right edge.
	int x = w - 5;
	// draw the item icon or route marker
	if (item instanceof Destination) {
	    Destination dest = (Destination)item;
            // Mode 2 draws a route marker with the direction flag inverted instead of the item
            // icon.
            if (mode3 == 2)
                RouteMarker.drawMarker(g, x, y, !routeForward, reversed, routeStyle, 10);
            else
                dest.drawIcon(g, x, y, 10);
        }
	else {
	    ActionItem action = (ActionItem)item;
	    action.drawIcon(g, x, y, 10);
        }
        // draw subtitle?
        if (subtitle != null)
            Fonts.valueFont.drawText(g, subtitle, 5, barTopTitle + barHeight);
	// draw pager?
	if (pager.visible)
	    pager.draw(g, pager.left, pager.top);
    }

    // Selects and displays the specified item.
    //
    private void selectItem(int index, boolean preserve) {
        // Rebuilds the scrollable content for items[index]; preserve chooses the active screen id
        // over the current one for sourceState.
        subtitle = null;
	Object item = items.elementAt(index);
	sourceState = preserve ? Lightpilot.getActiveId() : Lightpilot.getCurrentId();
	TextLayout info = null;
	currentIndex = index;
	if (item instanceof Destination) {
	    // Mode 1 gets a scroll step of 0, other modes 1.
	    scrollStep = mode3 == 1 ? 0 : 1;
	    // check whether a gps position is available (if any)
	    boolean gpsFix = Lightpilot.gps != null && Lightpilot.gps.position != null &&
		Lightpilot.gps.hasFix();
	    int margin = 10;
	    int labelColor = Colors.palette[4];
	    Destination dest = (Destination)item;
            // local search item, if any
            LocalSearchItem searchItem = dest instanceof LocalSearchItem ? (LocalSearchItem)dest : null;
	    Address pos = dest.position;
	    GeoPoint coord = dest.coordinates;
	    String phones = dest.phoneNumbers;
	    String www = dest.webUrl;
	    // Search items of kind 2 suppress route data, kind 3 walking data; both also hide the
	    // position section.
	    boolean noRoute = searchItem != null && searchItem.kind == 2;
            boolean noWalk = searchItem != null && searchItem.kind == 3;
	    Route route = Lightpilot.router.getCurrentRoute();
	    // Items already on the current route get no distance section and no distance request.
	    boolean onRoute = route != null && route.contains(dest);
	    // determine title and subtitle
	    title = dest.getName();
	    if (searchItem != null && searchItem.getSubtitle() != null)
		subtitle = searchItem.getSubtitle();
	    else if (dest.iconType == 4)
		subtitle = dest.district;
            else if (dest.iconType == 6)
                subtitle = "Ontvangen bestemming";
            else if (dest.iconType == 5)
                subtitle = "Oude zoekresultaten";
	    // delete forecast image if invalid
	    if (lastPosition == null || coord == null ||
		lastPosition.distanceTo(coord) > 3000)
		image = null;
	    // reset important route information if invalid
	    if (lastRouteOrigin == null || coord == null ||
                lastRouteOrigin.distanceTo(coord) > 20) {
		distanceText = null;
		distanceTimeText = null;
                walkDistanceText = null;
                walkTimeText = null;
            }
	    // check temporary icon for expiration
	    if (dest.icon != null && dest.colorIndex > 0 &&
		System.currentTimeMillis() / 1000 > dest.colorIndex)
		dest.icon = null;
	    // received item? show once
            if (dest.unusedText != null || dest.extraText != null) {
		StringBuffer buf = new StringBuffer();
		if (dest.unusedText != null) {
		    buf.append(Formatter.format("Bestemming ontvangen van %1", dest.unusedText));
		    if (dest.extraText != null)
			buf.append(":\n\n");
		    dest.unusedText = null;
		}
		if (dest.extraText != null) {
		    buf.append(dest.extraText);
		    dest.extraText = null;
		}
		Lightpilot.showMessage("Informatie", buf.toString(), null);
	    }
	    // request missing details?
	    boolean needIcon = dest.rank != 0 && dest.icon == null;
	    boolean needDetails = searchItem != null && searchItem.flag != 0;
	    boolean wantRoute = dest instanceof MovingItem && dest.sortOrder != 0;
	    boolean noCoordinates = dest.position == null && coord != null &&
		!noRoute && !noWalk;
            boolean wantDistance = gpsFix && coord != null &&
		Lightpilot.gps.position.distanceTo(coord) > 100 &&
                !onRoute && !noRoute && !noWalk && mode3 == 0;
	    if ((needIcon || needDetails || wantRoute || noCoordinates || wantDistance) &&
		refreshPending && mode3 != 1 && pendingRequest == null) {
		refreshPending = false;
		int width = getContentWidth() - 20;
		// MovingItems whose mode is not 12 get two fifths of the content width, e.g. 96 instead of
		// 220 for a 240 wide content.
		if (dest instanceof MovingItem && ((MovingItem)dest).getMode() != 12)
		    width = (getContentWidth() << 1) / 5;
		// use the gps position if the item has no reference
		GeoPoint original = dest.getReference();
                if (original == null && gpsFix)
                    original = Lightpilot.gps.position;
		pendingRequest = RequestTask.forRoute(dest, width, original, Settings.ROUTEASKER_DEFAULT, needDetails, wantRoute, dest.coordinates != null && dest.position == null, false, this);
	    }
	    // create info content
	    info = new TextLayout(Fonts.valueFont, getContentWidth() - 20);
	    // put icon above if moving item
	    if (dest instanceof MovingItem && dest.icon != null) {
		info.fullWidth = true;
		info.addImage(dest.icon);
		info.addSpace(dest.icon.getHeight() + 5);
		info.addSpace(10);
	    }
	    if (pos != null) {
		info.addHeading("Adres:", Fonts.labelFont, labelColor, 0);
		// look up details if known
		Contact details = Contact.lookup(pos.name);
		String str = pos.formatLine();
		if (str.length() > 0)
		    info.addText(str, margin);
		// include alias if it differs from the street
		str = pos.alias;
		if (!str.equals("") && !str.equals(pos.street) && !str.equals("-"))
		    info.addText("(" + str + ")", margin);
		// include street and housenumber in appropriate order
		str = pos.street;
		// Example: street "Main" and number "12" give "Main 12" in reversed order and "12 Main"
		// otherwise; trim removes the space when either is empty.
		if (details != null && details.reversedOrder)
		    str = (str + " " + pos.houseNumber).trim();
		else
		    str = (pos.houseNumber + " " + str).trim();
		if (str.length() > 0)
		    info.addText(str, margin);
		// include region unless hidden or equal to the street
		if (details == null || !details.hideCity) {
		    str = pos.region;
		    if (str.length() > 0 && !str.equals(pos.street))
			info.addText(str, margin);
		}
		// show name if known
		if (details != null)
		    info.addText(details.displayName, margin);
                else
		    if (pos.name != null && pos.name.length() > 0)
			info.addText(pos.name, margin);
	    }
	    else if (pendingRequest != null)
		info.addText("Zoekt adres...", margin);
	    // Firsts lines for detailed distance view
	    // + driving directions: distance and duration
	    // + walking directions: distance and duration
	    if (dest.coordinates != null && mode3 == 0 &&
		gpsFix && !noRoute && !onRoute) {
		info.addSpace(10);
		info.addHeading((distanceText == null && walkDistanceText == null ? "Afstand" : "Afstand en tijd") + ":",
				Fonts.labelFont, labelColor, 0);
		info.addIcon("birdway_22x22", margin);
		info.addDistance(dest);
                // only add this blob if there are directions
		if (distanceText != null || walkDistanceText != null) {
		    final int iconMargin = 22 + 10;
		    int timeLeft = margin + iconMargin;
                    // determine position of right column
		    int timeRight = timeLeft + Fonts.valueFont.lineHeight +
			Math.max(Fonts.valueFont.textWidth(distanceText),
				 Fonts.valueFont.textWidth(walkDistanceText));
		    if (distanceText != null) {
			info.addSpace(5);
			info.addIcon("car_22x22", margin);
			info.addField(distanceText, Fonts.valueFont, timeLeft, false);
			info.addField(distanceTimeText, Fonts.valueFont, timeRight, true);
		    }
		    if (walkDistanceText != null) {
			info.addSpace(5);
			info.addIcon("iPedestrian_22x22", margin);
			info.addField(walkDistanceText, Fonts.valueFont, timeLeft, false);
			info.addField(walkTimeText, Fonts.valueFont, timeRight, true);
		    }
                }
	    }
	    phoneFields = null;
	    extraField = null;
	    // include contact information (except for ActionItem)
	    if (phones != null || www != null) {
		info.addSpace(10);
		info.addHeading("Contactgegevens:", Fonts.labelFont, labelColor, 0);
		// use small font for phone numbers (at most five)
		if (phones != null) {
		    // At most five numbers are shown; their labels are kept so they can be positioned once
		    // contentTop is known.
		    FieldSplitter list = new FieldSplitter(dest.phoneNumbers, ';');
		    int entries = list.count();
		    if (entries > 5)
			entries = 5;
		    phoneFields = new LayoutLabel[entries];
		    for (int i = 0; i < entries; i++) {
			if (phoneFields != null) {
			    phoneFields[i] = info.addLabel(list.next(), Fonts.smallFont, Colors.palette[5], margin);
			}
			else
			    info.addText("Telefoon: " + list.next(), margin);
		    }
		}
		if (www != null)
		    info.addText("Website: " + www, margin);
	    }
	    if (!(dest instanceof MovingItem) && dest.icon != null) {
		info.addSpace(10);
		info.addImage(dest.icon);
		info.addSpace(dest.icon.getHeight() + 5);
	    }
	    // write description?
	    boolean moreDetails = dest.hasSingleLineNote();
	    if (moreDetails) {
		info.addSpace(10);
		info.addHeading("Meer informatie:", Fonts.labelFont, labelColor, 0);
		info.addText(dest.description, margin);
	    }
	    // include forecast image if available
	    if (image != null) {
		if (info.getHeight() > 0)
		    info.addSpace(10);
		info.addImage(image);
		info.addSpace(image.getHeight() + 5);
	    }
	    // Measured before the position section, so it marks where the forecast image ends.
	    detailsHeight = info.getHeight();
	    // write coordinate information?
	    if ((mode3 == 0 || mode3 == 2) &&
		!noRoute && !noWalk) {
		if (info.getHeight() > 0)
		    info.addSpace(10);
		info.addHeading("Positie:", Fonts.labelFont, labelColor, 0);
		// Without coordinates, a MovingItem still locating with sortOrder 0 shows a searching text
		// and creates a locate request.
		if (coord == null) {
                    if ((dest instanceof MovingItem) && ((MovingItem)dest).locating &&
                        dest.sortOrder == 0) {
			info.addText("Zoekt positie...", margin);
			RequestTask.forLocate(dest.position, true, dest, this);
                    }
		    else
			info.addText("Geen positiegegevens.", margin);
                }
		else {
		    // Values start past the wider of the two labels plus 10, so latitude and longitude
		    // line up.
		    int indent = Math.max(Fonts.valueFont.textWidth("Breedtegraad:"),
					  Fonts.valueFont.textWidth("Lengtegraad:")) + 10 + margin;
		    info.addField("Breedtegraad:", Fonts.valueFont, margin, false);
		    info.addField(coord.getLatitude(), Fonts.valueFont, indent, true);
		    info.addField("Lengtegraad:", Fonts.valueFont, margin, false);
		    info.addField(coord.getLongitude(), Fonts.valueFont, indent, true);
		}
	    }
	    if (!moreDetails && dest.description != null) {
		info.addSpace(10);
		info.addHeading("Meer informatie:", Fonts.labelFont, labelColor, 0);
		info.addText(dest.description, margin);
	    }
	}
	else
	    info = buildLocationLayout((ActionItem)item);
	// lay out scrollable content
	info.visible = false;
	scrollPane.setContent(info, true);
	layoutContent2();
	scrollPane.contentTop = topMargin;
	if (extraField != null)
	    extraField.place(5, scrollPane.contentTop);
	if (phoneFields != null)
	    for (int i = 0; i < phoneFields.length; i++)
		phoneFields[i].place(5, scrollPane.contentTop);
	scrollPane.visibleHeight = viewHeight - bottomMargin - scrollPane.contentTop;
    }

    // Build layout for an ActionItem.
    //
    private TextLayout buildLocationLayout(ActionItem item) {
	// Builds the ActionItem view; a null note means details are not loaded yet.
	scrollStep = sourceState == 3 ? 0 : 1;
	TextLayout layout = new TextLayout(Fonts.valueFont, getContentWidth() - 20);
	final int margin = 10;
	int labelColor = Colors.palette[4];
	title = item.getTitle();
	if (item.note != null) {
	    layout.addHeading("Locatie:", Fonts.labelFont, labelColor, 0);
	    layout.addText(item.detail, 10);
	    // A known distance is shown with a car icon; otherwise, with a GPS fix and points, the
	    // straight-line distance to the first point.
	    if (item.distance >= 0) {
		layout.addSpace(10);
		layout.addHeading("Afstand:", Fonts.labelFont, labelColor, 0);
		layout.addIcon("car_22x22", margin);
		layout.addDistance(item);
	    }
	    else if (Lightpilot.gps.hasFix() && item.points != null) {
		layout.addSpace(10);
		layout.addHeading("Afstand:", Fonts.labelFont, labelColor, 0);
		layout.addIcon("birdway_22x22", margin);
		layout.addDistance(item.points[0]);
	    }
	    String description = item.note;
	    if (description != null && description.length() > 0) {
		layout.addSpace(10);
		layout.addHeading("Beschrijving:", Fonts.labelFont, labelColor, 0);
		layout.addText(description, 10);
	    }
	    // Validity is shown whenever getValidity returns non-null, even when empty.
	    description = item.getValidity();
	    if (description != null) {
		layout.addSpace(10);
		layout.addHeading("Geldigheid:", Fonts.labelFont, labelColor, 0);
		layout.addText(description, 10);
	    }
	}
	else {
	    layout.addText("Gegevens ophalen...");
	    // The items request is started once per refreshPending; its result arrives through
	    // updateLocation.
	    if (refreshPending) {
		refreshPending = false;
		Lightpilot.startRequest("Gegevens ophalen", RequestTask.forItems(items, this));
	    }
	}
	return layout;
    }

    // Handles general key commands.
    //
    public boolean handleKey(int key, boolean longEvent) {
	// Keys 1 and 6 scroll, 2 and 5 page or go back, 8 opens details or a menu, and the two large
	// codes trigger item commands.
	Object item = items.elementAt(currentIndex);
	Destination dest = item instanceof Destination ? (Destination)item : null;
	switch (key) {
	case 1:
	case 6:
	    scrollPane.handleKey(key, longEvent);
	    break;
	case 2:
	case 5:
	    if (pager.visible) {
		pager.handleKey(key, longEvent);
		// A page change allows a new request and rebuilds with preserve set.
		if (pager.getSelected() != currentIndex) {
		    refreshPending = true;
		    selectItem(pager.getSelected(), true);
		    setBacklight(false);
		}
	    }
	    else if (key == 2)
		Lightpilot.back();
	    break;
	case 8:
	    if (dest != null) {
		if (mode3 != 1)
		    dest.showDetails(mode, false);
	    }
	    else {
		ActionItem action = (ActionItem)item;
		// The map menu appears only when sourceState is not 3 and the action has points; its
		// command 3 is handled by handleCommand.
		if (sourceState != 3 && action.points != null) {
		    Vector list = new Vector();
		    list.addElement(new MenuCommand("Kaart weergeven", (short)3, "map_28x28"));
		    Lightpilot.push(new MenuScreen(this, action.getTitle(), Colors.menuColors, list, 0, false));
		}
	    }
	    break;
	case 268435207:
	    // Runs item command 142, and only when the destination has phone numbers.
	    if (dest != null && dest.phoneNumbers != null)
		dest.onCommand((short)142);
	    break;
	case 268435206:
	    // Runs item command 12 only for saved destinations with icon type 4 or 5.
	    if (dest != null && (dest.iconType == 4 || dest.iconType == 5) && dest.isSaved())
		dest.onCommand((short)12);
	    break;
	default:
	    // Other keys go to the superclass, but this method still reports them as unhandled.
	    super.handleKey(key, longEvent);
	    return false;
	}
	return true;
    }

    // Returns true if the screen contains a forecast image.
    //
    public boolean hasImage() {
	// True while a forecast image is cached; it is cleared when a new list is loaded or the item
	// moves too far away.
	return image != null;
    }

}
