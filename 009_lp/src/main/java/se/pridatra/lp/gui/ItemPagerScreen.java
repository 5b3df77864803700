/*
 * Shows one or more place items or traffic messages as pages of a detail screen, with a pager row
 * to pick the page. The static entry points fetch the single instance held as screen 6, load the
 * item vector, clear the details cached for the previous item and open the screen. showPage builds
 * the info panel for the current page and may start a server request for more details. Replies
 * come back through onResult and showMessage, which store the new data and rebuild the same page.
 * layoutPage sets the header height that paintTitleBar, paintItems and the widget layout all rely
 * on, so it runs after title and subtitle are set.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.Favorite;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ChoiceRow;

/**
 * Detail pager screen; every static helper below casts Lightpilot.getScreen(6) to this class, so
 * screen 6 must be an ItemPagerScreen.
 */
public class ItemPagerScreen extends BaseScreen {


    /**
     * One label per item in the list, visible only when there are two or more items; its selected
     * index chooses the page that showPage builds.
     */
    private ChoiceField pager;
    

    /**
     * Set when a new list is shown or the page changes, and cleared as soon as a details request
     * is started, so rebuilding the same page for a redraw does not start a second request.
     */
    private boolean needsRefresh;


    /**
     * Destination details request in flight; while it is non-null no new request starts and a
     * waiting line takes the place of the address. It is cleared when a reply or message for event
     * 23 arrives.
     */
    private ServerRequest pendingRequest;

    /**
     * Mixed list of PlaceItem and TrafficMessage objects; any element that is not a PlaceItem is
     * cast to TrafficMessage.
     */
    private Vector items4;
    private int pageIndex;
    private Vector subWidgets = new Vector();
    /**
     * Rebuilt by every showPage and drawn by paintItems just below the header.
     */
    private ItemList infoPanel;

    /**
     * Position that came with mapImage; showPage drops the image when the item lies more than 3000
     * m from it.
     */
    private GeoPoint lastFix;

    private Image mapImage;

    /**
     * Item coordinate at the time the travel lines arrived; the lines are dropped once the item is
     * more than 20 m away from it.
     */
    private GeoPoint lastLocation = null;

    /**
     * Car and pedestrian text lines from a details reply (payload elements 2 to 5), shown in the
     * location section.
     */
    private String carLine1 = null;

    private String carLine2 = null;

    private String pedLine1 = null;

    private String pedLine2 = null;
    /**
     * Selects the page style: mode 1 starts no details requests and offers only the back key, mode
     * 2 draws a route flag instead of the item icon, and the location section appears only in mode
     * 0.
     */
    private int viewMode;
    /**
     * Panel height up to the start of the coordinates section; onResult for event 31 scrolls to
     * the old value so the view lands where the new map image is inserted.
     */
    private int contentHeight2;
    /**
     * Screen id taken when the page was built; hasRouteAction hides the route command when it is
     * 3, the id fetched as MapScreen in handleEvent.
     */
    private int pageSource;

    /**
     * Wrapped title text built by layoutPage, 36 px narrower than the screen width to leave room
     * for the icon.
     */
    private ItemList titleLabel;

    /**
     * Flag drawing settings passed to TurnInstruction.drawFlagAt in view mode 2; forward is passed
     * inverted.
     */
    private boolean forward = true;
    private boolean routeFlag = false;
    private int routeStyle = 0;

    /**
     * The pager is the only widget at first; it is disabled and nothing is selected until a page
     * is built.
     */
    public ItemPagerScreen(GameScreen d) {
        super(d, 7, 6);
        pager = new ChoiceField(this, null);
        pager.enabled = false;
        addItem(pager);
        selectItem(-1);
    }

    public void onFrame(int step) {
    }

    /**
     * Lays out only the header when there is no list or pageIndex is past its end (for example a
     * one-item list after a three-item list left on page 2); otherwise rebuilds the current page.
     * Always reports true.
     */
    public boolean shouldRebuild() {
        if (items4 == null || pageIndex >= items4.size()) {
            layoutPage();
        } else {
            showPage(pageIndex, true);
        }
        return true;
    }

    /**
     * Shows a single item with route flag settings, then calls prepareSave on it after the screen
     * has been opened.
     */
    public static void showItemFull(PlaceItem item, boolean save, int mode,
                                    int goBack, boolean forward, boolean reverse, int preferredStyle) {
        Vector temp = new Vector();
        temp.addElement(item);
        showItemList(temp, save, mode, goBack, forward, reverse, preferredStyle);
        item.prepareSave();
    }

    public static void showItems(Vector items2, boolean save, int mode, int goBack) {
        showItemList(items2, save, mode, goBack, false, false, 0);
    }

    /**
     * Each field reset below drops data cached for the previously shown item, so a new list never
     * shows an old map image or old travel lines.
     */
    public static void showItemList(Vector items2, boolean save, int mode, int goBack, boolean forward, boolean reverse, int preferredStyle) {

        ItemPagerScreen p = (ItemPagerScreen) Lightpilot.getScreen(6);

        p.items4 = items2;
        p.needsRefresh = true;
        // With a single item the pager stays hidden and layoutPage reserves no row for it.
        p.pager.visible = (items2.size() > 1);
        p.viewMode = mode;
        p.mapImage = null;
        p.lastFix = null;
        p.carLine1 = null;
        p.carLine2 = null;
        p.pedLine1 = null;
        p.pedLine2 = null;
        p.lastLocation = null;
        p.forward = forward;
        p.routeFlag = reverse;
        p.routeStyle = preferredStyle;
        // One tab label per page: "n / total"
        Vector tabs3 = new Vector();

        // Labels are 1-based, so a three-item list gives "1 / 3", "2 / 3" and "3 / 3".
        for (int i = 0; i < items2.size(); i++) {
            tabs3.addElement("" + (i + 1) + " / " + items2.size());
        }
        p.pager.setLabels(tabs3);
        p.pager.setSelectedIndex(0);

        // Page 0 is selected on the pager; the page itself is built later when the screen asks for
        // a rebuild.
        Lightpilot.showScreen(6, save);
    }

    public static void showItem(PlaceItem item, boolean save, int mode, int goBack) {
        Vector temp = new Vector();
        temp.addElement(item);
        showItems(temp, save, mode, goBack);
        item.prepareSave();
    }

    public static void showPlace(TrafficMessage item, boolean save) {
        Vector temp = new Vector();
        temp.addElement(item);
        showItems(temp, save, 0, 0);
    }

    /**
     * Replaces the item on the current page and rebuilds it; rendering is false, so pageSource is
     * taken from the current screen id.
     */
    public static void replaceItem(PlaceItem item) {
        ItemPagerScreen p = (ItemPagerScreen) Lightpilot.getScreen(6);
        p.items4.setElementAt(item, p.pageIndex);
        p.showPage(p.pageIndex, false);
    }

    /**
     * Event 0 and event 39 apply to any page; all other events are handled by item type.
     */
    public void handleEvent(short what, Object payload) {

        // Events for the whole page
        if (what == 0) {
            Lightpilot.goBack();
            return;
        } else if (what == 39) {
            // A new page index forces a refresh so a details request may start; rendering is true
            // only when this screen is the current one.
            int p = pager.getSelectedIndex();
            if (pageIndex != p) {
                needsRefresh = true;
            }
            showPage(p, (Lightpilot.getCurrentScreenId() == 6));
            return;
        }

        // Is it a place item or a message item?
        Object o = items4.elementAt(pageIndex);
        if (o instanceof PlaceItem) {
            PlaceItem currentItem = (PlaceItem) o;

            //
            // Events for place items
            //
            switch (what) {

                // Each of these events is passed unchanged to the item's own runAction.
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
                    currentItem.runAction(what, null);
                    break;

                case 18:
                    AddressSearchScreen.searchAddress(-1, currentItem.address);
                    break;

                // Event 22 acts like key 8, which selects the item unless in view mode 1.
                case 22:
                    handleKey(8, false);
                    break;

                case 55:
                    {
                        ServerRequest r2 = ServerRequest.createAltPositionRequest(
                                currentItem.coordinate, this);
                        Lightpilot.runRequest(StringTable.strings[250], r2);
                        break;
                    }

                case 110:
                    {
                        // The elevation flag is set only in view mode 1 when the item's name
                        // equals one of four table strings; the image width matches the info panel
                        // width (content width minus 16).
                        int forecastSpotSize = 2;
                        boolean elevation = (viewMode == 1 &&
                                (StringTable.strings[48].equals(currentItem.getName()) ||
                                        StringTable.strings[31].equals(currentItem.getName()) ||
                                        StringTable.strings[50].equals(currentItem.getName()) ||
                                        StringTable.strings[49].equals(currentItem.getName())));
                        int width = (getContentWidth() - 16);
                        ServerRequest r = ServerRequest.createWeatherRequest(currentItem.coordinate,
                                forecastSpotSize, width, Colors.palette[2], elevation, this);
                        Lightpilot.runRequest(StringTable.strings[260], r);
                        break;
                    }

                case 159:
                    Lightpilot.goBack();
                    break;

                default:
                    break;
            }
        } else {

            //
            // Events for message items
            //
            TrafficMessage currentMessage = (TrafficMessage) o;
            switch (what) {

                // Show the message area on the map
                case 3:
                    // Shows the message's area on the screen held as id 3.
                    MapScreen m = (MapScreen) Lightpilot.getScreen(3);
                    m.showArea(currentMessage.buildArea(), null);

                    break;

                case 22:
                    handleKey(8, false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles replies by kind: 4 alert, 25 search results, 31 map data, 1 coordinate lookup, 23
     * destination details.
     */
    public void onResult(ServerRequest r, int what, Object payload) {
        if (what == 4) {
            Lightpilot.showAlert(StringTable.strings[184], (String) payload, null);
        } else if (what == 25) {
            // Non-empty results are added to the favourites screen and replace the shown list; an
            // empty result only redraws when a progress display is up.
            Vector results = (Vector) payload;

            if (results.size() > 0) {
                FavouritesScreen f = (FavouritesScreen) Lightpilot.getScreen(2);
                f.addDestinations(results);
                ItemPagerScreen.showItems((Vector) payload, false, viewMode, 0);
            } else {
                if (Lightpilot.isProgressShown()) {
                    Lightpilot.refresh();
                }
            }
        } else if (what == 31) { // Name, position and map image
            // Payload is name, position and map image; the scroll target is read before showPage
            // replaces contentHeight2, so it points where the image now begins.
            Object payload2[] = (Object[]) payload;

            int offset = contentHeight2;
            if (payload2[0] != null) {
                ((PlaceItem) items4.elementAt(pageIndex)).setName((String) payload2[0]);
            }
            lastFix = (GeoPoint) payload2[1];
            mapImage = (Image) payload2[2];
            showPage(pageIndex, true);
            scrollOffset = offset;
            Lightpilot.refresh();
        } else if (what == 1) {
            // The first place from the lookup reply supplies the favourite's coordinate; clearing
            // needsLookup stops showPage from issuing the lookup again. The page is rebuilt only
            // if that favourite is still the one shown.
            Object p[] = (Object[]) payload;
            PlaceItem p1 = ((CameraSite) p[0]).get(0);
            Favorite f2 = (Favorite) p[1];

            // Update the favourite position
            GeoPoint c = p1.coordinate;
            PlaceItem current = (PlaceItem) items4.elementAt(pageIndex);

            f2.needsLookup = false;
            f2.coordinate = c;
            if (f2 == current) {
                showPage(pageIndex, true);
                current.prepareSave();
            }
        } else if (what == 23) {  // Destination details
            // Travel lines are kept only when the reply is for the very item on screen (identity
            // compare), but the pending request is cleared either way so a later page can ask
            // again.
            Object payload2[] = (Object[]) payload;
            PlaceItem s2 = (PlaceItem) payload2[0];

            if (s2 == items4.elementAt(pageIndex)) {
                carLine1 = (String) payload2[2];
                carLine2 = (String) payload2[3];
                pedLine1 = (String) payload2[4];
                pedLine2 = (String) payload2[5];
                lastLocation = s2.coordinate;
            }
            pendingRequest = null;
			// The scroll position survives the rebuild, because showPage resets scrollOffset to 0.
			int offset = scrollOffset;
            showPage(pageIndex, true);
            scrollOffset = offset;
            refreshDisplay(false);
        }
    }

    /**
     * Intercepts some server messages before the base screen handles them.
     */
    public void showMessage(ServerRequest r, int what, int code, Object payload) {
        // In view mode 1 a message for event 31 with no map image yet sends the user back instead
        // of showing it.
        if ((what == 31) && (viewMode == 1) && (mapImage == null)) {
            Lightpilot.goBack();
        } else {
            // For a failed lookup the favourite is marked as no longer needing one, so the rebuild
            // shows the not-available text instead of asking again; the message is not passed on.
            if (what == 1) {
                Object o = items4.elementAt(pageIndex);
                if (o instanceof Favorite) {
                    ((Favorite) o).needsLookup = false;
                }
                showPage(pageIndex, true);
                return;
            }
            // A message for the details request clears the pending state; only code 70 reaches the
            // base handler, other codes just redraw.
            if (what == 23) {
                pendingRequest = null;
                if (code != 70) {
                    refreshDisplay(false);
                    return;
                }
            }
        }
        super.showMessage(r, what, code, payload);
    }

    /**
     * Updates the first traffic message with a matching id; setting roadName makes buildPlacePanel
     * show the details instead of requesting them.
     */
    public void updateField(int messageId, String title2, String text, boolean update) {
        for (int i = 0; i < items4.size(); i++) {
            Object o = items4.elementAt(i);
            if (o instanceof TrafficMessage) {
                TrafficMessage msg = (TrafficMessage) o;
                if (msg.messageId == messageId) {
                    msg.roadName = title2;
                    msg.summary = text;
                    break;
                }
            }

        }

        if (update) {
            showPage(pageIndex, true);
            Lightpilot.refresh();
        }
    }

    /**
     * Example: a one-line title 20 px high gives max(24, 32) = 32, so height = 58; a subtitle adds
     * one line plus 3 and a visible pager adds its height plus 4.
     */
    public void layoutPage() {
        // Label
        titleLabel = new ItemList(title, WidgetScreen.boldFont, width - 24 - 12);

        // Lay out top-down
        height = 26 + Math.max(4 + titleLabel.contentHeight(), 32);

        // Subtitle
        if (subtitle != null) {
            height += WidgetScreen.scrollMetrics.lineHeight + 3;
        }

        // Tab row
        if (pager.visible) {
            int contentWidth = getContentWidth();
            // The pager is centred at half the content width, starting a quarter of the way in.
            pager.setBounds(contentWidth / 4, height, contentWidth / 2, WidgetScreen.fontHeight);
            height += pager.height + 4;
        }
    }

    /**
     * Paints the header band from y = 26 down to height, with the title centred in the first
     * titleH pixels and the icon centred at the right edge.
     */
    public void paintTitleBar(Graphics g, int colour1, int colour2, int colour3, Image icon) {
        int y = 26;
        int h = height - y;
        int l = titleLabel.contentHeight();
        int titleH = Math.max(4 + l, 32);
        int width = getContentWidth();

        // Background gradient
        if (colour1 == colour2) {
            g.setColor(colour1);
            g.fillRect(0, y, width, h);
        } else {
            MapUtil.fillGradient(g, 0, y, width, h, colour1,
                    colour2);
        }

        // Title fade
        MapUtil.tileImage(g, "/titleFading.png", 0, y + h, width, 0);

        // Title text
        g.setColor(colour3);
        titleLabel.drawItems(g, 4, 1 + y + (titleH - l) / 2);

        Object o = items4.elementAt(pageIndex);
        if (o instanceof PlaceItem) {

            // Destination icon
            PlaceItem currentItem = (PlaceItem) o;
            if (viewMode == 2) {
                TurnInstruction.drawFlagAt(g, width - 4, y + titleH / 2, !forward, routeFlag, routeStyle, 10);
            } else {
                currentItem.drawIcon(g, width - 4, y + titleH / 2, 10);
            }
        } else {

            // Message icon
            TrafficMessage trafMsg = (TrafficMessage) o;
            trafMsg.draw(g, width - 4, y + titleH / 2, 10);
        }

        if (subtitle != null) {
            // Right-to-left locales align the subtitle against the right edge, 4 px in.
            if (Settings.getLocale().rightToLeft) {
                WidgetScreen.scrollMetrics.drawString(g, subtitle, width - 4 - WidgetScreen.scrollMetrics.measureWidth(subtitle),
                        y + titleH);
            } else {
                WidgetScreen.scrollMetrics.drawText(g, subtitle, 4, y + titleH);
            }
        }

        // Tabs
        if (pager.visible) {
            pager.paint(g, pager.posX, pager.posY);
        }
    }

    /**
     * The panel starts 8 px below the header and moves up with the scroll offset; base widgets are
     * painted over it.
     */
    public void paintItems(Graphics g) {
        g.setColor(Colors.palette[3]);
        infoPanel.drawItems(g, 8, height + 8 - scrollOffset);
        super.paintItems(g);
    }

    /**
     * rendering picks the previous screen id as the page source, because the screen is already
     * current when drawn; otherwise the current id is used.
     */
    private void showPage(int index, boolean rendering) {
        subtitle = null;
        Object o = items4.elementAt(index);
        pageSource = rendering ? Lightpilot.getPreviousScreenId() : Lightpilot.getCurrentScreenId();
        subWidgets.removeAllElements();

        // Page title
        pageIndex = index;
        // Each page starts scrolled to the top; callers that must keep the position save and
        // restore scrollOffset around this call.
        scrollOffset = 0;
        if (o instanceof PlaceItem) {
            PlaceItem currentItem = (PlaceItem) o;

            // Wait until the GPS receiver has a position object
            while (Lightpilot.gpsReceiver == null || Lightpilot.gpsReceiver.position == null) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }

            final int EXTEND_X = 8;
            int innerColour = Colors.palette[4];
            SearchResult searchResultSearch = (currentItem instanceof SearchResult) ? (SearchResult) currentItem : null;

            // Find out immediate on-screen properties of the destination
            Address a2 = currentItem.address;
            GeoPoint loc2 = currentItem.coordinate;
            String extraInfo = currentItem.extraInfo;
            String url = currentItem.url;
            // kind2 values 2 and 3 set these two flags, which turn off the address lookup, the
            // home distance request and the coordinates section.
            boolean isPhoneItem = (searchResultSearch != null) && (searchResultSearch.kind2 == 2);
            boolean isUrl = (searchResultSearch != null) && (searchResultSearch.kind2 == 3);
            Route r = Lightpilot.navigation.getRoute();
            // Items that are part of the active route get no home distance request and no location
            // section.
            boolean hasRoutePassed = (r != null) && r.containsItem(currentItem);
            
            title = currentItem.getName();
            // A search result's own text wins as subtitle; otherwise types 4, 6 and 5 give area
            // text or a fixed string, and other types have none.
            if ((searchResultSearch != null) && (searchResultSearch.getText() != null)) {
                subtitle = searchResultSearch.getText();
            } else {
                if (currentItem.type == 4)
                {
                    subtitle = currentItem.area;
                } else if (currentItem.type == 6) {
                    subtitle = StringTable.strings[499];
                } else if (currentItem.type == 5) {
                    subtitle = StringTable.strings[501];
                }
            }

            // Drop the map image if the item has moved too far from where it was fetched
            if ((lastFix == null) || (loc2 == null) || (lastFix.distanceMeters(loc2) > 3000)) {
                mapImage = null;
            }

            // Travel lines apply only to the spot they were computed for, so a move of more than
            // 20 m clears them.
            if((lastLocation == null) || (loc2 == null) || (lastLocation.distanceMeters(loc2) > 20))
            {
                carLine1 = null;
                carLine2 = null;
                pedLine1 = null;
                pedLine2 = null;
            }

            // Drop an expired icon
            if (currentItem.icon != null && currentItem.refCount > 0) {
                long currentUTC = System.currentTimeMillis() / 1000L;
                if (currentUTC > currentItem.refCount) {
                    currentItem.icon = null;
                }
            }

            // Display a message packed into the place item
            if ((currentItem.tag != null) || (currentItem.title != null)) {
                StringBuffer buf = new StringBuffer();
                if (currentItem.tag != null) {
                    buf.append(MapUtil.messageIdLookup(388, currentItem.tag));
                    if (currentItem.title != null) {
                        buf.append(":\n\n");
                    }
                    currentItem.tag = null;
                }
                if (currentItem.title != null) {
                    buf.append(currentItem.title);
                    currentItem.title = null;
                }
                Lightpilot.showAlert(StringTable.strings[3], buf.toString(), null);
            }

            // Decide whether to request destination details
            boolean needsMapExtra = (currentItem.extraValue != 0) && (currentItem.icon == null);
            boolean needsMapImage = (searchResultSearch != null) && ((searchResultSearch.priority != 0));
            boolean needsMapAddress = (currentItem instanceof Favorite) && (currentItem.priority != 0);
            boolean needsForward = (currentItem.address == null) && (loc2 != null) && !isPhoneItem && !isUrl;
            // The home distance is wanted only in view mode 0 with a GPS fix, and only when the
            // item is more than 100 m from the current position.
            boolean needsMapHome = Lightpilot.gpsReceiver.hasFix() && (loc2 != null)
                    && (Lightpilot.gpsReceiver.position.distanceMeters(loc2) > 100) && !hasRoutePassed &&
                    !isPhoneItem && !isUrl &&
                    (viewMode == 0);
            if (((needsMapExtra || needsMapImage || needsMapAddress ||
                            needsForward || needsMapHome)) &&
                   needsRefresh && viewMode != 1 && pendingRequest == null) {
                needsRefresh = false;
                
                // Favourites outside category 12 ask for a narrower image: on a 240 px screen 2 *
                // 240 / 5 = 96 instead of 224.
                int width = getContentWidth() - 16;
                if ((currentItem instanceof Favorite) && (((Favorite) currentItem).getCategory() != 12)) {
                    width = 2 * (getContentWidth()) / 5;
                }
                // The item's own reference point is used if it has one, else the current GPS
                // position, else none.
                GeoPoint referencePoint = currentItem.getReferencePosition();
                if ((referencePoint == null) && Lightpilot.gpsReceiver.hasFix()) {
                    referencePoint = Lightpilot.gpsReceiver.position;
                }
                pendingRequest = ServerRequest.createDestDetailsRequest(currentItem, width, referencePoint, Settings.volume,
                        needsMapImage, needsMapAddress, (currentItem.coordinate != null) && (currentItem.address == null), false, this);
            }

            // Now start drawing
            infoPanel = new ItemList(WidgetScreen.scrollMetrics, getContentWidth() - 16);
            // Show photo, if any
            if ((currentItem instanceof Favorite) && (currentItem.icon != null)) {
                infoPanel.imageAlign = 1;
                infoPanel.addImage(currentItem.icon);
                infoPanel.addSpacing(currentItem.icon.getHeight() + 4);
                infoPanel.addSpacing(8);
            }

            // ADDRESS
            if (a2 != null) {
                infoPanel.wrapText(StringTable.strings[37] + ":", WidgetScreen.boldFont, innerColour, 0);

                Country country4 = Country.findByCode(a2.countryCode);

                String street = a2.fullName();

                if (street.length() > 0) {
                    infoPanel.addIndentedText(street, EXTEND_X);
                }

                String secondStreetName = a2.alias;
                // The alias is shown in parentheses unless it is empty, "-" or the same as the
                // town name.
                if (!secondStreetName.equals("") && !secondStreetName.equals(a2.name) && !secondStreetName.equals("-")) {
                    infoPanel.addIndentedText("(" + secondStreetName + ")", EXTEND_X);
                }

                // Some countries put the town before the postcode
                String town = a2.name;
                String postcode2;

                // Featured countries put the town first: name "Lund" and note "22100" give "Lund
                // 22100", otherwise "22100 Lund"; trim removes the space when one part is empty.
                if (country4 != null && country4.featured) {
                    postcode2 = (town + " " + a2.note).trim();
                } else {
                    postcode2 = (a2.note + " " + town).trim();
                }

                if (postcode2.length() > 0) {
                    infoPanel.addIndentedText(postcode2, EXTEND_X);
                }

                // The county line is shown unless the country is known and marked hidden, and is
                // skipped when it repeats the town.
                boolean hasCounty = (country4 == null) || !country4.hidden;

                if (hasCounty) {
                    String cnty = a2.shortName;
                    if ((cnty.length() > 0) && !cnty.equals(town)) {
                        infoPanel.addIndentedText(cnty, EXTEND_X);
                    }
                }
                // An unknown country code is shown as raw text; an empty code adds no line.
                if (country4 != null) {
                    infoPanel.addIndentedText(country4.name, EXTEND_X);
                } else {
                    if ((a2.countryCode != null) && (a2.countryCode.length() > 0)) {
                        infoPanel.addIndentedText(a2.countryCode, EXTEND_X);
                    }
                }
            } // While the address is being requested, say so
            else if (pendingRequest != null) {
                infoPanel.addIndentedText(StringTable.strings[252] + "...", EXTEND_X);
            }

            // LOCATION
            if ((currentItem.coordinate != null) && (viewMode == 0) &&
                    Lightpilot.gpsReceiver.hasFix() && !isPhoneItem && !hasRoutePassed) {
                infoPanel.addSpacing(8);

                // The caption changes once travel lines are known, because the section then also
                // holds car and walking values.
                String caption = (carLine1 == null) && (pedLine1 == null)
                                ? StringTable.strings[34]
                                : StringTable.strings[35];

                infoPanel.wrapText(caption + ":", WidgetScreen.boldFont, innerColour, 0);

                infoPanel.addHeading("birdway_22x22", EXTEND_X);
                infoPanel.addLabel(currentItem);

                // Car and pedestrian lines, when known
                if (carLine1 != null || pedLine1 != null) {
                    // Column example: keys start at 8 + 22 + 8 = 38 px; values start after the
                    // wider of the two first lines plus one line height.
                    int keyW = EXTEND_X + 22 + 8;
                    int valueW = keyW + WidgetScreen.scrollMetrics.lineHeight +
                            Math.max(WidgetScreen.scrollMetrics.measureWidth(carLine1), WidgetScreen.scrollMetrics.measureWidth(pedLine1));

                    if (carLine1 != null) {
                        infoPanel.addSpacing(4);
                        infoPanel.addHeading("car_22x22", EXTEND_X);
                        infoPanel.addStyledText(carLine1, WidgetScreen.scrollMetrics, keyW, false);
                        infoPanel.addStyledText(carLine2, WidgetScreen.scrollMetrics, valueW, true);
                    }

                    if (pedLine1 != null) {
                        infoPanel.addSpacing(4);
                        infoPanel.addHeading("iPedestrian_22x22", EXTEND_X);
                        infoPanel.addStyledText(pedLine1, WidgetScreen.scrollMetrics, keyW, false);
                        infoPanel.addStyledText(pedLine2, WidgetScreen.scrollMetrics, valueW, true);
                    }

                }
            }

            // EXTRA
            if (extraInfo != null || url != null) {
                infoPanel.addSpacing(8);
                infoPanel.wrapText(StringTable.strings[593] + ":", WidgetScreen.boldFont, innerColour, 0);

                // At most five of the ';'-separated entries are shown, so seven entries give five
                // lines.
                if (extraInfo != null) {
                    Tokenizer t = new Tokenizer(currentItem.extraInfo, ';');
                    int count = t.countTokens();
                    int visibleCount = (count > 5) ? 5 : count;

                    for (int i = 0; i < visibleCount; i++) {
                        infoPanel.addIndentedText(StringTable.strings[33] + ": " + t.nextToken(), EXTEND_X);
                    }
                }

                if (url != null) {
                    infoPanel.addIndentedText(StringTable.strings[38] + ": " + url, EXTEND_X);
                }
            }

            // Icon for items other than favourites
            if (!(currentItem instanceof Favorite) && (currentItem.icon != null)) {

                infoPanel.addSpacing(8);
                infoPanel.addImage(currentItem.icon);
                infoPanel.addSpacing(currentItem.icon.getHeight() + 4);
            }

            // Description
            boolean hasNote = currentItem.hasShortText();
            if (hasNote) {
                infoPanel.addSpacing(8);

                if( !currentItem.hasHtmlNote())
                {
                    infoPanel.wrapText(StringTable.strings[594] + ":", WidgetScreen.boldFont, innerColour, 0);
                }
                infoPanel.addIndentedText(currentItem.note, EXTEND_X);
            }

            // Map image
            if (mapImage != null) {
                if (infoPanel.contentHeight() > 0) {
                    infoPanel.addSpacing(8);
                }
                infoPanel.addImage(mapImage);
                infoPanel.addSpacing(mapImage.getHeight() + 4);
            }

            // Recorded before the coordinates are added, so it marks where the next map image will
            // go.
            contentHeight2 = infoPanel.contentHeight();

            // LATITUDE & LONGITUDE
            if ((viewMode == 0 || viewMode == 2) &&
                    !isPhoneItem && !isUrl) {
                if (infoPanel.contentHeight() > 0) {
                    infoPanel.addSpacing(8);
                }
                infoPanel.wrapText(StringTable.strings[63] + ":",
                        WidgetScreen.boldFont, innerColour, 0);

                // A favourite that still needs a lookup and has priority 0 gets a lookup request
                // on every rebuild until a reply or message clears needsLookup.
                if (loc2 == null) {
                    if ((currentItem instanceof Favorite) && ((Favorite) currentItem).needsLookup &&
                            currentItem.priority == 0) {
                        infoPanel.addIndentedText(StringTable.strings[258] + "...", EXTEND_X);
                        ServerRequest.createAddressLookupRequest(currentItem.address, true, currentItem, this);
                    } else {
                        infoPanel.addIndentedText(StringTable.strings[448], EXTEND_X);
                    }
                } else {
                    // The value column starts 8 px after the wider of the two coordinate labels.
                    int keyW = EXTEND_X + Math.max(WidgetScreen.scrollMetrics.measureWidth(StringTable.strings[4] + ":"),
                            WidgetScreen.scrollMetrics.measureWidth(StringTable.strings[5] + ":")) + 8;

                    infoPanel.addStyledText(StringTable.strings[4] + ":", WidgetScreen.scrollMetrics, EXTEND_X, false);
                    infoPanel.addStyledText(loc2.getLatitudeText(), WidgetScreen.scrollMetrics, keyW, true);
                    infoPanel.addStyledText(StringTable.strings[5] + ":", WidgetScreen.scrollMetrics, EXTEND_X, false);
                    infoPanel.addStyledText(loc2.getLongitudeText(), WidgetScreen.scrollMetrics, keyW, true);
                }
            }

            // Description
            if (!hasNote && (currentItem.note != null)) {
                infoPanel.addSpacing(8);
                if( currentItem.hasHtmlNote() == false ) {
                        infoPanel.wrapText(StringTable.strings[594] + ":", WidgetScreen.boldFont, innerColour, 0);
                }

                infoPanel.addIndentedText(currentItem.note, EXTEND_X);
            }


            // View mode 1 offers only the back key; otherwise mode becomes 1 when the item has
            // save actions and no row widgets.
            if (viewMode == 1) {
                mode = 0;
                setSoftKeys(StringTable.strings[139], (short) 0,
                        null, (short) -1);
            } else {
                boolean showsAsFavourite = currentItem.addSaveAction(screenId).size() > 0;
                if (showsAsFavourite && (subWidgets.size() == 0)) {
                    mode = 1;
                } else {
                    mode = 0;
                }

                // Offer the options menu when the item has commands
                    Vector optionVector = currentItem.addWeatherAction(screenId, getCommandTarget(), this);

                    // The options key appears only when the item has commands; collectCommands
                    // returns this same command vector.
                    if (optionVector.size() > 0) {
                        setSoftKeys(StringTable.strings[139], (short) 0,
                                StringTable.strings[145], (short) 66);
                    } else {
                        setSoftKeys(StringTable.strings[139], (short) 0, null, (short) -1);
                    }
            }
        } else {
            // Traffic messages get their own panel and soft keys.
            infoPanel = buildPlacePanel((TrafficMessage) o);
        }

        // layoutPage must run after title and subtitle are set here, because the header height
        // depends on both.
        infoPanel.indented = false;
        layoutPage();

        // Layout table
        clearItems();
        addItem(pager);
        selectItem(-1);

        for (int i = 0; i < subWidgets.size(); i++) {
            ChoiceRow ci = (ChoiceRow) subWidgets.elementAt(i);

            ci.highlighted = false;

            // Row positions move down by the header height plus 8 to sit below it; the first row
            // gets focus.
            ci.posY += height + 8;
            addItem(ci);
            if (i == 0) {
                ci.focused = true;
            }
        }

        // Lay out top-down
        contentHeight = height + infoPanel.contentHeight() + 16;

        smoothScroll = true;
    }

    /**
     * A message with a road name is treated as fully loaded; without one the panel shows a waiting
     * line and requests details.
     */
    private ItemList buildPlacePanel(TrafficMessage message) {
        // Determine whether we can display a route
        mode = 0;
        if (hasRouteAction(message)) {
            setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[129], (short) 3);
        } else {
            setSoftKeys(StringTable.strings[139], (short) 0, null, (short) -1);
        }

        // Layout table
        ItemList panel = new ItemList(WidgetScreen.scrollMetrics, getContentWidth() - 16);
        final int EXTEND_X = 8;
        int innerColour = Colors.palette[4];

        title = message.getTypeText();
        if (message.roadName != null) {
            panel.wrapText(StringTable.strings[612] + ":", WidgetScreen.boldFont, innerColour, 0);
            panel.addIndentedText(message.summary, EXTEND_X);

            // A known start distance is shown as a driving distance; otherwise, with a GPS fix,
            // the straight-line distance to the message's first point is shown.
            if (message.startDistance >= 0) {
                panel.addSpacing(8);
                panel.wrapText(StringTable.strings[34] + ":", WidgetScreen.boldFont, innerColour, 0);

                panel.addHeading("car_22x22", EXTEND_X);
                panel.addNamedItem(message);
            } // GPS known?
            else if (Lightpilot.gpsReceiver.hasFix()) {
                panel.addSpacing(8);
                panel.wrapText(StringTable.strings[34] + ":", WidgetScreen.boldFont, innerColour, 0);

                panel.addHeading("birdway_22x22", EXTEND_X);
                panel.addPoint(message.points[0]);
            }

            // Road name
            String roadName = message.roadName;
            if (roadName != null && roadName.length() > 0) {
                panel.addSpacing(8);
                panel.wrapText(StringTable.strings[611] + ":", WidgetScreen.boldFont, innerColour, 0);
                panel.addIndentedText(roadName, EXTEND_X);
            }

            // Time
            String timeText = message.getTimeText();
            if (timeText != null) {
                panel.addSpacing(8);
                panel.wrapText(StringTable.strings[610] + ":", WidgetScreen.boldFont, innerColour, 0);
                panel.addIndentedText(timeText, EXTEND_X);
            }
        } // Otherwise, request the message details
        else {
            panel.addWrappedText(StringTable.strings[250] + "...");
            // One details request covers the whole list and starts only once per refresh, so
            // redraws while waiting add no new requests.
            if (needsRefresh) {
                needsRefresh = false;
                ServerRequest r2 = ServerRequest.createDetailsRequest(items4, this);
                Lightpilot.runRequest(StringTable.strings[250], r2);
            }

        }

        return panel;
    }

    /**
     * Place items supply their own commands; a traffic message offers only the route command, when
     * it can show one.
     */
    public Vector collectCommands() {
        Object o = items4.elementAt(pageIndex);
        if (o instanceof PlaceItem) {
            return ((PlaceItem) o).addWeatherAction(screenId, getCommandTarget(), this);
        } else {
            TrafficMessage message = (TrafficMessage) o;
            Vector oldMenu = new Vector();
            if (hasRouteAction(message)) {
                oldMenu.addElement(new MenuItem(StringTable.strings[129], (short) 3, Colors.menuColor));
            }
            return oldMenu;
        }
    }

    // Tells if this traffic message can result in displaying a route.

    private boolean hasRouteAction(TrafficMessage message) {
        return (pageSource != 3) && (message.points != null);
    }

    /**
     * Unhandled key codes go to the base screen; all keys handled here report true.
     */
    public boolean handleKey(int keyCode, boolean show) {

        Object placeItem = items4.elementAt(pageIndex);
        PlaceItem currentItem = (placeItem instanceof PlaceItem) ? (PlaceItem) placeItem : null;

        switch (keyCode) {

            // Keys 2 and 5 move the pager when it is visible and rebuild the page if the index
            // changed; without a pager key 2 goes back and key 5 does nothing.
            case 2:
            case 5:
                if (pager.visible) {
                    pager.keyPressed(keyCode, show);
                    if (pager.getSelectedIndex() != pageIndex) {
                        needsRefresh = true;
                        showPage(pager.getSelectedIndex(), true);
                        refreshDisplay(false);
                    }
                    break;
                }
                if (keyCode == 2) {
                    Lightpilot.goBack();
                }
                break;

            case 8:
                if (currentItem != null && viewMode != 1) {
                    currentItem.handleSelect(screenId, false, null);
                }
                break;

            // This key runs action 12 only for items of type 4, 5 or 6.
            case 268435206:

                if ((currentItem != null) && ( (currentItem.type == 4)
                        || (currentItem.type == 5)
                        || (currentItem.type == 6) ) ) {
                    currentItem.runAction((short) 12, null);
                }
                break;

            // This key runs action 142 only for items that have extra information.
            case 268435207:

                if ((currentItem != null) && (currentItem.extraInfo != null)) {
                    currentItem.runAction((short) 142, null);
                }
                break;  

            default:
                return super.handleKey(keyCode, show);
        }
        return true;
    }

    /**
     * Reports whether a map image is currently held for the page.
     */
    public boolean hasImage() {
        return mapImage != null;
    }
}
