/*
 * Shows a list of places or traffic messages one entry at a time, with a pager to step between
 * them when there are two or more. The static show methods load the shared screen instance (screen
 * 6) with a new Vector, reset every cached per-item value and then switch to that screen. Layout,
 * paging and request replies all go through selectIndex, which rebuilds the title, subheading,
 * scrollable body text, soft keys and widgets from the current entry. selectIndex and
 * buildAddressInfo may start Requests with this screen as listener. The onResult and
 * onRequestError callbacks store the replies in fields or items and rebuild through selectIndex.
 * The needsRefresh and pendingRequest fields limit when a place-info fetch may start.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.AddressData;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.DelimitedList;
import se.pridatra.lp.util.MovingPlace;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.PageList;

// Screen showing information about places and traffic messages, one item at a time.

public class PlaceDetailScreen extends TitledScreen {

    /**
     * Entries shown by this screen; every element must be a PointOfInterest or a TrafficMessage,
     * because anything that is not a PointOfInterest is cast to TrafficMessage.
     */
    private Vector items;
    /**
     * Display mode set by the show methods. Mode 1 starts no place-info fetch, gets only the back
     * soft key and opens no menu on key 8. Mode 0 adds the distance rows and the far-away check,
     * modes 0 and 2 add coordinates, and mode 2 draws a flag in the title instead of the item
     * icon.
     */
    private int mode;
    /**
     * Index into items of the shown entry, kept equal to the pager selection by onEvent and onKey.
     */
    private int currentIndex;
    /**
     * Screen id stored by selectIndex: the previous screen on an initial selection, otherwise the
     * current one. canNavigate compares it with 3.
     */
    private int lightState;
    private PageList pager;
    /**
     * Set by showItems and by a change of page; selectIndex and buildAddressInfo clear it when
     * they start a fetch, so rebuilding the same entry does not repeat the request.
     */
    private boolean needsRefresh;
    /**
     * Place-info request in flight, or null. While it is set, selectIndex starts no other
     * place-info fetch and shows a loading line where the address would go. The type-23 result and
     * error handlers both clear it.
     */
    private Request pendingRequest;
    private Vector subWidgets = new Vector();
    /**
     * Body height before the coordinate and long-description sections. onResult type 31 writes the
     * value from the previous layout back as scrollOffset, so the view moves to about where the
     * new map image is inserted.
     */
    private int infoHeight;
    /**
     * Coordinate returned with the map image. selectIndex drops mapImage when the item is more
     * than 3000 away from it, as measured by distanceTo.
     */
    private Coordinate position;
    private Image mapImage;
    /**
     * Item position when the car and pedestrian strings arrived. Once the item is more than 20
     * away from it, the four strings below are cleared.
     */
    private Coordinate cachedPosition = null;
    /**
     * Name and detail text for the car and pedestrian rows, taken from a type-23 reply. They stay
     * null until a reply arrives for the entry being shown.
     */
    private String carName = null;
    private String carDetail = null;
    private String pedestrianName = null;
    private String pedestrianDetail = null;
    /**
     * Arguments for TurnInstruction.drawFlag in mode 2; paintTitle passes sideFlag negated.
     */
    private boolean sideFlag = true;
    private boolean compactFlag = false;
    private int flagVariant = 0;
    /**
     * Wrapped title, rebuilt by layoutHeader; its height decides the title row height in both
     * layoutHeader and paintTitle.
     */
    private TextBlock titleBlock;
    /**
     * Body text built by selectIndex or buildAddressInfo and painted below the header at the
     * current scroll offset.
     */
    private TextBlock infoBlock;

    /**
     * Adds the pager as a non-selectable widget and leaves no widget focused; showItems later
     * decides whether the pager is visible.
     */
    public PlaceDetailScreen(Display d) {
        super(d, 7, 6);
        pager = new PageList(this, null);
        pager.selectable = false;
        addWidget(pager);
        setFocusedWidget(-1);
    }

    /**
     * Nothing is driven by timer ticks here.
     */
    public void onTimer(int deltaTime) {
    }

    /**
     * Rebuilds the current entry as an initial selection when the index is valid. With a null or
     * empty list, or an index past the end, only the header is measured. Always returns true.
     */
    public boolean layout() {
        if (items != null && currentIndex < items.size()) {
            selectIndex(currentIndex, true);
        } else {
            layoutHeader();
        }
        return true;
    }

    /**
     * Wraps one place in a one-element list, so the pager stays hidden, and commits the place's
     * edits only after the screen has been loaded.
     */
    public static void showItem(PointOfInterest pointofinterest, boolean push, int itemMode, int options, boolean side, boolean compact, int variant) {
        Vector vector = new Vector();
        vector.addElement(pointofinterest);
        showItems(vector, push, itemMode, options, side, compact, variant);
        pointofinterest.commitEdits();
    }

    /**
     * Same as showItems with side and compact false and variant 0.
     */
    public static void showItemsFrom(Vector vector, boolean push, int itemMode, int options) {
        showItems(vector, push, itemMode, options, false, false, 0);
    }

    /**
     * Loads the shared screen with a new list, clearing the map, route strings and cached position
     * so nothing from the previous list carries over. needsRefresh is set so the first selectIndex
     * may start a fetch, and Lightpilot.showScreen is called last, after every field is set. An
     * empty list yields no labels and a hidden pager; layout then only measures the header.
     */
    public static void showItems(Vector vector, boolean push, int itemMode, int options, boolean side, boolean compact, int variant) {
        PlaceDetailScreen placedetailscreen = (PlaceDetailScreen) Lightpilot.getScreen(6);
        placedetailscreen.items = vector;
        placedetailscreen.needsRefresh = true;
        placedetailscreen.pager.visible = vector.size() > 1;
        placedetailscreen.mode = itemMode;
        placedetailscreen.mapImage = null;
        placedetailscreen.position = null;
        placedetailscreen.carName = null;
        placedetailscreen.carDetail = null;
        placedetailscreen.pedestrianName = null;
        placedetailscreen.pedestrianDetail = null;
        placedetailscreen.cachedPosition = null;
        placedetailscreen.sideFlag = side;
        placedetailscreen.compactFlag = compact;
        placedetailscreen.flagVariant = variant;
        Vector labels = new Vector();
        // Builds one label per entry; for three entries the labels are "1 / 3", "2 / 3" and "3 /
        // 3".
        for (int index = 0; index < vector.size(); index++) {
            labels.addElement("" + (index + 1) + " / " + vector.size());
        }

        placedetailscreen.pager.setItems(labels);
        placedetailscreen.currentIndex = 0;
        placedetailscreen.pager.setSelected(0);
        Lightpilot.showScreen(6, push);
    }

    /**
     * Like showItem, but goes through showItemsFrom, so the flag arguments take their default
     * values.
     */
    public static void showItemWithOptions(PointOfInterest pointofinterest, boolean push, int itemMode, int options) {
        Vector vector = new Vector();
        vector.addElement(pointofinterest);
        showItemsFrom(vector, push, itemMode, options);
        pointofinterest.commitEdits();
    }

    /**
     * Shows a single traffic message in mode 0; the pager stays hidden because the list holds one
     * element.
     */
    public static void showAddress(TrafficMessage trafficmessage, boolean push) {
        Vector vector = new Vector();
        vector.addElement(trafficmessage);
        showItemsFrom(vector, push, 0, 0);
    }

    /**
     * Swaps the shown entry for an updated place and rebuilds it with initial false, so lightState
     * comes from the current screen. items must be set and currentIndex valid, or setElementAt
     * throws.
     */
    public static void replaceItem(PointOfInterest pointofinterest) {
        PlaceDetailScreen placedetailscreen = (PlaceDetailScreen) Lightpilot.getScreen(6);
        placedetailscreen.items.setElementAt(pointofinterest, placedetailscreen.currentIndex);
        placedetailscreen.selectIndex(placedetailscreen.currentIndex, false);
    }

    /**
     * Action 0 goes back and action 39 follows the pager; any other action is routed by the type
     * of the entry being shown.
     */
    public void onEvent(short action, Object arg) {
        if (action == 0) {
            Lightpilot.goBack();
            return;
        }
        if (action == 39) {
            int selected = pager.getSelected();
            if (currentIndex != selected) {
                needsRefresh = true;
            }
            // A move to a different page marks the entry for refresh. initial is true only while
            // this screen (id 6) is the current screen.
            selectIndex(selected, Lightpilot.getCurrentScreen() == 6);
            return;
        }
        Object item = items.elementAt(currentIndex);
        if (item instanceof PointOfInterest) {
            PointOfInterest pointofinterest = (PointOfInterest) item;
            switch (action) {
                case 2:
                case 3:
                case 8:
                case 12:
                case 20:
                case 23:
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
                case 179:
                    // The place handles each of these action codes itself, with no argument.
                    pointofinterest.onAction(action, null);
                    break;

                case 18:
                    AddressSearchScreen.show(-1, pointofinterest.address);
                    break;

                case 22:
                    // Acts like key 8, which opens the place's menu unless mode is 1.
                    onKey(8, false);
                    break;

                case 55:
                    // Starts a lookup of places at this coordinate under a progress dialog; the
                    // local variable item is reused to hold the request.
                    item = Request.findPlacesAt(pointofinterest.position, this);
                    Lightpilot.showProgress(Strings.text[260], ((Request) (item)));
                    break;

                case 110:
                    // The map is requested 16 pixels narrower than the content area, the same
                    // width as infoBlock, which is painted 8 pixels in from the left.
                    int mapWidth = getContentWidth() - 16;
                    // True only in mode 1 when the title equals one of four built-in strings; the
                    // value is passed on to the map request.
                    boolean defaultTitle = mode == 1 && (Strings.text[50].equals(pointofinterest.getTitle()) || Strings.text[33].equals(pointofinterest.getTitle()) || Strings.text[52].equals(pointofinterest.getTitle()) || Strings.text[51].equals(pointofinterest.getTitle()));
                    item = Request.fetchMapImage(pointofinterest.position, 2, mapWidth, Colors.colors[2], defaultTitle, this);
                    Lightpilot.showProgress(Strings.text[271], ((Request) (item)));
                    break;

                case 159:
                    Lightpilot.goBack();
                    break;

                default:
                    break;
            }
        } else {
            TrafficMessage trafficmessage = (TrafficMessage) item;
            switch (action) {

                case 3:
                    // Screen 3 is cast to NavigationScreen and given the message's destination.
                    NavigationScreen navigationscreen = (NavigationScreen) Lightpilot.getScreen(3);
                    navigationscreen.navigateTo(trafficmessage.getDestination(), null);
                    break;

                case 22:
                    // For a traffic message onKey finds no place, so key 8 does nothing.
                    onKey(8, false);
                    break;
            }
        }
    }

    /**
     * Handles replies by type code; most branches store the reply in fields or in items and
     * rebuild the current entry through selectIndex.
     */
    public void onResult(Request request, int type, Object result) {
        if (type == 4) {
            Lightpilot.showMessage(Strings.text[192], (String) result, null);

        } else if (type == 25) {
            // A non-empty list of places is added to screen 2 and then replaces the shown list in
            // the current mode. An empty reply only closes the progress dialog, if one is open.
            Vector vector = (Vector) result;
            if (vector.size() > 0) {
                ((FavouritesScreen) Lightpilot.getScreen(2)).addDestinations(vector);
                showItemsFrom((Vector) result, false, mode, 0);
            } else if (Lightpilot.isProgressShown()) {
                Lightpilot.hideProgress();
            }
        } else if (type == 31) {
            // The reply array holds an optional new title, the map's coordinate and the map image,
            // in that order; a null title keeps the existing one.
            Object values[] = (Object[]) result;
            int savedOffset = infoHeight;
            if (values[0] != null) {
                ((PointOfInterest) items.elementAt(currentIndex)).setTitle((String) values[0]);
            }
            position = (Coordinate) values[1];
            mapImage = (Image) values[2];
            selectIndex(currentIndex, true);
            // selectIndex resets scrollOffset to 0, so the offset must be written back after it.
            scrollOffset = savedOffset;
            Lightpilot.hideProgress();

        } else if (type == 1) {
            Object values[] = (Object[]) result;
            // The first place of the returned road segment supplies the coordinate for the moving
            // place in values[1]. Clearing needsGeocoding stops selectIndex from starting another
            // geocode for it. The screen is rebuilt and edits are committed only if that place is
            // still the one shown.
            PointOfInterest pointofinterest = ((RoadSegment) (RoadSegment) values[0]).get(0);
            MovingPlace movingplace = (MovingPlace) values[1];
            Coordinate coordinate = pointofinterest.position;
            PointOfInterest current = (PointOfInterest) items.elementAt(currentIndex);
            movingplace.needsGeocoding = false;
            ((PointOfInterest) movingplace).position = coordinate;
            if (movingplace == current) {
                selectIndex(currentIndex, true);
                current.commitEdits();
            }
        } else if (type == 23) {
            // values[0] is the place the reply belongs to; strings 2 to 5 are kept only if it is
            // still shown, so a late reply for another page is dropped. pendingRequest is cleared
            // in either case, and the scroll position survives the rebuild.
            Object values[] = (Object[]) (Object[]) result;
            PointOfInterest pointofinterest = (PointOfInterest) values[0];
            if (pointofinterest == items.elementAt(currentIndex)) {
                carName = (String) values[2];
                carDetail = (String) values[3];
                pedestrianName = (String) values[4];
                pedestrianDetail = (String) values[5];
                cachedPosition = pointofinterest.position;
            }
            pendingRequest = null;
            int savedOffset = scrollOffset;
            selectIndex(currentIndex, true);
            scrollOffset = savedOffset;
            refresh(false);
        }
    }

    /**
     * A failed map request in mode 1 with no map yet goes back and still reaches the superclass
     * handler. A failed type-1 request clears needsGeocoding, so the rebuild takes the other
     * coordinate branch and does not geocode again. Type 1 returns without the superclass handler.
     * Type 23 clears pendingRequest, and any error code other than 70 just refreshes.
     */
    public void onRequestError(Request request, int type, int errorCode, Object result) {
        if (type == 31 && mode == 1 && mapImage == null) {
            Lightpilot.goBack();
        } else {
            if (type == 1) {
                PointOfInterest pointofinterest = (PointOfInterest) items.elementAt(currentIndex);
                if (pointofinterest instanceof MovingPlace) {
                    ((MovingPlace) pointofinterest).needsGeocoding = false;
                }
                selectIndex(currentIndex, true);
                return;
            }
            if (type == 23) {
                pendingRequest = null;
                if (errorCode != 70) {
                    refresh(false);
                    return;
                }
            }
        }
        super.onRequestError(request, type, errorCode, result);
    }

    /**
     * Sets title and description on the first traffic message with a matching id and stops there;
     * places are skipped. Once its title is non-null, buildAddressInfo shows the details instead
     * of the loading line. With repaint set, the entry is rebuilt and the progress dialog closed
     * even when no id matched.
     */
    public void updateName(int id, String title, String description, boolean repaint) {
        for (int index = 0; index < items.size(); index++) {
            Object obj = items.elementAt(index);
            if (obj instanceof TrafficMessage) {
                TrafficMessage trafficmessage = (TrafficMessage) obj;
                if (trafficmessage.id == id) {
                    trafficmessage.title = title;
                    trafficmessage.description = description;
                    break;
                }
            }
        }

        if (repaint) {
            selectIndex(currentIndex, true);
            Lightpilot.hideProgress();
        }
    }

    /**
     * Header height is a fixed 26-pixel band, plus a title row of text height plus 4 but at least
     * 32, plus one font line and 3 for a subheading, plus the pager row and 4. Example: a 20-pixel
     * title with no subheading or pager gives 26 + max(24, 32) = 58. The title wraps 36 pixels
     * short of the screen width, leaving room for the icon painted at the right.
     */
    public void layoutHeader() {
        headerHeight = 0;
        titleBlock = new TextBlock(title, skin.boldFont, width - 24 - 12);
        headerHeight += 26 + Math.max(4 + titleBlock.getHeight(), 32);
        if (subheading != null) {
            headerHeight += skin.font.height + 3;
        }
        if (pager.visible) {
            int contentWidth = getContentWidth();
            // The pager is centred at half the content width; with content 240 it spans x 60 to
            // 180.
            pager.setBounds(contentWidth / 4, headerHeight, contentWidth / 2, skin.buttonHeight);
            headerHeight += pager.height + 4;
        }
    }

    /**
     * Paints the header below the fixed 26-pixel band, using a solid fill when both colours match
     * and a gradient otherwise, with a fading strip drawn at its lower edge. The local width is
     * the content width and hides the screen's width field. items must hold an entry at
     * currentIndex.
     */
    public void paintTitle(Graphics g, int titleTopColor, int titleBottomColor, int titleTextColor, Image image) {
        int top = 26;
        int height = headerHeight - top;
        int textheight = titleBlock.getHeight();
        int rowHeight = Math.max(4 + textheight, 32);
        int width = getContentWidth();
        if (titleTopColor == titleBottomColor) {
            g.setColor(titleTopColor);
            g.fillRect(0, top, width, height);
        } else {
            TextUtil.fillGradient(g, 0, top, width, height, titleTopColor, titleBottomColor);
        }
        TextUtil.drawImage(g, "/titleFading.png", 0, (top + height) - 0, width, 0);
        g.setColor(titleTextColor);
        // Centres the title in its row: a 20-pixel text in a 32-pixel row starts at 26 + 1 + 6 =
        // 33.
        titleBlock.paint(g, 4, (top + 1) + (rowHeight - textheight) / 2);
        Object object = items.elementAt(currentIndex);
        // The icon is centred on the middle of the title row, 4 pixels in from the right edge.
        int x = width - 4;
        int y = top + rowHeight / 2;
        if (object instanceof PointOfInterest) {
            PointOfInterest pointofinterest = (PointOfInterest) object;
            if (mode == 2) {
                TurnInstruction.drawFlag(g, x, y, !sideFlag, compactFlag, flagVariant, 10);
            } else {
                pointofinterest.drawIcon(g, x, y, 10);
            }
        } else {
            TrafficMessage trafficmessage = (TrafficMessage) object;
            trafficmessage.draw(g, x, y, 10);
        }
        if (subheading != null) {
            // Right-to-left settings align the subheading to the right, using the same 4-pixel
            // margin.
            if (Settings.get().rightToLeft) {
                skin.font.drawString(g, subheading, width - 4 - skin.font.stringWidth(subheading), top + rowHeight);
            } else {
                skin.font.drawString(g, subheading, 4, top + rowHeight);
            }
        }
        if (pager.visible) {
            pager.paint(g, pager.x, pager.y);
        }
    }

    /**
     * Draws the body 8 pixels in and 8 below the header, moved up by scrollOffset, before the
     * superclass paint, so anything that paint draws lands on top of the text.
     */
    public void paint(Graphics g) {
        g.setColor(Colors.colors[3]);
        infoBlock.paint(g, 8, headerHeight + 8 - scrollOffset);
        super.paint(g);
    }

    /**
     * Rebuilds everything shown for items[index] and sets contentHeight and invalidated. initial
     * chooses which screen id goes into lightState. scrollOffset is reset to 0, so callers that
     * keep their scroll position save and restore it around the call. title and subheading must be
     * set before layoutHeader runs at the end.
     */
    private void selectIndex(int index, boolean initial) {
        subheading = null;
        Object obj = items.elementAt(index);
        lightState = initial ? Lightpilot.getPreviousScreen() : Lightpilot.getCurrentScreen();
        subWidgets.removeAllElements();
        currentIndex = index;
        scrollOffset = 0;
        if (obj instanceof PointOfInterest) {
            PointOfInterest pointofinterest = (PointOfInterest) obj;
            // Wait until the positioning service exists and has a position
            while (Lightpilot.gps == null || Lightpilot.gps.position == null) {
                // The interrupt is ignored and polling repeats every 500 ms; the method does not
                // go on until a position exists, and the code below relies on Lightpilot.gps being
                // non-null.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interruptedexception) {
                    ;
                }
            }

            int indent = 8;
            int headerColor = Colors.colors[4];
            Account account = null;
            SearchResult searchresult = pointofinterest instanceof SearchResult ? (SearchResult) pointofinterest : null;
            AddressData addressdata = pointofinterest.address;
            Coordinate coordinate = pointofinterest.position;
            String tags = pointofinterest.tags;
            String website = pointofinterest.website;
            // Result types 2 and 3 mark home and work. Both skip the address and far-away fetch
            // conditions and the coordinate section, and home also hides the distance section.
            boolean isHome = (searchresult != null) && (searchresult.resultType == 2);
            boolean isWork = (searchresult != null) && (searchresult.resultType == 3);
            Route route = Lightpilot.routes.getActiveRoute();
            boolean onRoute = (route != null) && (route.isInRoute(pointofinterest));
            title = pointofinterest.getTitle();
            // The first match wins: a search category name, then the folder for kind 4, then fixed
            // strings for kinds 6 and 5; any other kind has no subheading.
            if (searchresult != null && searchresult.getCategoryName() != null) {
                subheading = searchresult.getCategoryName();
            } else if (pointofinterest.kind == 4) {
                subheading = pointofinterest.folder;
            } else if (pointofinterest.kind == 6) {
                subheading = Strings.text[529];
            } else if (pointofinterest.kind == 5) {
                subheading = Strings.text[531];
            }
            // The map is kept only while the item is within 3000 of the map position; a missing
            // coordinate on either side drops it.
            if (position == null || coordinate == null || position.distanceTo(coordinate) > 3000) {
                mapImage = null;
            }
            // The route strings are kept only while the item stays within 20 of where they were
            // received.
            if (cachedPosition == null || coordinate == null || cachedPosition.distanceTo(coordinate) > 20) {

                carName = null;
                carDetail = null;
                pedestrianName = null;
                pedestrianDetail = null;
            }
            // A positive iconIndex is compared with the clock in seconds. For example, iconIndex
            // 1000 with the clock at 1001 drops the icon, which can then let needsExtra trigger a
            // fetch.
            if (pointofinterest.icon != null && pointofinterest.iconIndex > 0 && (System.currentTimeMillis() / 1000L) > pointofinterest.iconIndex) {
                pointofinterest.icon = null;
            }
            // Phone and subtitle are shown once in a message dialog and set to null on the place,
            // so later rebuilds do not show them again; when both are present they are joined by a
            // colon and a blank line.
            if (pointofinterest.phone != null || pointofinterest.subtitle != null) {
                StringBuffer stringbuffer = new StringBuffer();
                if (pointofinterest.phone != null) {
                    stringbuffer.append(TextUtil.format(401, pointofinterest.phone));
                    if (pointofinterest.subtitle != null) {
                        stringbuffer.append(":\n\n");
                    }
                    pointofinterest.phone = null;
                }
                if (pointofinterest.subtitle != null) {
                    stringbuffer.append(pointofinterest.subtitle);
                    pointofinterest.subtitle = null;
                }
                Lightpilot.showMessage(Strings.text[5], stringbuffer.toString(), null);
            }
            boolean needsExtra = (pointofinterest.extra != 0 && pointofinterest.icon == null);
            boolean searchProvider = (searchresult != null && searchresult.providerId != 0);
            boolean movingProvider = (pointofinterest instanceof MovingPlace) && pointofinterest.providerId != 0;

            boolean needsAddress = pointofinterest.address == null && coordinate != null && !isHome && !isWork;

            // The far-away condition needs a GPS fix and more than 100 between the GPS position
            // and the place. It applies only in mode 0, and never for places on the active route,
            // home or work.
            boolean farAway = (Lightpilot.gps.hasFix() && coordinate != null && Lightpilot.gps.position.distanceTo(coordinate) > 100) && !onRoute && !isHome && !isWork && mode == 0;

            if ((needsExtra || searchProvider || movingProvider || needsAddress || farAway)) {
                // At most one fetch per selection (needsRefresh), none in mode 1, and none while
                // an earlier one is pending.
                if (needsRefresh && mode != 1 && pendingRequest == null) {
                    needsRefresh = false;
                    // Width for the place info is the body width, or two fifths of the content
                    // width for a MovingPlace whose type is not 12; a 240-pixel content area gives
                    // 224 or 96.
                    int requestWidth = getContentWidth() - 16;
                    if ((pointofinterest instanceof MovingPlace) && ((MovingPlace) pointofinterest).getType() != 12) {
                        requestWidth = 2 * getContentWidth() / 5;
                    }
                    // The place's own origin is used first; the GPS position is used only with a
                    // fix, and otherwise the origin passed on stays null.
                    Coordinate origin = pointofinterest.getOrigin();
                    if (origin == null && Lightpilot.gps.hasFix()) {
                        origin = Lightpilot.gps.position;
                    }
                    pendingRequest = Request.fetchPlaceInfo(pointofinterest, requestWidth, origin, Settings.routeProfile, searchProvider, movingProvider, pointofinterest.position != null && pointofinterest.address == null, false, this);
                }
            }
            infoBlock = new TextBlock(skin.font, getContentWidth() - 16);
            // A MovingPlace shows its icon first, with alignment set to 1; other places show it
            // later, after the tags and website section.
            if ((pointofinterest instanceof MovingPlace) && pointofinterest.icon != null) {
                infoBlock.alignment = 1;
                infoBlock.addImage(pointofinterest.icon);
                infoBlock.addSpace(pointofinterest.icon.getHeight() + 4);
                infoBlock.addSpace(8);
            }
            // Account data for the country code decides the city and zip order, whether area is
            // shown and the country line; without an account the raw code is shown if non-empty.
            // Street, district, city and area are read with no null check.
            if (addressdata != null) {
                infoBlock.addHeader((new StringBuffer()).append(Strings.text[39]).append(":").toString(), skin.boldFont, headerColor, 0);
                account = Account.lookup(addressdata.countryCode);
                String line = addressdata.getStreet();
                if (line.length() > 0) {
                    infoBlock.addText(line, indent);
                }
                line = addressdata.district;
                // District is skipped when it is empty, equal to the city or "-"; otherwise it is
                // shown in parentheses.
                if (!line.equals("") && !line.equals(addressdata.city) && !line.equals("-")) {
                    infoBlock.addText((new StringBuffer()).append("(").append(line).append(")").toString(), indent);
                }
                line = addressdata.city;
                // City "X" with zip "123" becomes "X 123" when cityFirst and "123 X" otherwise;
                // trim removes the spare space when one part is empty.
                if (account != null && account.cityFirst) {
                    line = (new StringBuffer()).append(line).append(" ").append(addressdata.zipCode).toString();
                } else {
                    line = (new StringBuffer()).append(addressdata.zipCode).append(" ").append(line).toString();
                }
                line = line.trim();
                if (line.length() > 0) {
                    infoBlock.addText(line, indent);
                }
                if (account == null || !account.hideArea) {
                    line = addressdata.area;
                    if (line.length() > 0 && !line.equals(addressdata.city)) {
                        infoBlock.addText(line, indent);
                    }
                }
                if (account != null) {
                    infoBlock.addText(account.displayName, indent);
                } else if (addressdata.countryCode != null && addressdata.countryCode.length() > 0) {
                    infoBlock.addText(addressdata.countryCode, indent);
                }
            } else if (pendingRequest != null) {
                infoBlock.addText((new StringBuffer()).append(Strings.text[262]).append("...").toString(), indent);
            }
            // The header string changes once car or pedestrian results exist; the straight-line
            // distance row always comes first.
            if (pointofinterest.position != null && mode == 0 && Lightpilot.gps.hasFix() && !isHome && !onRoute) {
                infoBlock.addSpace(8);
                
                infoBlock.addHeader((new StringBuffer()).append(carName == null && pedestrianName == null ? Strings.text[36] : Strings.text[37]).append(":").toString(), skin.boldFont, headerColor, 0);
                infoBlock.addIcon("birdway_22x22", indent);
                infoBlock.addDistance(pointofinterest);
               
                if (carName != null || pedestrianName != null) {
                    
                    // Names start 8 pixels after the 22-pixel icon, and details start after the
                    // wider name plus one font height, so both detail columns line up. Example:
                    // indent 8, names 50 and 70 wide and font height 12 give nameX 38 and detailX
                    // 120.
                    int nameX = (indent + 22) + 8;
                    int detailX = nameX + skin.font.height + Math.max(carName == null ? 0 : skin.font.stringWidth(carName), pedestrianName == null ? 0 : skin.font.stringWidth(pedestrianName));

                    if (carName != null) {
                        infoBlock.addSpace(4);
                        infoBlock.addIcon("car_22x22", indent);
                        infoBlock.addLabel(carName, skin.font, nameX, false);
                        infoBlock.addLabel(carDetail, skin.font, detailX, true);
                        
                    }
                    if (pedestrianName != null) {
                        infoBlock.addSpace(4);
                        infoBlock.addIcon("iPedestrian_22x22", indent);
                        infoBlock.addLabel(pedestrianName, skin.font, nameX, false);
                        infoBlock.addLabel(pedestrianDetail, skin.font, detailX, true);
                    }
                }
            }
            if (tags != null || website != null) {
                infoBlock.addSpace(8);
                infoBlock.addHeader((new StringBuffer()).append(Strings.text[623]).append(":").toString(), skin.boldFont, headerColor, 0);
                if (tags != null) {
                    // Tags are split on ';' and at most the first five are listed, each with the
                    // same label.
                    DelimitedList delimitedlist = new DelimitedList(pointofinterest.tags, ';');
                    int count = delimitedlist.count();
                    if (count > 5) {
                        count = 5;
                    }
                    for (int tagIndex = 0; tagIndex < count; tagIndex++) {
                        infoBlock.addText((new StringBuffer()).append(Strings.text[35]).append(": ").append(delimitedlist.next()).toString(), indent);
                    }

                }
                if (website != null) {
                    infoBlock.addText((new StringBuffer()).append(Strings.text[40]).append(": ").append(website).toString(), indent);
                }
            }
            if (!(pointofinterest instanceof MovingPlace) && pointofinterest.icon != null) {
                infoBlock.addSpace(8);
                infoBlock.addImage(pointofinterest.icon);
                infoBlock.addSpace(pointofinterest.icon.getHeight() + 4);
            }

            // A short description goes here, above the coordinates; a long one is added at the end
            // instead. In both places the header is left out when isBold is true.
            boolean shortText = pointofinterest.isShortText();
            if (shortText) {
                infoBlock.addSpace(8);
                if (!pointofinterest.isBold()) {
                    infoBlock.addHeader((new StringBuffer()).append(Strings.text[624]).append(":").toString(), skin.boldFont, headerColor, 0);
                }
                infoBlock.addText(pointofinterest.description, indent);
            }
            // Spacing goes before the map only when something comes before it, so an otherwise
            // empty body starts with the image.
            if (mapImage != null) {
                if (infoBlock.getHeight() > 0) {
                    infoBlock.addSpace(8);
                }
                infoBlock.addImage(mapImage);
                infoBlock.addSpace(mapImage.getHeight() + 4);
            }
            infoHeight = infoBlock.getHeight();
            if ((mode == 0 || mode == 2) && !isHome && !isWork) {
                if (infoBlock.getHeight() > 0) {
                    infoBlock.addSpace(8);
                }
                infoBlock.addHeader((new StringBuffer()).append(Strings.text[65]).append(":").toString(), skin.boldFont, headerColor, 0);
                if (coordinate == null) {
                    // A MovingPlace with no coordinate, still flagged for geocoding and with no
                    // provider, shows a progress line and starts a geocode of its address. The
                    // type-1 handlers clear the flag and end the geocoding.
                    if ((pointofinterest instanceof MovingPlace) && ((MovingPlace) pointofinterest).needsGeocoding && pointofinterest.providerId == 0) {
                        infoBlock.addText((new StringBuffer()).append(Strings.text[269]).append("...").toString(), indent);
                        AddressData address = pointofinterest.address;
                        PointOfInterest target = pointofinterest;
                        Request.geocode(address, true, target, this);
                    } else {
                        infoBlock.addText(Strings.text[467], indent);
                    }
                } else {
                    // Each label loses one trailing period, if present, before a colon is added.
                    String latLabel = !Strings.text[6].endsWith(".") ? Strings.text[6] : Strings.text[6].substring(0, Strings.text[6].length() - 1);
                    String lonLabel = !Strings.text[7].endsWith(".") ? Strings.text[7] : Strings.text[7].substring(0, Strings.text[7].length() - 1);
                    // The column is measured with the full labels. When the wider truncated value
                    // plus valueX is larger than the body width, values go at twice the indent
                    // instead. For example, body 224, valueX 60 and value width 170 give 230, so
                    // the values move to x 16.
                    int valueX = indent + Math.max(skin.font.stringWidth((new StringBuffer()).append(Strings.text[6]).append(":").toString()), skin.font.stringWidth((new StringBuffer()).append(Strings.text[7]).append(":").toString())) + 8;
                    boolean wrapValues = Math.max(skin.font.stringWidth(skin.font.truncate(coordinate.latitudeText(), infoBlock.getWidth() - valueX)), skin.font.stringWidth(skin.font.truncate(coordinate.longitudeText(), infoBlock.getWidth() - valueX))) + valueX > infoBlock.getWidth();
                    infoBlock.addLabel((new StringBuffer()).append(latLabel).append(":").toString(), skin.font, indent, wrapValues);
                    infoBlock.addLabel(coordinate.latitudeText(), skin.font, wrapValues ? indent * 2 : valueX, true);
                    infoBlock.addLabel((new StringBuffer()).append(lonLabel).append(":").toString(), skin.font, indent, wrapValues);
                    infoBlock.addLabel(coordinate.longitudeText(), skin.font, wrapValues ? indent * 2 : valueX, true);
                }
            }
            if (!shortText && pointofinterest.description != null) {
                infoBlock.addSpace(8);
                if (!pointofinterest.isBold()) {
                    infoBlock.addHeader((new StringBuffer()).append(Strings.text[624]).append(":").toString(), skin.boldFont, headerColor, 0);
                }
                infoBlock.addText(pointofinterest.description, indent);
            }
            // Mode 1 gets only the back soft key. Otherwise a second soft key with command 66
            // appears when the full menu has entries, and menuIndicator is 1 when the short menu
            // has entries and there are no sub-widgets.
            if (mode == 1) {
                menuIndicator = 0;
                setSoftKeys(Strings.text[147], (short) 0, null, (short) -1);
            } else {
                Vector vector = pointofinterest.buildMenu(variant);
                if (vector.size() > 0 && subWidgets.size() == 0) {
                    menuIndicator = 1;
                } else {
                    menuIndicator = 0;
                }
                vector = pointofinterest.buildFullMenu(variant, getMenuMode(), this);
                if (vector.size() > 0) {
                    setSoftKeys(Strings.text[147], (short) 0, Strings.text[153], (short) 66);
                } else {
                    setSoftKeys(Strings.text[147], (short) 0, null, (short) -1);
                }
            }
        } else {
            infoBlock = buildAddressInfo((TrafficMessage) obj);
        }
        // The pager is re-added first, then each sub-widget is moved below the header and the
        // first one gets focus; subWidgets was emptied earlier in this method, so offsets are
        // never added twice.
        infoBlock.framed = false;
        layoutHeader();
        removeAllWidgets();
        addWidget(pager);
        setFocusedWidget(-1);
        for (int widgetIndex = 0; widgetIndex < subWidgets.size(); widgetIndex++) {
            MenuItem menuitem = (MenuItem) subWidgets.elementAt(widgetIndex);
            menuitem.autoLayout = false;
            menuitem.y += headerHeight + 8;
            addWidget(menuitem);
            if (widgetIndex == 0) {
                menuitem.focused = true;
            }
        }

        // Header, body and 16 pixels of margin (8 above and 8 below): 58 + 300 + 16 = 374.
        contentHeight = headerHeight + infoBlock.getHeight() + 16;
        invalidated = true;
    }

    /**
     * A message whose title is null counts as not loaded yet. It shows a loading line and, once
     * per needsRefresh, fetches details for the whole items list under a progress dialog;
     * updateName later fills in the texts. The navigate soft key uses command 3, which onEvent
     * handles.
     */
    private TextBlock buildAddressInfo(TrafficMessage trafficmessage) {
        menuIndicator = 0;
        if (canNavigate(trafficmessage)) {
            setSoftKeys(Strings.text[147], (short) 0, Strings.text[137], (short) 3);
        } else {
            setSoftKeys(Strings.text[147], (short) 0, null, (short) -1);
        }
        TextBlock textblock = new TextBlock(skin.font, getContentWidth() - 16);
        int indent = 8;
        int headerColor = Colors.colors[4];
        title = trafficmessage.getHeading();
        if (trafficmessage.title != null) {
            textblock.addHeader((new StringBuffer()).append(Strings.text[643]).append(":").toString(), skin.boldFont, headerColor, 0);
            textblock.addText(trafficmessage.description, indent);
            // A non-negative distanceFrom gives a driving-distance row; otherwise, with a GPS fix,
            // a straight-line distance to locations[0] is shown, so that array must have an
            // element in that case.
            if (trafficmessage.distanceFrom >= 0) {
                textblock.addSpace(8);
                textblock.addHeader((new StringBuffer()).append(Strings.text[36]).append(":").toString(), skin.boldFont, headerColor, 0);
                textblock.addIcon("car_22x22", indent);
                textblock.addTrafficDistance(trafficmessage);
            } else if (Lightpilot.gps.hasFix()) {
                textblock.addSpace(8);
                textblock.addHeader((new StringBuffer()).append(Strings.text[36]).append(":").toString(), skin.boldFont, headerColor, 0);
                textblock.addIcon("birdway_22x22", indent);
                textblock.addBirdDistance(trafficmessage.locations[0]);
            }
            String text = trafficmessage.title;
            // The title gets its own section only when it is non-empty; the description always
            // leads the body.
            if (text != null && text.length() > 0) {
                textblock.addSpace(8);
                textblock.addHeader((new StringBuffer()).append(Strings.text[642]).append(":").toString(), skin.boldFont, headerColor, 0);
                textblock.addText(text, indent);
            }
            text = trafficmessage.getTimeText();
            if (text != null) {
                textblock.addSpace(8);
                textblock.addHeader((new StringBuffer()).append(Strings.text[640]).append(":").toString(), skin.boldFont, headerColor, 0);
                textblock.addText(text, indent);
            }
        } else {
            textblock.addLine((new StringBuffer()).append(Strings.text[260]).append("...").toString());
            if (needsRefresh) {
                needsRefresh = false;
                Request request = Request.fetchDetails(items, this);
                Lightpilot.showProgress(Strings.text[260], request);
            }
        }
        return textblock;
    }

    /**
     * For a place, returns its full menu. For a traffic message, returns the single navigate
     * command (action 3) when canNavigate allows it, and an empty list otherwise.
     */
    public Vector buildMenu() {
        Object obj = items.elementAt(currentIndex);
        if (obj instanceof PointOfInterest) {
            PointOfInterest pointofinterest = (PointOfInterest) obj;
            return pointofinterest.buildFullMenu(variant, getMenuMode(), this);
        }
        TrafficMessage trafficmessage = (TrafficMessage) obj;
        Vector vector = new Vector();
        if (canNavigate(trafficmessage)) {
            vector.addElement(new MenuCommand(Strings.text[137], (short) 3, Colors.commandColors));
        }
        return vector;
    }

    private boolean canNavigate(TrafficMessage trafficmessage) {
        // Navigation needs location data and is refused when lightState is 3, the screen that
        // onEvent casts to NavigationScreen.
        return lightState != 3 && trafficmessage.locations != null;
    }

    /**
     * Handles item keys and paging and returns true for them; every other key goes to the
     * superclass. The two large codes run place actions 12 and 142, only for kinds 4 to 6 and only
     * for places with tags, respectively.
     */
    public boolean onKey(int key, boolean repeat) {
        Object obj = items.elementAt(currentIndex);
        PointOfInterest pointofinterest = (obj instanceof PointOfInterest) ? ((PointOfInterest) obj) : null;
        switch (key) {
            default:
                return super.onKey(key, repeat);

            case 268435206:
                if (pointofinterest != null && (pointofinterest.kind == 4 || pointofinterest.kind == 5 || pointofinterest.kind == 6)) {
                    pointofinterest.onAction((short) 12, null);
                }
                break;

            case 268435207:
                if (pointofinterest != null && pointofinterest.tags != null) {
                    pointofinterest.onAction((short) 142, null);
                }
                break;

            case 8:
                if (pointofinterest != null && mode != 1) {
                    pointofinterest.openMenu(variant, false, null);
                }
                break;

            case 5:
            case 2:
                // Keys 5 and 2 move the pager when it is visible; a new index rebuilds with
                // needsRefresh set, so a fetch may start. With no pager, key 2 goes back and key 5
                // does nothing.
                if (pager.visible) {
                    pager.handleKey(key, repeat);
                    if (pager.getSelected() != currentIndex) {
                        needsRefresh = true;
                        selectIndex(pager.getSelected(), true);
                        refresh(false);
                    }
                } else if (key == 2) {
                    Lightpilot.goBack();
                }
                break;
        }
        return true;
    }

    /**
     * True while a map image is cached; selectIndex clears it when the entry is more than 3000
     * from the map position.
     */
    public boolean hasImage() {
        return mapImage != null;
    }
}
