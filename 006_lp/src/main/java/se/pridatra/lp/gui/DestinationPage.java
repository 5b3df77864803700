package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.LocalSearchResult;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiTarget;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.ContactInfo;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.LinkLabel;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Point;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Waypoint;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.Slider;
import se.pridatra.lp.widget.TextArea;

/**
 * Shows one or more Destination or Address items, one at a time. items4 may mix both types, and
 * selectedIndex always indexes it. The pager at the bottom is only active when more than one item
 * is shown.
 */
public class DestinationPage extends Page implements ActionHandler {

    private Vector items4;
    private int selectedIndex;
    private int viewMode;

    private Slider itemPager;

    private TextBlock titleText;
    private int titleY;

    /**
     * Slots 9 and 12 are never filled, and slot 13 is checked for null in selectItem(). MenuScreen
     * receives the whole array, gaps included.
     */
    private ActionCommand[] menuCommands = new ActionCommand[15];
    private ActionCommand[] singleCommands;
    private boolean fetchPending;

    // Position of link labels.
    private LinkLabel phoneLabel;
    private LinkLabel urlLabel;
    
    private int contentHeight2;

    private Point userPosition;
    private Image mapImage;             // First fetched image, set in onEvent().
    private Image routeImage;           // Second fetched image, set in onEvent().

    private TextArea textArea;
    
    public DestinationPage(Navigator parent) {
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

        // Address items get only this one command; the full menu applies to Destination items
        // alone.
        singleCommands = new ActionCommand[1];
        singleCommands[0] = ActionCommand.create("Kaart weergeven", (short) 3, 1);

        // Scroll area for content.
        textArea = new TextArea(this);
        addItem(textArea);

        // Create controls for selecting item.
        itemPager = new Slider(this);
        addItem(itemPager);
    }

    public void layout() {
        textArea.width = width;
        // Pins the pager to the bottom of the view with a 3 pixel margin on each side. Its height
        // is marginLeft.
        itemPager.setBounds(3, viewHeight - 3 - ItemListScreen.marginLeft, width - 6, ItemListScreen.marginLeft);
    }
    
    /**
     * Shows the destination first, then caches its city. It is added to the favorites cache only
     * when it has a position, is not type 6 and is not already a favorite.
     */
    public static void showPoi(Destination destination, boolean goBack) {
        Vector poiVec = new Vector();
        poiVec.addElement(destination);
        showList(poiVec, goBack);

        // Cache location info.
        ContactInfo contact = destination.contact;
        if (contact != null) {
            if (contact.city != null && contact.city.length() > 0) {
                Settings.setCity(contact.city);
                Lightpilot.updateMap();
            }
            if (destination.position != null && destination.type != 6 && !destination.isFavorite()) {
                ((FavoritesScreen)Lightpilot.getView(2)).addToCache(destination);
            }
        }
    }
    
    public static void showItem(Address address, boolean goBack) {
        Vector dests = new Vector();
        dests.addElement(address);
        showList(dests, goBack);
    }
    
    /**
     * Resets the per-list state before showing. fetchPending is re-armed so selectItem() may start
     * at most one fetch. Images fetched for the previous list are dropped. For 3 items the pager
     * labels are "1 / 3", "2 / 3" and "3 / 3".
     */
    public static void showList(Vector destinations, boolean goBack) {
        DestinationPage screen = (DestinationPage) Lightpilot.getView(7);

        screen.items4 = destinations;
        screen.fetchPending = true;
        screen.itemPager.multiPage = destinations.size() > 1;
        screen.mapImage = null;
        screen.routeImage = null;
        screen.userPosition = null;

        Vector itemNames = new Vector();
        for (int i = 0; i < destinations.size(); ++i) {
            itemNames.addElement("" + (i + 1) + " / " + destinations.size());
        }
        screen.itemPager.setItems(itemNames);
        screen.itemPager.setIndex(0);
        
        Lightpilot.showScreen(7, goBack);
    }
    
    /**
     * Swaps the current item in place and redraws it. This requires a list to have been shown, so
     * that selectedIndex is valid.
     */
    public static void replaceCurrentPoi(Destination dest) {
        DestinationPage page = (DestinationPage)Lightpilot.getView(7);
        page.items4.setElementAt(dest, page.selectedIndex);
        page.selectItem(page.selectedIndex, false);
    }
    
    public void onCode(short command) {
        if (command == 0) {
            Lightpilot.goBack();
            return;
        } else if (command == 39) {        // Item selected in pager.
            selectItem(itemPager.getIndex(), Lightpilot.getCurrentScreenId() == 7);
            return;
        }

        // Every command below this point acts on the currently selected item.
        Object item = items4.elementAt(selectedIndex);

        if (item instanceof Destination) {
            Destination dest = (Destination) item;
            switch (command) {
                case 2:         // Select as route target.
                    RouteSelectScreen.select(dest);
                    break;
                    
                case 3:         // Show on map.
                    ((DeviceListScreen)Lightpilot.getView(3)).showDestination(dest, true);
                    break;

                case 20:        // Perform search for POI near this location.
                    PoiSearchScreen.showNearby(0, dest, null, "POI zoeken");
                    break;

                case 102:
                    Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(this, dest, "mobileExtension"));
                    break;

                case 22:
                    handleKeyPress(8, false);
                    break;
                    
                // pos is non-null here because this command is only enabled when the destination
                // has a position. Reselecting refreshes the command states.
                case 23:        // Set as start position.
                    Point pos = dest.position;
                    Lightpilot.route.setStart(new GpsFix(pos.latitude, pos.longitude, 0));
                    selectItem(selectedIndex, true);
                    Lightpilot.showMessage("Als start aangeven", "Startpositie is verplaatst.", null).setTimeout(5000L);
                    break;
                    
                case 29:        // Lookup address for position.
                    Lightpilot.showProgress("Adres ophalen", ServerRequest.requestAddress(dest.position, this));
                    break;
                    
                // mapSize is 0 for the first request and 1 once a map image exists. The reply
                // arrives as event 31, which fills mapImage first and routeImage second.
                case 110:       // Fetch weather image.
                    int width = this.width - ItemListScreen.itemPadding - 6;
                    // Only in view mode 26, and only for the item named "Huidige positie", is the
                    // route drawn to the user.
                    boolean routeToUser = viewMode == 26 && "Huidige positie".equals(dest.getName());
                    int mapSize = mapImage == null ? 0 : 1;
                    Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(dest.position, mapSize, width, Skin.palette[2], routeToUser, this));
                    break;

                case 24:        // Call phone number.
                    NavUtils.callPhone(dest.phone);
                    break;
                    
                case 44:        // Send as SMS.
                    Lightpilot.showTextInput(this, (short) 44, "Telefoonnummer", ChoiceField.PHONE_CONSTRAINT, 80, "Verzenden", null, "");
                    break;

                case 25:        // Open url.
                    // url is non-null because command 5 is only enabled when dest.url is set. A
                    // scheme is added when neither http nor https is present.
                    String url = dest.url;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    NavUtils.openUrl(url);
                    break;

                case 55:        // Fetch data for position.
                    Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(dest.position, this));
                    break;
                    
                case 8:         // Save as favorite.
                    DestinationEditScreen.showEntry(dest);
                    break;

                case 94:  // Edit name/description.
                    DestinationEditScreen.showEntry(dest);
                    break;

                case 18:        // Find position for address.
                    ((AddressSearchPage)Lightpilot.getView(1)).applyAddress(dest.contact);
                    Lightpilot.showScreen(1, false);
                    break;
            }
        } else {
            Address addr = (Address) item;

            switch (command) {
                case 3:
                    ((DeviceListScreen)Lightpilot.getView(3)).showDestination(addr.getPosition(), null);
                    break;
                    
                case 22:
                    handleKeyPress(8, false);
                    break;
            }
        }
    }

    public void onData(int event, Object arg) {
        if (event == 4) {
            Lightpilot.showMessage("Alt. coördinaten", (String) arg, null);
        } else if (event == 3) {
            // Event 3 carries address details for the current destination. A favorite's list is
            // saved again so the new contact is persisted.
            ContactInfo contact = (ContactInfo) arg;
            Destination dest = (Destination) items4.elementAt(selectedIndex);
            dest.contact = contact;
            if (dest.isFavorite()) {
                ((FavoritesScreen)Lightpilot.getView(2)).saveList();
            }
            selectItem(selectedIndex, true);
            Lightpilot.closeDialog();
        } else if (event == 24) {
            Object[] obj = (Object[]) arg;
            String address = (String) obj[0];
            if (address != null) {
                Lightpilot.showMessage("Informatie", address, null);
            } else {
                Lightpilot.closeDialog();
            }
            // The SMS is only sent when obj[2] is present. obj[1] and obj[3] are read only in that
            // case.
            if (obj[2] != null) {
                if (!NavUtils.sendSms((String) obj[2], (String) obj[1], ((Integer)obj[3]).intValue())) {
                    Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentScreen);
                }
            }
        } else if (event == 25) {
            Vector result = (Vector) arg;
            // An empty result does not change the list. It closes the dialog only if the progress
            // screen is still on top.
            if (result.size() > 0) {
                final FavoritesScreen favorites = (FavoritesScreen) Lightpilot.getView(2);
                favorites.addAll(result);
                showList((Vector) arg, false);
            } else if (Lightpilot.currentScreen instanceof ProgressScreen) {
                Lightpilot.closeDialog();
            }
        } else if (event == 31) {
            Object[] obj = (Object[]) arg;
            // The old content height is taken before selectItem() recomputes it. Scrolling to it
            // brings the newly appended image into view.
            int prevHeight = contentHeight2;

            if (obj[0] != null) {
                ((Destination) items4.elementAt(selectedIndex)).setName((String) obj[0]);
            }
            userPosition = (Point) obj[1];
            if (mapImage == null) {
                mapImage = (Image) obj[2];
            } else {
                routeImage = (Image) obj[2];
            }
            selectItem(selectedIndex, true);
            textArea.setScrollOffset(prevHeight);

            Lightpilot.closeDialog();
        } else {
            // Any other event refreshes the item and re-arms fetchPending, so the next selection
            // can fetch again.
            selectItem(selectedIndex, true);
            fetchPending = true;
            Lightpilot.closeDialog();
            setFullscreen(false);
        }
    }
    
    public void onEvent(int event, int param, Object arg) {
        // In view mode 26, the first image reply leaves this page before the normal event handling
        // runs.
        if (event == 31 && viewMode == 26 && mapImage == null) {
            Lightpilot.goBack();
        }
        super.onEvent(event, param, arg);
    }

    /**
     * Only the first Address with a matching id is updated. Destination items are ignored. The
     * view refreshes only when showDialog is set.
     */
    public void updateItemText(int addressId, String label, String subtitle, boolean showDialog) {
        for (int i = 0; i < items4.size(); ++i) {
            Object item = items4.elementAt(i);
            if (item instanceof Address) {
                Address addr = (Address) item;
                if (addr.id == addressId) {
                    addr.label = label;
                    addr.subtitle = subtitle;
                    break;
                }
            }
        }
        if (showDialog) {
            selectItem(selectedIndex, true);
            Lightpilot.closeDialog();
        }
    }
    
    public void paint(Graphics g) {
        if (!active) {
            return;
        }
        // The header height follows the text area height computed in selectItem().
        drawHeader(g, textArea.height - 1);
        Object item = items4.elementAt(selectedIndex);
        if (item instanceof Destination) {
            ((Destination) item).draw(g, 3, 29, 0);
        } else {
            ((Address) item).draw(g, 3, 29, 0);
        }
        g.setColor(Skin.palette[3]);
        titleText.draw(g, 22, titleY);

        super.paint(g);
    }

    /**
     * Rebuilds the commands and text for one item. With back set, the view mode comes from the
     * previous screen instead of the current one. View mode 26 disables most commands and hides
     * the coordinates and distance.
     */
    private void selectItem(int index, boolean back) {
        int width = this.width - 6 - ItemListScreen.itemPadding - 19;
        Object item = items4.elementAt(index);

        viewMode = back ? Lightpilot.getPreviousScreenId() : Lightpilot.getCurrentScreenId();
        boolean enabled = viewMode != 26;

        String title  = null;
        TextBlock content;
        selectedIndex = index;
        
        if (item instanceof Destination) {
            // Wait until route data is available.
            while (Lightpilot.route == null || Lightpilot.route.routeData == null) {
                try { Thread.sleep(500); } catch (InterruptedException e) {}
            }
            Destination dest = (Destination) item;
            PoiTarget poiTarget = dest instanceof PoiTarget ? (PoiTarget) dest : null;
            LocalSearchResult localResult = dest instanceof LocalSearchResult ? (LocalSearchResult) dest : null;
            ContactInfo info = dest.contact;
            Point position = dest.position;
            byte travelMode = Lightpilot.route.routeData.travelMode;
            boolean hasPos = position != null;
            boolean isResult2 = localResult != null && localResult.resultType == 2;
            boolean isResult3 = localResult != null && localResult.resultType == 3;
            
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
            menuCommands[4].enabled = dest.phone != null && enabled;               // Call.
            menuCommands[5].enabled = dest.url != null && enabled;                 // Open url.
            menuCommands[6].enabled = (travelMode == 2 || travelMode == 1) && hasPos && enabled && !Lightpilot.guidance.isNavigating();
            menuCommands[7].enabled = hasPos && enabled && dest.isFavorite();      // Edit favorite.
            menuCommands[8].enabled = hasPos && enabled && !dest.isFavorite();     // Save favorite.
            menuCommands[10].enabled = hasPos && enabled;                          // Send SMS.
            menuCommands[11].enabled = info != null && enabled && !hasPos;  // Find position for address.
            // The forecast becomes available only after the weather map has been fetched. The
            // weather entry is offered only while no map exists.
            if (menuCommands[13] != null) {
                menuCommands[13].enabled = hasPos && mapImage == null;                                          // Show weather.
                menuCommands[14].enabled = hasPos && routeImage == null && mapImage != null;
            }

            // The command bar is only refreshed while this page is on screen.
            if (Lightpilot.getCurrentScreenId() == 7) {
                commandBar.update();          // Update commands (view).
            }
            // imageExpiry is in seconds, and 0 means the image never expires.
            if (dest.image != null && dest.imageExpiry > 0 && System.currentTimeMillis() / 1000 > dest.imageExpiry) {
                dest.image = null;
            }

            // Show sender and note of a received destination.
            if (dest.receivedFrom != null || dest.note != null) {
                StringBuffer text = new StringBuffer();
                
                if (dest.receivedFrom != null) {
                    text.append(NavUtils.fillFirstPlaceholder("Bestemming ontvangen van %1", dest.receivedFrom));
                    if (dest.note != null) {
                        text.append(":\n\n");
                    }
                    dest.receivedFrom = null;
                }
                if (dest.note != null) {
                    text.append(dest.note);
                    dest.note = null;
                }
                Lightpilot.showMessage("Informatie", text.toString(), null);
            }
            // The fetch runs at most once per showList(), because fetchPending is cleared here.
            // Waypoints request a quarter-width image: a width of 240 asks for 60, while other
            // types ask for 231.
            if (((dest.imageRequested != 0 && dest.image == null) ||
                (poiTarget != null && poiTarget.pendingFetch != 0) ||
                (dest instanceof Waypoint && dest.pendingFetch != 0)) && fetchPending) {
                fetchPending = false;
                Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(dest, dest instanceof Waypoint ? this.width / 4 : this.width - 9, this));
            }

            // Update descriptions.
            title = dest.getName();
            content = new TextBlock(ItemListScreen.bodyFont, width);
            if (poiTarget != null) {
                Poi poi = poiTarget.getPoi();
                if (poi != null) {
                    content.addLine("(" + poi.getName() + ")", ItemListScreen.scrollSettings);
                }
            }
            if (localResult != null && localResult.getDetail() != null) {
                content.addLine(localResult.getDetail(), ItemListScreen.scrollSettings);
            }
            if (dest instanceof Waypoint && dest.image != null) {
                content.addImage(dest.image);
                content.addGap(dest.image.getHeight() + 3);
                content.addGap(6);
            }
            if (info != null) {
                content.setColor(3);
                Country country = Country.byCode(info.countryCode);
                String name = info.getName();
                if (name.length() > 0) {
                    content.addText(name);
                }
                String phone = info.phone;
                // The phone is skipped when it is empty, equals the city, or is "-".
                if (!phone.equals("") && !phone.equals(info.city) && !phone.equals("-")) {
                    content.addLine("(" + phone + ")", ItemListScreen.scrollSettings);
                }

                String city2 = info.city;
                String top;
                // Countries marked reversed put the city before the street. trim() drops the
                // separating space when either part is empty.
                if (country != null && country.reversed) {
                    top = (city2 + " " + info.street).trim();
                } else {
                    top = (info.street + " " + city2).trim();
                }
                if (top.length() > 0) {
                    content.addText(top);
                }
                if (country == null || !country.hideRegion) {
                    String region = info.region;
                    // The region is skipped when it is empty or repeats the city.
                    if (region.length() > 0 && !region.equals(city2)) {
                        content.addLine(region, ItemListScreen.scrollSettings);
                    }
                }
                if (country != null) {
                    content.addSubline(country.suffix);
                }
            } else if (position != null && enabled && !isResult2 && !isResult3) {
                content.setColor(6);
                content.addSubline(position.formatLatitude());
                content.addSubline(position.formatLongitude());
            }

            if (dest.position != null && enabled && !isResult2) {
                content.addGap(6);
                content.setColor(10);
                content.addPoint(dest.position);
                content.addLine("(Afstand hemelsbreed)", ItemListScreen.scrollSettings);
                if (poiTarget != null && poiTarget.isOffRoute()) {
                    content.addGap(3);
                    String word = NavUtils.formatDistanceWithUnits(poiTarget.distanceFromRoute, false);
                    content.addText(NavUtils.fillFirstPlaceholder("%1 uit route", word));
                }
            }

            if (dest.phone != null) {
                content.addGap(6);
                content.setColor(1);
                content.addText(dest.phone);
            } else {
                phoneLabel = null;
            }
            if (dest.url != null) {
                content.addGap(6);
                content.setColor(0);
                content.addText(dest.url);
            } else {
                urlLabel = null;
            }

            if (!(dest instanceof Waypoint) && dest.image != null) {
                content.addGap(6);
                content.addImage(dest.image);
                content.addGap(dest.image.getHeight() + 3);
            }
            boolean hasInfo = dest.hasInfo();
            if (hasInfo) {
                content.addGap(6);
                content.setColor(0);
                content.addLine(dest.info, ItemListScreen.scrollSettings);
            }
            if (mapImage != null) {
                content.addGap(6);
                content.addImage(mapImage);
                content.addGap(mapImage.getHeight() + 3);
            }
            if (routeImage != null) {
                content.addGap(3);
                content.addImage(routeImage);
                content.addGap(routeImage.getHeight() + 3);
            }

            // This height marks the end of the images. Event 31 scrolls to it, so the lines added
            // after this point fall below the mark.
            contentHeight2 = content.getHeight();
            
            // Info that hasInfo() rejects is still shown, but only after the height mark.
            if (!hasInfo && dest.info != null) {
                content.addGap(6);
                content.setColor(0);
                content.addLine(dest.info, ItemListScreen.scrollSettings);
            }
            if (position == null) {
                content.addGap(6);
                content.setColor(6);
                content.addLine("Geen positiegegevens.", ItemListScreen.scrollSettings);
            }
        } else {
            Address address = (Address) item;
            title = address.getTitle();

            menuItems = singleCommands;
            // Show map needs points and is off when the page was opened from screen 3.
            menuItems[0].enabled = viewMode != 3 && address.points != null;
            commandBar.update();

            content = new TextBlock(ItemListScreen.scrollSettings, width);
            // A null label means the address details are not loaded yet. In that case all items
            // are fetched in one request, once per list.
            if (address.label != null) {
                content.setColor(3);
                content.addText(address.subtitle);
                if (address.distance >= 0) {
                    content.addGap(3);
                    content.setColor(10);
                    content.addAddress(address);
                } else {
                    content.addGap(3);
                    content.setColor(10);
                    // When no distance is known, the first point is used, so points must then hold
                    // at least one entry.
                    content.addPoint(address.points[0]);
                    content.addLine("(Afstand hemelsbreed)", ItemListScreen.scrollSettings);
                }
                String info = address.label;
                if (info != null && info.length() > 0) {
                    content.addGap(6);
                    content.setColor(0);
                    content.addText(info);
                }
                // This reuses info for the description. It is shown only when present.
                if ((info = address.getDescription()) != null) {
                    content.addGap(3);
                    content.addText(info);
                }
            } else if (fetchPending) {
                fetchPending = false;
                Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(items4, this));
            }
        }
        textArea.setContent(content, true);
        // The title is wrapped to the screen width minus 25 pixels.
        titleText = new TextBlock(title == null ? "UNKNOWN" : title, ItemListScreen.bodyFont, this.width - 9 - 16);
        int titleHeight = titleText.getHeight();

        // The header is at least 48 pixels high. For a title height of 18: height 48, titleY
        // (48+26-18)/2 = 28. For a title height of 10: height 48, titleY 32. Once the title height
        // plus 4 exceeds 22, titleY stays at 28.
        textArea.height = 26 + Math.max(22, titleHeight + 4);
        titleY = (textArea.height + 26 - titleHeight) / 2;
        
        if (urlLabel != null) {
            urlLabel.setPosition(3, textArea.height);
        }
        if (phoneLabel != null) {
            phoneLabel.setPosition(3, textArea.height);
        }
        // The text area ends above the pager when there are several items. The reserved space is
        // the pager height plus 4.
        textArea.top = viewHeight - textArea.height - (items4.size() > 1 ? ItemListScreen.marginLeft + 3 + 1 : 0);
    }
    
    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
            case 1:
            case 6:         // Scroll content.
                textArea.handleKey(key, repeat);
                break;
                
            case 2:
            case 5:         // Switch item.
                // With a single item the pager ignores these keys, so they are consumed without
                // effect.
                if (itemPager.multiPage) {
                    itemPager.handleKey(key, repeat);
                    if (itemPager.getIndex() != selectedIndex) {
                        selectItem(itemPager.getIndex(), true);
                        setFullscreen(false);
                    }
                }
                break;
                
            case 8:          // Show context menu.
                Object item = items4.elementAt(selectedIndex);
                if (item instanceof Destination) {
                    // Only Destination items have a context menu.
                    Lightpilot.showScreen(new MenuScreen(((Destination) item).getName(), menuCommands));
                }
                break;

            default:
                // Unhandled keys go to the base class, and false is still returned.
                super.handleKey(key, repeat);
                return false;
        }
        return true;
    }

    public void onCommand(short command, String title) {
        FavoritesScreen favorites = (FavoritesScreen) Lightpilot.getView(2);
        Destination dest = (Destination) items4.elementAt(selectedIndex);

        // Command 44 sends the destination by SMS to the entered number. Every other command saves
        // the destination as a favorite under the entered name.
        if (command == 44) {
            Lightpilot.showProgress("Gegevens ophalen", ServerRequest.requestData(this, dest, title));
        } else {
            Lightpilot.showMessage("Informatie", "De bestemming is opgeslagen bij de favorieten.", null).setTimeout(5000L);
            dest.setName(title);
            // A non-favorite is copied as type 4 and replaces the list entry, so the list holds
            // the saved instance.
            if (dest.type != 4) {
                dest = new Destination(dest, (byte) 4);
                items4.setElementAt(dest, selectedIndex);
            }
            favorites.addDestination(dest);

            selectItem(selectedIndex, true);
            setFullscreen(false);
            // The map is updated when this page was opened from screen 3.
            if (Lightpilot.getPreviousScreenId() == 3) {
                ((DeviceListScreen)Lightpilot.getView(3)).showDestination(dest, false);
            }
        }
    }

}
