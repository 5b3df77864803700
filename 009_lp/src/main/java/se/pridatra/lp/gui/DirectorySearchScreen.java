/*
 * Collects a search text and an optional locality for the telephone directory (mode4 0) or a
 * points-of-interest search, sends them to the server and routes the results. onFrame fills the
 * country list from Country.countriesWithIcons for the current mode and then raises action 75.
 * Like a country change (26), that action loads the country's MapSymbol into displayOptions, sets
 * the field captions, footnotes and title, and redoes the layout. Action 18 commits any open
 * choice list, may show a dialog for offline use of the current-location entry, and reaches the
 * search in action 162, whose request reports back to onResult. paintTitleBar reads displayOptions
 * for colours and icons, and collectCommands reads it for the extra input command.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.MapSymbol;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Site;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MultitapTextField;

/**
 * Screen with input fields for accessing directory services.
 */
public class DirectorySearchScreen extends BaseScreen implements Runnable {

    /**
     * Determines which service is used: 0 is the telephone directory, other
     * values search points of interest.
     */
    private int mode4 = -1;
    /**
     * Layout options for the currently selected country.
     */
    private MapSymbol displayOptions = null;
    // Interface elements
    private ChoiceBox placeList = null;
    /**
     * Holds the search text; its caption and footnote come from displayOptions.key and note.
     */
    private ChoiceBox phoneField = null;
    /**
     * Holds the locality, with suggestions from loadLocations; its caption and footnote come from
     * displayOptions.name and label.
     */
    private ChoiceBox locationField = null;
    private boolean busy2 = false;
    private Button button = null;

    /**
     * Prepares the search screen for the given mode and shows it.
     */
    public static void open(int screenIndex, int mode) {
        DirectorySearchScreen s = (DirectorySearchScreen) Lightpilot.getScreen(11);
        // The mode is set before the screen is shown; onFrame fills the country list later.
        s.setItemId(screenIndex);
        s.mode4 = mode;
        Lightpilot.showScreen(11, false);
        // With no country data yet, FavouritesScreen.refreshIfIdle is called.
        if (Country.visibleCountries == null) {
            FavouritesScreen.refreshIfIdle();
        }
    }

    /**
     * Directory information
     */
    public static boolean isAvailable() {
        // Directory mode reads Country.altIcon in handleEvent, so this follows
        // Country.hasAltIcons.
        return Country.hasAltIcons;
    }

    /**
     * POI information
     */
    public static boolean isActive2() {
        // Point-of-interest mode reads Country.icon, so this follows Country.hasIcons.
        return Country.hasIcons;
    }

    public DirectorySearchScreen(GameScreen d) {
        super(d, 7, 11);
        placeList = new ChoiceBox(this, StringTable.strings[0], true);
        // Stays hidden until onFrame finds more than one country.
        placeList.visible = false;
        addItem(placeList);
        phoneField = ChoiceBox.create(this, StringTable.strings[461], true, ChoiceBox.FLAG_ENABLED);
        // Both fields start with the same caption; action 75 replaces the captions for each
        // country.
        locationField = ChoiceBox.create(this, StringTable.strings[461], true, ChoiceBox.FLAG_ENABLED);
        // The flag is set only when create returned a MultitapTextField.
        if (phoneField instanceof MultitapTextField) {
            ((MultitapTextField) phoneField).capitalizeAfterSpace = true;
        }
        addItem(phoneField);
        addItem(locationField);

        // No title is set here; action 75 sets it for the current mode.
        setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[147], (short) 18);
    }

    /**
     * Lays out like the address screen but spaces with full line heights and adds one small-font
     * line under each field that has a footnote. For example, a content width of 240 gives fields
     * 224 wide at x 8.
     */
    public boolean shouldRebuild() {
        int w = getContentWidth();
        int y = leftInset + 8 + WidgetScreen.scrollMetrics.lineHeight;
        if (placeList.visible) {
            placeList.setBounds(8, y, w - 16, WidgetScreen.lastKey);
            y += WidgetScreen.lastKey + WidgetScreen.scrollMetrics.lineHeight + 4 + 3;
        }
        phoneField.setBounds(8, y, w - 16, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.lineHeight + 4 + 3;
        if (phoneField.footnote != null) {
            // Space for footnote overflow
            y += WidgetScreen.smallFont.lineHeight;
        }

        locationField.setBounds(8, y, w - 16, WidgetScreen.lineHeight);
        y += WidgetScreen.lineHeight + 4;
        if (locationField.footnote != null) {
            // Space for footnote overflow
            y += WidgetScreen.smallFont.lineHeight;
        }
        if (button != null) {
            // Uses the locationField bounds set just above. The button goes 40 pixels above the
            // visible bottom, or 8 pixels below the location field and its footnote if they reach
            // further.
            int buttonY = Math.max(height - WidgetScreen.selectedLine - 40 - rightInset, locationField.posY
                    + locationField.height + (locationField.footnote == null ? 0 : WidgetScreen.smallFont.lineHeight) + 8);
            int buttonW = button.getPreferredWidth(w / 3);
            y = buttonY + WidgetScreen.selectedLine + 8;
            button.setBounds((w - buttonW) / 2, buttonY, buttonW, WidgetScreen.selectedLine);
        }
        contentHeight = y;
        smoothScroll = contentHeight > height - rightInset;
        return true;
    }

    public void onFrame(int tick) {
        // Runs before the list is refilled, so it uses the previous selection; action 75 below
        // reloads it for the current one.
        loadLocations();
        // Asks for the directory list when mode4 is 0; a null result leaves the country list
        // unchanged.
        Vector list = Country.countriesWithIcons(mode4 == 0);
        if (list != null) {
            int selectedIndex = 0;
            // The loop keeps the last country whose code equals Settings.countryCode and falls
            // back to index 0.
            for (int i = 0; i < list.size(); i++) {
                if (((Country) list.elementAt(i)).code.equals(Settings.countryCode)) {
                    selectedIndex = i;
                }
            }
            // With only one country the list is hidden, since there is nothing to choose.
            placeList.visible = list.size() > 1;
            placeList.setItems(list, selectedIndex, (short) 26);
        }
        // Action 75 applies the selected country's options without a redraw; only action 26
        // redraws.
        handleEvent((short) 75, null);
        removeItem(phoneField.visible ? phoneField : placeList);
    }

    private void loadLocations() {
        Object value = placeList.getValue();
        if (value != null && value instanceof Country) {
            Enumeration recentLangs = ((Country) value).recentLanguages.elements();
            Vector list = new Vector();
            list.addElement("");
            list.addElement(StringTable.strings[62]);
            while (recentLangs.hasMoreElements()) {
                list.addElement(recentLangs.nextElement());
            }
            // Index 0 is empty, index 1 is the current-location entry, then come the country's
            // recent entries; action 1 is passed as the selection event.
            locationField.setItems(list, -1, (short) 1);
        }
    }

    public void paintTitleBar(Graphics gc, int bgCol, int fg, int topCol, Image noIcon) {
        // A value of -1 in minScale or maxScale keeps the colour passed in; otherwise minScale
        // replaces both background and foreground, and maxScale replaces the top colour.
        if (displayOptions != null) {
            if (displayOptions.minScale != -1) {
                bgCol = displayOptions.minScale;
                fg = displayOptions.minScale;
            }
            if (displayOptions.maxScale != -1) {
                topCol = displayOptions.maxScale;
            }
            super.paintTitleBar(gc, bgCol, fg, topCol, displayOptions.icon != null ? displayOptions.icon : noIcon);
            if (displayOptions.selectedIcon != null) {
                // The selected icon is drawn with its bottom 4 pixels above leftInset, in the
                // space that action 75 adds to leftInset.
                gc.drawImage(displayOptions.selectedIcon, 8, leftInset - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            super.paintTitleBar(gc, bgCol, fg, topCol, noIcon);
        }
    }

    public void paintItems(Graphics gc) {
        int w = getContentWidth();
        // Until action 75 shows the location field, a cached image is drawn centred below the
        // country list. It is shifted by scrollOffset so it scrolls with the content.
        if (!locationField.visible) {
            int y = placeList.posY + placeList.height + 4 - scrollOffset;
            gc.drawImage(MapUtil.getCachedImage("/telegate.png"), w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }

        // mode takes the focused widget's span before the base class draws the items.
        mode = getFocusItem().getSpan();
        super.paintItems(gc);
    }

    private boolean isPlainText(String s) {
        // Null counts as plain; otherwise any '*' or '?' makes the text fail.
        if (s != null) {
            return s.indexOf("*") == -1 && s.indexOf("?") == -1;
        }
        return true;
    }

    public void handleEvent(short actionType, Object param) {
        switch (actionType) {
            case 0:
                if (activePopup != null) {
                    activePopup = null;
                    refreshDisplay(false);
                    break;
                }
                if (!handleBack()) {
                    Lightpilot.goBack();
                }
                break;

            case 18:
                // Works like the address screen, but it checks the location field for the
                // current-location entry.
                if (!placeList.commitIfShowing() && !locationField.commitIfShowing()) {
                    if (locationField.getText().equals(StringTable.strings[62]) && !MapUtil.isOnline()) {
                        Lightpilot.showDialog(new DialogScreen(StringTable.strings[3], StringTable.strings[407],
                                StringTable.strings[143], StringTable.strings[149], this,
                                (short) 162, (short) 7, (short) 7, null));
                    } else {
                        handleEvent((short) 162, param);
                    }
                }
                break;

            case 19:
                phoneField.setValue("");
                locationField.setValue("");
                refreshDisplay(false);
                break;

            case 162: {
                // Reads the country code, search text and locality; the cast expects a Country to
                // be selected.
                String cc = ((Country) placeList.getValue()).code;
                String searchText = phoneField.getText().trim();
                String locality = locationField.getText().trim();

                // The locality must not contain * or ?, unless it is the current-location entry,
                // which becomes "__myCurrentLocation,lat,lon" from the GPS and is always accepted.
                boolean valid = isPlainText(locality);
                if (locationField.getText().equals(StringTable.strings[62])) {
                    locality = "__myCurrentLocation," + Lightpilot.gpsReceiver.position.getLatitude() + "," + Lightpilot.gpsReceiver.position.getLongitude();
                    valid = true;
                }
                // replace a leading "+4x" country prefix with a zero
                if (searchText.startsWith("+4") && searchText.length() >= 3) {
                    searchText = "0" + searchText.substring(3);
                }
                // Empty search text is reported first, then an invalid locality; the request is
                // made only when both checks pass.
                if (searchText.length() == 0) {
                    Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[338], null);
                } else if (!valid) {
                    Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[364], null);
                } else {
                    // The Site carries mode4 and displayOptions.order into the request, and the
                    // progress text depends on directory or POI mode.
                    Site ms = new Site(cc, searchText, locality, mode4, displayOptions.order);
                    ServerRequest request = ServerRequest.createPoiRequest(ms, 0, this);
                    Lightpilot.startRequest(mode4 == 0 ? StringTable.strings[254] : StringTable.strings[255], request);
                }
            }
            break;

            case 24:
                try {
                    // Dials a fixed number through MIDlet.platformRequest with a tel: URI; any
                    // exception is logged and not thrown. This is command 24, offered while the
                    // fields are hidden.
                    MIDlet m = (MIDlet) Lightpilot.instance;
                    m.platformRequest("tel:555000");
                } catch (Exception e) {
                    Lightpilot.logError("call", e);
                }
                break;

            case 26:
            case 75:
                boolean tpd = (mode4 == 0);
                Object listValue = placeList.getValue();
                if (listValue != null && listValue instanceof Country) {
                    Country country = (Country) placeList.getValue();
                    // Directory mode uses the country's altIcon and other modes use its icon.
                    displayOptions = (country == null ? null : (tpd ? country.altIcon : country.icon));
                    // A changed country is stored in Settings.countryCode and resources are
                    // reloaded.
                    if (!Settings.countryCode.equals(country.code)) {
                        Settings.countryCode = country.code;
                        Lightpilot.reloadResources();
                    }
                    // Both fields are shown with captions and footnotes from displayOptions, and
                    // the locality list is reloaded with the empty entry selected.
                    phoneField.visible = true;
                    phoneField.caption = displayOptions.key;
                    phoneField.footnote = displayOptions.note;
                    locationField.visible = true;
                    locationField.caption = displayOptions.name;
                    locationField.footnote = displayOptions.label;
                    loadLocations();
                    locationField.selectIndex(0);
                }
                if (mode4 == 0) {
                    setTitle(StringTable.strings[105]);
                } else {
                    setTitle(StringTable.strings[104]);
                }
                if (displayOptions != null) {
                    if (displayOptions.selectedIcon != null) {
                        // leftInset grows by the selected icon's height plus 4, and the
                        // shouldRebuild call below starts the layout from that inset.
                        leftInset += displayOptions.selectedIcon.getHeight() + 4;
                    }
                }
                shouldRebuild();
                if (actionType == 26) {
                    refreshDisplay(false);
                }
                break;

            case 43:
                // Opens an input dialog bound to phoneField that reports back with action 43;
                // collectCommands offers it only when displayOptions.selectable is true.
                Lightpilot.showInput(phoneField, (short) 43, StringTable.strings[179], ChoiceBox.TYPE_LIST, 20,
                        StringTable.strings[143], null, "");
                break;

            case 134:
                // Runs a full onFrame pass and then redraws.
                onFrame(1);
                refreshDisplay(false);
                break;

            case 135:
                Lightpilot.goBack();
                break;

            default:
                super.handleEvent(actionType, param);
                break;
        }
    }

    public Vector collectCommands() {
        Vector v = new Vector();
        // Search, clear and the optional input command appear only once the fields are shown;
        // before that, command 24 is the only one.
        if (phoneField.visible) {
            v.addElement(new MenuCommand(StringTable.strings[147], (short) 18));
            v.addElement(new MenuCommand(StringTable.strings[148], (short) 19));
            if (displayOptions.selectable) {
                v.addElement(new MenuCommand(StringTable.strings[179], (short) 43));
            }
        } else {
            v.addElement(new MenuCommand(StringTable.strings[164], (short) 24));
        }
        return v;
    }

    public void run() {
    }

    public void onResult(ServerRequest request, int status, Object result) {
        // The reply is a Site that holds the matches.
        Site site = (Site) result;
        int size = site.size();
        // resultType takes the first match's type when the two differ.
        if (size > 0 && site.get(0).type != site.resultType) {
            site.resultType = site.get(0).type;
        }
        // With attachments the results go to screen 12; a mapUrl is shown in an alert, and the
        // screen is then shown with false instead of true.
        if (site.attachments != null) {
            ItemListScreen list = (ItemListScreen) Lightpilot.getScreen(12);
            list.setDataSource(site);
            if (site.mapUrl != null) {
                Lightpilot.showAlert(StringTable.strings[3], site.mapUrl, null);
                Lightpilot.showScreen(12, false);
            } else {
                Lightpilot.showScreen(12, true);
            }
        } else if (size == 0) {
            // With no matches, resultType 0 picks one message and any other value picks the other.
            Lightpilot.showAlert(StringTable.strings[3], site.resultType == 0 ? StringTable.strings[363]
                    : StringTable.strings[362], null);
        } else {
            ItemListScreen list = (ItemListScreen) Lightpilot.getScreen(9);
            // Screen 9 gets the results before the branches, so its list is filled even when a
            // single match opens the pager directly.
            list.setSource(site, getItemId());
            if (size == 1) {
                // A single match goes straight to the pager, and any mapUrl alert comes after it.
                ItemPagerScreen.showItem(site.get(0), true, 0, 0);
                if (site.mapUrl != null) {
                    Lightpilot.showAlert(StringTable.strings[3], site.mapUrl, null);
                }
            } else if (site.mapUrl != null) {
                Lightpilot.showAlert(StringTable.strings[3], site.mapUrl, null);
                Lightpilot.showScreen(9, false);
            } else {
                Lightpilot.showScreen(9, true);
            }
        }
    }

    public void fillFromResult(PlaceItem item) {
        // Copies the item's extraInfo into the search field.
        phoneField.setValue(item.extraInfo);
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

}
