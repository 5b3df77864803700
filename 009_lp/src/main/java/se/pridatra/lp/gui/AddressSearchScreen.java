/*
 * Collects a street, town and optional house number for an address lookup, sends it to the server
 * and routes the answer. handleEvent turns soft-key and menu actions into steps: action 18 commits
 * any open choice list, may show a dialog for offline use of the current-location entry, and
 * otherwise reaches submitSearch through action 162. submitSearch stores the item and callback
 * mode in fields that onResult reads when the reply arrives, and each new search replaces them.
 * Choosing a country in placeList changes Settings.languageCode and refills the street
 * suggestions. shouldRebuild lays out the visible fields top to bottom and runs again whenever a
 * field's visibility changes.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Widget;

/**
 * Screen with input fields for address searches.
 */
public class AddressSearchScreen extends BaseScreen implements Runnable {

    private ChoiceBox placeList;
    private ChoiceBox streetField;
    private ChoiceBox detailField;
    private ChoiceBox townField;
    private ChoiceBox houseNumberField;
    private boolean busy3 = false;
    private Button button;
    /**
     * True until refreshCountries has loaded the street suggestions once; it is cleared there, so
     * later country refreshes leave the list alone.
     */
    private boolean firstLoad = true;
    /**
     * Tells onResult what to do with a single match for pendingResult: 0 shows the match, 1 and 2
     * run the item's actions 2 and 3, and 3 adds the item to the favourites screen.
     */
    private int callbackMode = 0;
    /**
     * Item passed to submitSearch whose address and coordinate onResult overwrites with a single
     * match; it is null for searches built from the fields.
     */
    private PlaceItem pendingResult = null;

    /**
     * Opens the address search, optionally prefilled from an address.
     */
    public static void open(int mode, Address addr) {
        // Screen 1 must be this screen, or the cast throws a ClassCastException.
        AddressSearchScreen this2 = (AddressSearchScreen) Lightpilot.getScreen(1);
        if (addr != null) {
            // Prefilling happens before the screen is shown, so the fields already hold the
            // address when it appears.
            this2.fillFromAddress(addr);
        }
        // onResult passes this id on to the result screens through getItemId.
        this2.setItemId(mode);
        Lightpilot.showScreen(1, true);
    }

    public AddressSearchScreen(Display2 d) {
        super(d, 7, 1);

        smoothScroll = true;

        placeList = new ChoiceBox(this, StringTable.strings[0], true);
        addItem((Widget) placeList);

        streetField = ChoiceBox.create(this, StringTable.strings[466], true, ChoiceBox.FLAG_ENABLED);
        streetField.footnote = StringTable.strings[468];
        addItem((Widget) streetField);

        townField = ChoiceBox.create(this, StringTable.strings[467], true, ChoiceBox.FLAG_ENABLED);
        townField.footnote = StringTable.strings[469];
        addItem((Widget) townField);

        houseNumberField = ChoiceBox.create(this, "House or Plot number", true, ChoiceBox.FLAG_ENABLED);
        houseNumberField.footnote = "E.g. 48, 39, A27 or 22B";
        addItem((Widget) houseNumberField);

        // isToggled hides the house-number field when a country is already selected; the layout is
        // recomputed only if that changed its visibility.
        if (isToggled(houseNumberField)) {
            shouldRebuild();
        }
        // The left soft key sends action 0 (back) and the right one sends 18 (search); both are
        // handled in handleEvent.
        setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[147], (short) 18);
        setTitle(StringTable.strings[98]);
        selectItem(0);
    }

    /**
     * Places the widgets top to bottom with an 8-pixel margin on each side, moving y down by each
     * field's height plus room for captions and footnotes. For example, a content width of 240
     * gives fields 224 wide at x 8. Returns true in every case.
     */
    public boolean shouldRebuild() {
        int w = getContentWidth();
        int x = 8, w2 = w - 2 * x;
        // Make room for title and indicators
        int y = leftInset + WidgetScreen.scrollMetrics.ascent + 8;

        if (placeList.visible) {
            placeList.setBounds(x, y, w2, WidgetScreen.lastKey);
            y += WidgetScreen.lastKey + WidgetScreen.scrollMetrics.ascent + 4 + 3;
        }
        streetField.setBounds(x, y, w2, WidgetScreen.lineHeight);
        // The street step also leaves room for the street footnote and the town caption.
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.ascent + WidgetScreen.smallFont.ascent + 4 + 3;
        townField.setBounds(x, y, w2, WidgetScreen.lineHeight);
        // No caption space is added here; the house-number block adds it only when that field is
        // shown, so a hidden field leaves no gap.
        y += WidgetScreen.lineHeight + WidgetScreen.smallFont.ascent + 4;

        if (houseNumberField.visible) {
            y += WidgetScreen.scrollMetrics.ascent + 3;
            houseNumberField.setBounds(x, y, w2, WidgetScreen.lineHeight);
            y += WidgetScreen.lineHeight + WidgetScreen.smallFont.ascent + 4;
        }

        if (button != null) {
            int buttonW = button.getPreferredWidth(w / 3);
            // The button sits 40 pixels above the bottom of the visible area, but moves down below
            // the last field when the fields reach further.
            int buttonY = Math.max(height - rightInset - WidgetScreen.selectedLine - 40, y);
            button.setBounds((w - buttonW) / 2, buttonY, buttonW, WidgetScreen.selectedLine);
            // posY was just set by setBounds, so the content ends 8 pixels below the button.
            y = button.posY + WidgetScreen.selectedLine + 8;
        }

        contentHeight = y;
        // Scrolling is turned on only when the content is taller than the visible height.
        smoothScroll = contentHeight > height - rightInset;
        return true;
    }

    /**
     * The menu offers search (18) and clear (19), the same actions the soft key and handleEvent
     * use.
     */
    public Vector collectCommands() {
        Vector v = new Vector();
        v.addElement(new MenuCommand(StringTable.strings[147], (short) 18));
        v.addElement(new MenuCommand(StringTable.strings[148], (short) 19));
        return v;
    }

    public void handleEvent(short actionType, Object param) {
        switch (actionType) {
            case 0:
                // Back first closes an open popup and stops there; only without a popup does it
                // try handleBack and then leave the screen.
                if (activePopup != null) {
                    activePopup = null;
                    refreshDisplay(false);
                    break;
                }
                if (!handleBack()) {
                    Lightpilot.goBack();
                }
                break;

            case 135:
                Lightpilot.goBack();
                break;

            case 18:
                // If either list commits an open selection, this press ends there and no search
                // starts.
                if (!placeList.commitIfShowing() && !streetField.commitIfShowing()) {
                    // strings[62] is the current-location entry that loadStreets adds. When
                    // offline, a dialog is shown that is given this screen and action 162;
                    // otherwise action 162 runs at once.
                    if (streetField.getText().equals(StringTable.strings[62]) && !MapUtil.isOnline()) {
                        Lightpilot.showDialog(new DialogScreen(StringTable.strings[3], StringTable.strings[407],
                                StringTable.strings[143], StringTable.strings[149], this, (short) 162,
                                (short) 7, (short) 7, null));
                    } else {
                        handleEvent((short) 162, param);
                    }
                }
                break;

            case 19:
                // Clears the text fields; the country selection stays as it is.
                streetField.setValue("");
                townField.setValue("");
                houseNumberField.setValue("");
                if (detailField != null) {
                    detailField.setValue("");
                }
                refreshDisplay(false);
                break;

            case 162: {
                submitSearch(null, 0);
            }
            break;

            case 134:
                refreshCountries();
                refreshDisplay(false);
                break;

            case 26: {
                // Action 26 comes from the country list, and the selected value is cast to
                // Country.
                String newLang = ((Country) placeList.getValue()).code;
                // Only a different code updates the settings, the recent languages and the
                // resources; the street list is reloaded in both cases.
                if (!newLang.equals(Settings.languageCode)) {
                    Settings.languageCode = newLang;
                    Country.addRecentLanguage(newLang);
                    refreshCountries();
                    Lightpilot.reloadResources();
                    refreshDisplay(false);
                }
                loadStreets();
                refreshDisplay(false);
            }
            break;

            case 166:
                // Index 0 is the empty entry, so any chosen suggestion, including current location
                // at index 1, passes townField to removeItem.
                if (streetField.getSelectedIndex() >= 1) {
                    removeItem(townField);
                }
                break;

            default:
                super.handleEvent(actionType, param);
                break;
        }
    }

    public void fillFromAddress(Address addr) {
        // A non-empty country code switches Settings.languageCode and reloads resources before the
        // fields are filled.
        if (addr.countryCode != null && addr.countryCode.length() > 0) {
            Settings.languageCode = addr.countryCode;
            Lightpilot.reloadResources();
        }
        String street = addr.name;
        // The note is used over the name only when it is longer than three characters; for
        // example, note "ab" and name "Main St" give "Main St".
        streetField.setValue(addr.note != null && addr.note.length() > 3 ? addr.note : street != null ? street : "");
        String town = addr.firstName, part2 = addr.lastName;
        // Town joins firstName and lastName with a space; a null firstName with lastName "B" gives
        // " B", and both null give "".
        townField.setValue((town != null ? town : "") + (part2 != null ? " " + part2 : ""));
    }

    public void fillFromResult(PlaceItem item) {
        Address address = item.address;
        // Takes the first non-null of name, alias and note, or else an empty string.
        String name = address.name != null ? address.name : address.alias != null ? address.alias : address.note != null ? address.note : "";
        streetField.setValue(name);
        String city = address.firstName;
        if (city != null) {
            townField.setValue(city);
        } else {
            townField.setValue("");
        }
    }

    /**
     * Submit a search.
     */
    public void submitSearch(PlaceItem item, int callback) {
        // onResult reads these later; each call replaces the previous values.
        pendingResult = item;
        callbackMode = callback;
        boolean ignoreLocked = false;
        // An item that already carries an address is searched as it is; the fields are read only
        // when there is no address.
        Address address = (item == null ? null : item.address);
        if (address == null) {
            address = new Address();

            String streetName = streetField.getText();
            // The current-location entry becomes a "__myCurrentLocation,lat,lon" string from the
            // GPS position. It skips the validity check and leaves countryCode unset.
            if (streetName.equals(StringTable.strings[62])) {
                streetName = "__myCurrentLocation," + Lightpilot.gpsReceiver.position.getLatitude() + "," + Lightpilot.gpsReceiver.position.getLongitude();
                ignoreLocked = true;
            } else {
                address.countryCode = Settings.languageCode;
            }

            address.name = streetName;
            address.firstName = townField.getText().trim();
            address.lastName = houseNumberField.getText().trim();
        }
        // empty addresses are rejected as well
        if ((ignoreLocked || address.isValid()) && (address.name + address.firstName).length() > 0) {
            ServerRequest request = ServerRequest.createAddressLookupRequest(address, false, null, this);
            // The request has this screen as its listener, so the reply arrives in onResult.
            Lightpilot.startRequest(StringTable.strings[252], request);
        } else {
            Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[335], null);
        }
    }

    public void run() {
    }

    public void onResult(ServerRequest request, int status, Object result) {
        boolean showList = false;
        // The result is expected to be an Object[] whose first element is the CameraSite holding
        // the matches.
        Object[] argv = (Object[]) result;
        CameraSite info = (CameraSite) argv[0];
        // A non-zero speed shows a fixed alert and a non-null name is shown as the alert text;
        // only when neither applies is showList set, and it is then handed to the result screen.
        if (info.speed != 0) {
            String note = StringTable.strings[342];
            Lightpilot.showAlert(StringTable.strings[3], note, null);
        } else if (info.name != null) {
            Lightpilot.showAlert(StringTable.strings[3], info.name, null);
        } else {
            showList = true;
        }
        // With exactly one match, a set callback mode and a pending item, the match's address and
        // coordinate are copied into that item and the mode decides the next step; otherwise the
        // match opens in the pager.
        if (info.size() == 1) {
            PlaceItem match = info.get(0);
            if (callbackMode != 0 && pendingResult != null) {
                pendingResult.address = match.address;
                pendingResult.coordinate = match.coordinate;
                PlaceItem item = pendingResult;
                if (callbackMode == 1) {
                    item.onAction((short) 2, null);
                } else if (callbackMode == 2) {
                    item.onAction((short) 3, null);
                } else if (callbackMode == 3) {
                    FavouritesScreen list = (FavouritesScreen) Lightpilot.getScreen(2);
                    list.addDestination(item);
                }
            } else {
                ItemPagerScreen.showItem(match, showList, 0, getItemId());
            }
        } else {
            // Zero or several matches go to list screen 9, shown with the showList flag.
            ItemListScreen dest = (ItemListScreen) Lightpilot.getScreen(9);
            dest.setSource(info, getItemId());
            Lightpilot.showScreen(9, showList);
        }
    }

    public void onFrame(int tick) {
        // Countries are refilled when the country data already exists or when refreshIfIdle
        // returns false.
        if (Country.visibleCountries != null || !FavouritesScreen.refreshIfIdle()) {
            refreshCountries();
        }
        loadStreets();
        refreshDisplay(false);
    }

    private void loadStreets() {
        Object value = placeList.getValue();
        if (value != null && value instanceof Country) {
            // The suggestions are an empty entry at index 0, the current-location entry at index
            // 1, then the country's recent entries; no selection (-1) and action 166 are passed to
            // setItems.
            Enumeration recentLangs = ((Country) value).recentLanguages.elements();
            Vector list = new Vector();
            list.addElement("");
            list.addElement(StringTable.strings[62]);
            while (recentLangs.hasMoreElements()) {
                list.addElement(recentLangs.nextElement());
            }
            streetField.setItems(list, -1, (short) 166);
        }
        removeItem(streetField);
    }

    private void refreshCountries() {
        // Visibility is compared before and after filling because only a change needs a new
        // layout.
        boolean wasVisible = placeList.visible;
        Country.fillChoiceBox(placeList);
        if (wasVisible != placeList.visible) {
            shouldRebuild();
        }
        // street suggestions are loaded only once here
        if (firstLoad) {
            loadStreets();
            firstLoad = false;
        }
    }

    public void paintItems(Graphics gc) {
        // Checked on every paint, so a country selected since the last paint hides the
        // house-number field and redoes the layout before drawing.
        boolean refresh = isToggled(houseNumberField);
        if (refresh) {
            shouldRebuild();
        }
        // mode takes the focused widget's span before the base class draws the items.
        mode = getFocusItem().getSpan();
        super.paintItems(gc);
    }

    public String getHelpText() {
        // Returns null when nothing is selected; any other value is cast to Country and its code
        // is returned.
        Object value = placeList.getValue();
        if (value == null) {
            return null;
        } else {
            return ((Country) value).code;
        }
    }

    // Hides the given field when a country is selected; returns true if its visibility changed
    public boolean isToggled(ChoiceBox item) {
        // Returns false for a null field or before placeList exists.
        if (item == null || placeList == null) {
            return false;
        }
        Object value2 = placeList.getValue();
        if (value2 instanceof Country) {
            Country country = (Country) value2;
            // Because the old value is compared, only the first hide returns true, so callers redo
            // the layout once.
            boolean visible0 = item.visible;
            item.visible = false;
            return visible0 != item.visible;
        } else {
            return false;
        }

    }

}
