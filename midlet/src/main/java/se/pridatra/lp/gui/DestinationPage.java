/*
 * Shows a detail page for a list of items, either RouteItem destinations or TrafficMessage
 * entries, one at a time, with a pager when there are several. The static entry points load a
 * vector into the shared page instance for view 7, reset fetched state and navigate to it.
 * selectItem then rebuilds the menu flags, the scrollable content and the title layout for one
 * index, and may start a single server request. Menu codes arrive in onCode, server replies in
 * onData and text input replies in onCommand. Each of these reads the element at selectedIndex, so
 * selectItem must have run first.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchResultItem;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.StoredRouteItem;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.PagedSelector;
import se.pridatra.lp.widget.Scrollbar;

public class DestinationPage extends Page implements ActionHandler {

    /**
     * Holds RouteItem or TrafficMessage objects. It is set by showList, and single elements are
     * replaced in place.
     */
    private Vector items4;
    private int selectedIndex;
    /**
     * The view type captured by selectItem. Type 26 disables most RouteItem commands and hides
     * coordinates, and type 3 hides the map command.
     */
    private int viewMode;

    private PagedSelector itemPager;

    private TextBlock titleText;
    private int titleY;

    /**
     * Slots 9 and 12 stay null. Slots 13 and 14 share code 110, and onCode tells them apart by
     * whether mapImage is already set.
     */
    private ActionCommand[] menuCommands = new ActionCommand[15];
    private ActionCommand[] singleCommands;
    /**
     * Armed by showList and by the generic onData branch. It is cleared when selectItem issues a
     * details request, so each arming yields at most one automatic request.
     */
    private boolean fetchPending;

    // Position of link labels.
    private Rect phoneLabel;
    private Rect urlLabel;
    
    /**
     * Content height measured before the trailing notes. onData uses it to scroll to where newly
     * added content starts.
     */
    private int contentHeight2;

    /**
     * Position returned with a fetched image. Images are kept only while the shown item stays
     * within 3000 of it, as measured by distanceTo.
     */
    private GeoPoint userPosition;
    private Image mapImage;             // First fetched image, set in onEvent().
    private Image routeImage;           // Second fetched image, set in onEvent().

    private Scrollbar textArea;
    
    public DestinationPage(MainCanvas parent) {
        // Slots 9 and 12 are left empty; the menu screen gets the whole array as it is.
        super(parent, 7, 7);

        menuCommands[0] = ActionCommand.create("Route", (short) 2, 2);
        menuCommands[1] = ActionCommand.create("Kaart weergeven", (short) 3, 3);
        menuCommands[2] = ActionCommand.create("In de buurt", (short) 20, 4);
        menuCommands[3] = ActionCommand.create("Adres opvragen", (short) 29, 6);
        menuCommands[4] = ActionCommand.create("Opbellen", (short) 24, 6);
        menuCommands[5] = ActionCommand.create("URL openen", (short) 25, 6);
        menuCommands[6] = ActionCommand.create("Als start aangeven", (short) 23, 5);
        menuCommands[7] = ActionCommand.create("Info aanpassen", (short) 94, 6);
        menuCommands[8] = ActionCommand.create("Opslaan", (short) 8, 6);
        menuCommands[10] = ActionCommand.create("Als sms verzenden", (short) 44, 6);
        menuCommands[11] = ActionCommand.create("Positie zoeken", (short) 18, 6);
        menuCommands[13] = ActionCommand.create("Weerbericht", (short) 110, 6);
        menuCommands[14] = ActionCommand.create("Weersvooruitzicht", (short) 110, 1);

        singleCommands = new ActionCommand[1];
        singleCommands[0] = ActionCommand.create("Kaart weergeven", (short) 3, 1);

        // Scroll area for content.
        textArea = new Scrollbar(this);
        addItem(textArea);

        // Create controls for selecting item.
        itemPager = new PagedSelector(this);
        addItem(itemPager);
    }

    public void layout() {
        textArea.width = width;
        // The pager sits one line high at the bottom with 3 px margins. The text area height is
        // set in selectItem instead.
        itemPager.setBounds(3, height - 3 - ListScreen.lineHeight, width - 6, ListScreen.lineHeight);
    }
    
    public static void showPoi(RouteItem destination, boolean closeDialog) {
        Vector poiVec = new Vector();
        poiVec.addElement(destination);
        // Caching runs after the page is shown, and only when the destination has an address.
        showList(poiVec, closeDialog);

        // Cache location info.
        Address contact = destination.detail;
        if (contact != null) {
            if (contact.postalCode != null && contact.postalCode.length() > 0) {
                Settings.addToHistory(contact.postalCode);
                Lightpilot.saveSettings();
            }
            // Only positioned items that are not of icon type 6 and have no count go to the
            // favourites cache.
            if (destination.location != null && destination.iconType != 6 && !destination.hasCount()) {
                ((FavouritesScreen)Lightpilot.getView(2)).addToCache(destination);
            }
        }
    }
    
    public static void showItem(TrafficMessage msg, boolean closeDialog) {
        Vector dests = new Vector();
        dests.addElement(msg);
        showList(dests, closeDialog);
    }
    
    public static void showList(Vector destinations, boolean closeDialog) {
        DestinationPage screen = (DestinationPage) Lightpilot.getView(7);

        // Images and user position are reset, so a new list cannot reuse images fetched for an
        // earlier one.
        screen.items4 = destinations;
        screen.fetchPending = true;
        if (destinations.size() > 1) screen.itemPager.activate(); else screen.itemPager.deactivate();
        screen.mapImage = null;
        screen.routeImage = null;
        screen.userPosition = null;

        Vector itemNames = new Vector();
        for (int i = 0; i < destinations.size(); ++i) {
            // Builds labels such as "1 / 3", "2 / 3" and "3 / 3" for a list of three.
            itemNames.addElement("" + (i + 1) + " / " + destinations.size());
        }
        screen.itemPager.setItems(itemNames);
        screen.itemPager.setSelectedIndex(0);
        
        Lightpilot.navigateTo(7, closeDialog);
    }
    
    public static void replaceCurrentPoi(RouteItem dest) {
        DestinationPage page = (DestinationPage)Lightpilot.getView(7);
        // Passing false takes viewMode from the current view type instead of the history top.
        page.items4.setElementAt(dest, page.selectedIndex);
        page.selectItem(page.selectedIndex, false);
    }
    
    public void onCode(short command) {
        if (command == 0) {
            Lightpilot.popHistory();
            return;
        } else if (command == 39) {        // Item selected in pager.
            // When this page is the current view, back is true, so viewMode becomes the view the
            // page was opened from.
            selectItem(itemPager.getSelectedIndex(), Lightpilot.getViewType() == 7);
            return;
        }

        // All other codes act on the shown item. TrafficMessage items only handle map and menu.
        Object item = items4.elementAt(selectedIndex);

        if (item instanceof RouteItem) {
            RouteItem dest = (RouteItem) item;
            switch (command) {
                case 2:         // Select as route target.
                    RouteNavigateScreen.openFor(dest);
                    break;
                    
                case 3:         // Show on map.
                    ((MapScreen)Lightpilot.getView(3)).selectItem(dest, true);
                    break;

                case 20:        // Perform search for POI near this location.
                    PoiSearchScreen.openSearch(0, dest, null, "POI zoeken");
                    break;

                case 102:
                    Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createTransferSendRequest(this, dest, "mobileExtension"));
                    break;

                case 22:
                    handleKey(Canvas.FIRE, false);
                    break;
                    
                case 23:        // Set as start position.
                    GeoPoint pos = dest.location;
                    Lightpilot.locator.setPosition(new CompassBar(pos.latitude, pos.longitude, 0));
                    // Re-rendering updates the enabled flags that depend on the new start
                    // position.
                    selectItem(selectedIndex, true);
                    Lightpilot.showMessage("Als start aangeven", "Startpositie is verplaatst.", null).scheduleAt(5000L);
                    break;
                    
                case 29:        // Lookup address for position.
                    Lightpilot.showRequest("Adres ophalen", ServerRequest.createPosRequest(dest.location, this));
                    break;
                    
                case 110:       // Fetch weather image.
                    int width = this.width - ListScreen.stripeWidth - 6;
                    boolean routeToUser = viewMode == 26 && "Huidige positie".equals(dest.getName());
                    // 0 asks for the first image. Once mapImage exists, 1 asks for the follow-up,
                    // which onData stores as routeImage.
                    int mapSize = mapImage == null ? 0 : 1;
                    Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createWeatherRequest(dest.location, mapSize, width, Skin.palette[2], routeToUser, this));
                    break;

                case 24:        // Call phone number.
                    NavUtils.callPhone(dest.comment);
                    break;
                    
                case 44:        // Send as SMS.
                    // The number entered comes back through onCommand with code 44.
                    Lightpilot.showTextInput(this, (short) 44, "Telefoonnummer", SelectBox.PHONE_NUMBER, 80, "Verzenden", null, "");
                    break;

                case 25:        // Open url.
                    String url = dest.url;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    NavUtils.openUrl(url);
                    break;

                case 55:        // Fetch data for position.
                    Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createAltPosRequest(dest.location, this));
                    break;
                    
                case 8:         // Save as favorite.
                    FavoriteEditScreen.open(dest);
                    break;

                case 94:  // Edit name/description.
                    FavoriteEditScreen.open(dest);
                    break;

                case 18:        // Find position for address.
                    ((AddressSearchForm)Lightpilot.getView(1)).applyAddress(dest.detail);
                    Lightpilot.navigateTo(1, false);
                    break;
            }
        } else {
            TrafficMessage addr = (TrafficMessage) item;

            switch (command) {
                case 3:
                    ((MapScreen)Lightpilot.getView(3)).showSelection(addr.getCoverage(), null);
                    break;
                    
                case 22:
                    handleKey(Canvas.FIRE, false);
                    break;
            }
        }
    }

    public void onData(int event, Object arg) {
        // Event 4 carries alternative coordinates as text.
        if (event == 4) {
            Lightpilot.showMessage("Alt. coördinaten", (String) arg, null);
        } else if (event == 3) {
            Address contact = (Address) arg;
            RouteItem dest = (RouteItem) items4.elementAt(selectedIndex);
            // With an address set, re-rendering disables the address lookup and shows the address
            // lines.
            dest.detail = contact;
            if (dest.hasCount()) {
                ((FavouritesScreen)Lightpilot.getView(2)).saveDestinationList();
            }
            selectItem(selectedIndex, true);
            Lightpilot.clearDialog();
        } else if (event == 24) {
            // The array holds a message at 0; when slot 2 is set, slots 2, 1 and 3 are passed to
            // sendSms in that order.
            Object[] obj = (Object[]) arg;
            String address = (String) obj[0];
            if (address != null) {
                Lightpilot.showMessage("Informatie", address, null);
            } else {
                Lightpilot.clearDialog();
            }
            if (obj[2] != null) {
                if (!NavUtils.sendSms((String) obj[2], (String) obj[1], ((Integer)obj[3]).intValue())) {
                    Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentDialog);
                }
            }
        } else if (event == 25) {
            Vector result = (Vector) arg;
            // A non-empty result replaces the shown list after being added to favourites. An empty
            // result only closes a connecting dialog.
            if (result.size() > 0) {
                final FavouritesScreen favorites = (FavouritesScreen) Lightpilot.getView(2);
                favorites.addDestinations(result);
                showList((Vector) arg, false);
            } else if (Lightpilot.currentDialog instanceof ConnectingScreen) {
                Lightpilot.clearDialog();
            }
        } else if (event == 31) {
            Object[] obj = (Object[]) arg;
            // The old height marks where the new image will be appended, so the view scrolls to it
            // after the re-render.
            int prevHeight = contentHeight2;

            if (obj[0] != null) {
                ((RouteItem) items4.elementAt(selectedIndex)).setName((String) obj[0]);
            }
            userPosition = (GeoPoint) obj[1];
            // The first image fills mapImage and any later one fills routeImage.
            if (mapImage == null) {
                mapImage = (Image) obj[2];
            } else {
                routeImage = (Image) obj[2];
            }
            selectItem(selectedIndex, true);
            textArea.setOffset(prevHeight);

            Lightpilot.clearDialog();
        } else {
            // Re-renders before re-arming, so the request is not sent now but on the next
            // selectItem.
            selectItem(selectedIndex, true);
            fetchPending = true;
            Lightpilot.clearDialog();
            updateDisplay(false);
        }
    }
    
    public void onEvent(int event, int param, Object arg) {
        // When opened from view 26 and no map image has arrived yet, the page leaves itself before
        // the default handling runs.
        if (event == 31 && viewMode == 26 && mapImage == null) {
            Lightpilot.popHistory();
        }
        super.onEvent(event, param, arg);
    }

    public void updateItemText(int addressId, String label, String subtitle, boolean showDialog) {
        // Only the first TrafficMessage with a matching id is updated. A non-null title makes
        // selectItem show details instead of requesting them.
        for (int i = 0; i < items4.size(); ++i) {
            Object item = items4.elementAt(i);
            if (item instanceof TrafficMessage) {
                TrafficMessage addr = (TrafficMessage) item;
                if (addr.messageId == addressId) {
                    addr.title = label;
                    addr.detail = subtitle;
                    break;
                }
            }
        }
        // Without showDialog, the new text appears only on the next selectItem.
        if (showDialog) {
            selectItem(selectedIndex, true);
            Lightpilot.clearDialog();
        }
    }
    
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // The header bar reaches down to the text area top computed in selectItem, and titleText
        // comes from there too.
        drawHeaderBar(g, textArea.posY - 1);
        Object item = items4.elementAt(selectedIndex);
        if (item instanceof RouteItem) {
            ((RouteItem) item).paint(g, 3, 29, 0);
        } else {
            ((TrafficMessage) item).paint(g, 3, 29, 0);
        }
        g.setColor(Skin.palette[3]);
        titleText.paintItems(g, 22, titleY);

        super.paint(g);
    }

    private void selectItem(int index, boolean back) {
        // Leaves room for the 6 px margins, the stripe and 19 px more.
        int width = this.width - 6 - ListScreen.stripeWidth - 19;
        Object item = items4.elementAt(index);

        viewMode = back ? Lightpilot.peekHistory() : Lightpilot.getViewType();
        // When false, most commands are disabled and coordinates are hidden.
        boolean enabled = viewMode != 26;

        String title  = null;
        TextBlock content;
        selectedIndex = index;
        
        if (item instanceof RouteItem) {
            // Without route data the travel mode is taken as 0.
            RouteItem dest = (RouteItem) item;
            PoiItem poiTarget = dest instanceof PoiItem ? (PoiItem) dest : null;
            SearchResultItem localResult = dest instanceof SearchResultItem ? (SearchResultItem) dest : null;
            Address info = dest.detail;
            GeoPoint position = dest.location;
            // Falls back to 0 when there is no locator or position, which keeps "set as start"
            // disabled.
            int travelMode = Lightpilot.locator == null || Lightpilot.locator.position == null ? 0 : Lightpilot.locator.position.state;
            boolean hasPos = position != null;
            boolean isResult2 = localResult != null && localResult.kind == 2;
            boolean isResult3 = localResult != null && localResult.kind == 3;
            
            menuItems = new ActionCommand[1];
            menuItems[0] = ActionCommand.create("Menu", (short) 22, 1);

            // Forget fetched images unless they were fetched near this position.
            if (userPosition == null || position == null || userPosition.distanceTo(position) > 3000) {
                mapImage = null;
                routeImage = null;
            }
            // Enabled/disable commands depending on route status.
            menuCommands[0].enabled = hasPos && enabled;
            menuCommands[1].enabled = viewMode != 3 && hasPos && enabled;
            menuCommands[2].enabled = hasPos && enabled;                           // POI search.
            menuCommands[3].enabled = info == null && hasPos && enabled;           // Address lookup.
            menuCommands[4].enabled = dest.comment != null && enabled;               // Call.
            menuCommands[5].enabled = dest.url != null && enabled;                 // Open url.
            menuCommands[6].enabled = (travelMode == 2 || travelMode == 1) && hasPos && enabled && !Lightpilot.navigation.isNavigating();
            menuCommands[7].enabled = hasPos && enabled && dest.hasCount();      // Edit favorite.
            menuCommands[8].enabled = hasPos && enabled && !dest.hasCount();     // Save favorite.
            menuCommands[10].enabled = hasPos && enabled;                          // Send SMS.
            menuCommands[11].enabled = info != null && enabled && !hasPos;  // Find position for address.
            if (menuCommands[13] != null) {
                menuCommands[13].enabled = hasPos && mapImage == null;                                          // Show weather.
                menuCommands[14].enabled = hasPos && routeImage == null && mapImage != null;
            }

            // Commands are refreshed only while this page is current; otherwise the new flags
            // apply when it is shown.
            if (Lightpilot.getViewType() == 7) {
                midlet.refreshCommands();          // Update commands (view).
            }
            // order is compared with seconds since the epoch. With order 1000 and a current time
            // of 1001 s, the icon is dropped, which can trigger the details fetch below.
            if (dest.icon != null && dest.order > 0 && System.currentTimeMillis() / 1000 > dest.order) {
                dest.icon = null;
            }

            // Show sender and note of a received destination.
            if (dest.hint != null || dest.alias != null) {
                StringBuffer text = new StringBuffer();
                
                if (dest.hint != null) {
                    text.append(NavUtils.fillFirstPlaceholder("Bestemming ontvangen van %1", dest.hint));
                    if (dest.alias != null) {
                        text.append(":\n\n");
                    }
                    dest.hint = null;
                }
                if (dest.alias != null) {
                    text.append(dest.alias);
                    dest.alias = null;
                }
                Lightpilot.showMessage("Informatie", text.toString(), null);
            }
            // Requests details when the item needs them and a fetch is armed. Stored items ask for
            // a quarter-width image, others for the page width minus 9.
            if (((dest.rank != 0 && dest.icon == null) ||
                (poiTarget != null && poiTarget.side != 0) ||
                (dest instanceof StoredRouteItem && dest.side != 0)) && fetchPending) {
                fetchPending = false;
                Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createDestDetailsRequest(dest, dest instanceof StoredRouteItem ? this.width / 4 : this.width - 9, this));
            }

            // Update descriptions.
            title = dest.getName();
            // Content order is category, label, stored icon, address lines, coordinates,
            // distances, phone, url, icon, short text, then images.
            content = new TextBlock(ListScreen.titleStyle, width);
            if (poiTarget != null) {
                PoiCategory poi = poiTarget.getCategory();
                if (poi != null) {
                    content.layout("(" + poi.getName() + ")", ListScreen.scrollMetrics);
                }
            }
            if (localResult != null && localResult.getLabel() != null) {
                content.layout(localResult.getLabel(), ListScreen.scrollMetrics);
            }
            if (dest instanceof StoredRouteItem && dest.icon != null) {
                content.addImage(dest.icon);
                content.addSpacing(dest.icon.getHeight() + 3);
                content.addSpacing(6);
            }
            if (info != null) {
                content.addIndent(3);
                Country country = Country.findByCode(info.countryCode);
                String name = info.getDisplayName();
                if (name.length() > 0) {
                    content.layoutText(name);
                }
                String phone = info.region;
                // The region is shown in parentheses unless it is empty, equals the postal code or
                // is "-".
                if (!phone.equals("") && !phone.equals(info.postalCode) && !phone.equals("-")) {
                    content.layout("(" + phone + ")", ListScreen.scrollMetrics);
                }

                String city2 = info.street;
                String top;
                // Countries without regions put the number after the street. trim drops an empty
                // part, so street "Main" with an empty number gives "Main".
                if (country != null && !country.hasRegions) {
                    top = (city2 + " " + info.houseNumber).trim();
                } else {
                    top = (info.houseNumber + " " + city2).trim();
                }
                if (top.length() > 0) {
                    content.layoutText(top);
                }
                if (country == null || !country.restricted) {
                    String region = info.city;
                    if (region.length() > 0 && !region.equals(city2)) {
                        content.layout(region, ListScreen.scrollMetrics);
                    }
                }
                if (country != null) {
                    content.addText(country.name);
                }
            } else if (position != null && enabled && !isResult2 && !isResult3) {
                content.addIndent(6);
                content.addText(position.formatLatitude());
                content.addText(position.formatLongitude());
            }

            if (dest.location != null && enabled && !isResult2) {
                content.addSpacing(6);
                content.addIndent(10);
                content.addCoordinate(dest.location);
                content.layout("(Afstand hemelsbreed)", ListScreen.scrollMetrics);
                if (poiTarget != null && poiTarget.hasDistance()) {
                    content.addSpacing(3);
                    String word = NavUtils.formatDistanceWithUnits(poiTarget.distance, false);
                    content.addText(NavUtils.fillFirstPlaceholder("%1 uit route", word));
                }
            }

            if (dest.comment != null) {
                content.addSpacing(6);
                content.addIndent(1);
                content.layoutText(dest.comment);
            } else {
                phoneLabel = null;
            }
            if (dest.url != null) {
                content.addSpacing(6);
                content.addIndent(0);
                content.layoutText(dest.url);
            } else {
                urlLabel = null;
            }

            if (!(dest instanceof StoredRouteItem) && dest.icon != null) {
                content.addSpacing(6);
                content.addImage(dest.icon);
                content.addSpacing(dest.icon.getHeight() + 3);
            }
            // A short text placed here is counted in contentHeight2. Otherwise it is added after
            // the images and after the measurement.
            boolean hasInfo = dest.isShortText();
            if (hasInfo) {
                content.addSpacing(6);
                content.addIndent(0);
                content.layout(dest.shortText, ListScreen.scrollMetrics);
            }
            if (mapImage != null) {
                content.addSpacing(6);
                content.addImage(mapImage);
                content.addSpacing(mapImage.getHeight() + 3);
            }
            if (routeImage != null) {
                content.addSpacing(3);
                content.addImage(routeImage);
                content.addSpacing(routeImage.getHeight() + 3);
            }

            contentHeight2 = content.getHeight();
            
            if (!hasInfo && dest.shortText != null) {
                content.addSpacing(6);
                content.addIndent(0);
                content.layout(dest.shortText, ListScreen.scrollMetrics);
            }
            if (position == null) {
                content.addSpacing(6);
                content.addIndent(6);
                content.layout("Geen positiegegevens.", ListScreen.scrollMetrics);
            }
        } else {
            TrafficMessage address = (TrafficMessage) item;
            title = address.toString();

            menuItems = singleCommands;
            // Map is offered only when the message has points and the page was not opened from
            // view 3.
            menuItems[0].enabled = viewMode != 3 && address.points != null;
            midlet.refreshCommands();

            content = new TextBlock(ListScreen.scrollMetrics, width);
            // A message without a title has no details yet, so they are requested once for the
            // whole list.
            if (address.title != null) {
                content.addIndent(3);
                content.layoutText(address.detail);
                // Uses the distance from the message when startDistance is zero or more, else the
                // straight-line distance to its first point.
                if (address.startDistance >= 0) {
                    content.addSpacing(3);
                    content.addIndent(10);
                    content.addMessage(address);
                } else {
                    content.addSpacing(3);
                    content.addIndent(10);
                    content.addCoordinate(address.points[0]);
                    content.layout("(Afstand hemelsbreed)", ListScreen.scrollMetrics);
                }
                String info = address.title;
                if (info != null && info.length() > 0) {
                    content.addSpacing(6);
                    content.addIndent(0);
                    content.layoutText(info);
                }
                if ((info = address.getValidityText()) != null) {
                    content.addSpacing(3);
                    content.layoutText(info);
                }
            } else if (fetchPending) {
                fetchPending = false;
                Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createTrafficDetailsRequest(items4, this));
            }
        }
        textArea.setContent(content, true);
        titleText = new TextBlock(title == null ? "UNKNOWN" : title, ListScreen.titleStyle, this.width - 9 - 16);
        int titleHeight = titleText.getHeight();

        // Text starts below a title band of at least 22 px. A 30 px title gives posY 26+34=60 and
        // titleY (60+26-30)/2=28, centring it.
        textArea.posY = 26 + Math.max(22, titleHeight + 4);
        titleY = (textArea.posY + 26 - titleHeight) / 2;
        
        if (urlLabel != null) {
            urlLabel.setPosition(3, textArea.posY);
        }
        if (phoneLabel != null) {
            phoneLabel.setPosition(3, textArea.posY);
        }
        // Space for the pager is kept only when there is more than one item.
        textArea.height = height - textArea.posY - (items4.size() > 1 ? ListScreen.lineHeight + 3 + 1 : 0);
    }
    
    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
            case Canvas.UP:
            case Canvas.DOWN:         // Scroll content.
                textArea.keyPressed(key, repeat);
                break;
                
            case Canvas.LEFT:
            case Canvas.RIGHT:         // Switch item.
                if (items4.size() > 1) {
                    itemPager.keyPressed(key, repeat);
                    // Re-renders only when the pager actually changed the index.
                    if (itemPager.getSelectedIndex() != selectedIndex) {
                        selectItem(itemPager.getSelectedIndex(), true);
                        updateDisplay(false);
                    }
                }
                break;
                
            case Canvas.FIRE:          // Show context menu.
                Object item = items4.elementAt(selectedIndex);
                // Only RouteItem items get a context menu.
                if (item instanceof RouteItem) {
                    Lightpilot.showDialog(new MainMenuScreen(((RouteItem) item).getName(), menuCommands));
                }
                break;

            default:
                super.handleKey(key, repeat);
                // Returns false for every unhandled key, whatever the parent did with it.
                return false;
        }
        return true;
    }

    public void onCommand(short command, String title) {
        FavouritesScreen favorites = (FavouritesScreen) Lightpilot.getView(2);
        // Assumes the shown item is a RouteItem; title is the text entered by the user.
        RouteItem dest = (RouteItem) items4.elementAt(selectedIndex);

        if (command == 44) {
            Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createTransferSendRequest(this, dest, title));
        } else {
            Lightpilot.showMessage("Informatie", "De bestemming is opgeslagen bij de favorieten.", null).scheduleAt(5000L);
            dest.setName(title);
            // Items not of icon type 4 are copied as type 4, and the copy replaces the original in
            // the list before being saved.
            if (dest.iconType != 4) {
                dest = new RouteItem(dest, (byte) 4);
                items4.setElementAt(dest, selectedIndex);
            }
            favorites.addDestination(dest);

            selectItem(selectedIndex, true);
            updateDisplay(false);
            // If the page was opened from the map, the map selection is updated to the saved copy.
            if (Lightpilot.peekHistory() == 3) {
                ((MapScreen)Lightpilot.getView(3)).selectItem(dest, false);
            }
        }
    }

}
