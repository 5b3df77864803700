/*
 * A settings screen for choosing a region, then a query, city and country, and sending them to the
 * server as a crossing request. The region list drives the rest: picking a region can switch the
 * language code and reload resources, and its aliases, after a blank entry and the
 * current-location entry, fill the query list. Submitting goes through event 18, then 162. The
 * reply arrives in onResult, which shows a message or the details and opens either the pager for a
 * single item or the list screen.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class LocationSettingsScreen extends BaseScreen {
    private ChoiceBox locationList;
    private ChoiceBox queryField;
    private ChoiceBox cityField;
    private ChoiceBox countryField;
    
    private Button scrollArea;
    
    /**
     * Lets refreshLocations fill the query list on its first call only; later refills come from
     * updateList callers.
     */
    private boolean firstRun = true;
    
    /**
     * Stores the event to return to on screen 37 and raises its flag; 37 is the id this class
     * passes to its superclass.
     */
    public static void showScreen (int eventid) {
        Lightpilot.getScreen(37).setReturnScreen(eventid);
        Lightpilot.setScreenFlag(37, true);
    }
    
    public LocationSettingsScreen (GameScreen display) {
        super(display, 7, 37);
        smoothScroll = true;
        
        // Unlike the three text fields, the region list is built with the plain constructor,
        // without FLAG_ENABLED.
        locationList = new ChoiceBox(this, StringTable.strings[0], true);
        addItem(locationList);
        
        queryField = ChoiceBox.create(this, StringTable.strings[466], true, ChoiceBox.FLAG_ENABLED);
        queryField.footnote = StringTable.strings[468];
        addItem(queryField);
        
        cityField = ChoiceBox.create(this, StringTable.strings[470], true, ChoiceBox.FLAG_ENABLED);
        cityField.footnote = StringTable.strings[472];
        addItem(cityField);
        
        countryField = ChoiceBox.create(this, StringTable.strings[471], true, ChoiceBox.FLAG_ENABLED);
        countryField.footnote = StringTable.strings[473];
        addItem(countryField);
        
        // Key commands
        setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[147], (short) 18);
        
        setTitle(StringTable.strings[99]);
        selectItem(0);
    }
    
    /**
     * Stacks the widgets top to bottom at an 8 px left margin, each 16 px narrower than the
     * content, so 240 px of content gives 224 px fields. The region list takes space only while
     * visible. Each of the first two text fields moves on by its own height, a label line, a
     * footnote line and 7 px. The last moves on by its height, a footnote line and 4 px.
     */
    public boolean shouldRebuild () {
        int width = getContentWidth();
        int fieldWidth = width - 16;
        int top = leftInset + WidgetScreen.mainFont.lineHeight + 8;
        
        if (locationList.visible) {
            locationList.setBounds(8, top, fieldWidth, WidgetScreen.lastKey);
            top += WidgetScreen.lastKey + WidgetScreen.mainFont.lineHeight + 4 + 3;
        }
        
        queryField.setBounds(8, top, fieldWidth, WidgetScreen.lineHeight);
        top += (WidgetScreen.lineHeight + WidgetScreen.mainFont.lineHeight + WidgetScreen.smallFont.lineHeight + 4 + 3);
        
        cityField.setBounds(8, top, fieldWidth, WidgetScreen.lineHeight);
        top += (WidgetScreen.lineHeight + WidgetScreen.mainFont.lineHeight + WidgetScreen.smallFont.lineHeight + 4 + 3);
        
        countryField.setBounds(8, top, fieldWidth, WidgetScreen.lineHeight);
        top += (WidgetScreen.lineHeight + WidgetScreen.smallFont.lineHeight + 4);
        
        if (scrollArea != null) {
            int buttonWidth = scrollArea.getPreferredWidth(width / 3);
            int buttonTop = Math.max(height - rightInset - WidgetScreen.selectedLine - 40, top);
            scrollArea.setBounds((width - buttonWidth) / 2, buttonTop, buttonWidth, WidgetScreen.selectedLine);
            
            top = scrollArea.posY + WidgetScreen.selectedLine + 8;
        }
        
        // The final top is the content height; smooth scrolling is turned on only when that
        // exceeds the height left after rightInset.
        contentHeight = top;
        smoothScroll = contentHeight > height - rightInset;
        return true;
    }
    
    /**
     * Codes 18 and 19 match the submit and clear cases in handleEvent; 18 is also the right soft
     * key.
     */
    public Vector collectCommands () {
        Vector commands = new Vector();
        commands.addElement(new MenuItem(StringTable.strings[147], (short) 18));
        commands.addElement(new MenuItem(StringTable.strings[148], (short) 19));
        return commands;
    }
    
    public void handleEvent (short eventid, Object eventdata) {
        switch (eventid) {
            // Code 0 is the left soft key set in the constructor.
            case 0:
                // Close an open menu first
                if (openMenu != null) {
                    openMenu = null;
                    refreshDisplay(false);
                    break;
                }
                if (!handleBack())
                    Lightpilot.goBack();
                break;
            // Clears the three text fields but leaves the region choice as it is.
            case 19:
                queryField.setValue("");
                cityField.setValue("");
                countryField.setValue("");
                refreshDisplay(false);
                break;
            // If a choice popup is open, the first press only commits it, and a later press
            // submits.
            case 18:
                if (locationList.commitIfShowing())
                    break;
                if (queryField.commitIfShowing())
                    break;
                
                // strings[62] is the current-location entry from updateList. Without a network,
                // the dialog's continue code is 162, which resumes the same submit path.
                if (queryField.getText().equals(StringTable.strings[62]) && !MapUtil.hasNetwork())
                    Lightpilot.showScreen(new MessageDialog(StringTable.strings[3], StringTable.strings[407], StringTable.strings[143], StringTable.strings[149], this, (short) 162, (short) 7, (short) 7, null));
                else
                    handleEvent((short) 162, eventdata);
                break;
            case 135:
                Lightpilot.goBack();
                break;
            // With the current-location entry, the query becomes the marker with the GPS fix's
            // latitude and longitude, and no language is sent. A city is required, and an empty
            // one shows an error dialog; the country may be blank.
            case 162:
                String language = Settings.languageCode;
                String location = queryField.getText().trim();
                String city = cityField.getText().trim();
                String country = countryField.getText().trim();
                
                // My current location?
                if (location.equals(StringTable.strings[62])) {
                    location = "__myCurrentLocation," + Lightpilot.gpsReceiver.fix.getLatitude() + "," + Lightpilot.gpsReceiver.fix.getLongitude();
                    language = null;
                }
                
                if (city.length() > 0) {
                    ServerRequest request = ServerRequest.createCrossingRequest(language, location, city, country, this);
                    Lightpilot.sendRequest(StringTable.strings[253], request);
                } else {
                    Lightpilot.showDialog(StringTable.strings[3], StringTable.strings[335], null);
                }
                break;
            // Fires when a region is picked. Only a code that differs from the current one changes
            // the language, records it as recent and reloads resources. The query list is always
            // rebuilt, and index 0 selects its blank entry.
            case 26:
                String code = ((Country) locationList.getValue()).code;
                
                // New language?
                if (!code.equals(Settings.languageCode)) {
                    // Select language
                    Settings.languageCode = code;
                    Country.addRecentLanguage(code);
                    
                    refreshLocations();
                    Lightpilot.reloadResources();
                    refreshDisplay(false);
                }
                
                // Update query list
                updateList();
                queryField.selectIndex(0);
                refreshDisplay(false);
                break;
            case 134:
                refreshLocations();
                refreshDisplay(false);
                break;
            // 166 is the change code given to the query field in updateList. Index 1 and above is
            // the current-location entry or an alias, and the city field is then removed.
            case 166:
                if (queryField.getSelectedIndex() >= 1) {
                    removeItem(cityField);
                }
                break;
            // Default handler
            default: super.handleEvent(eventid, eventdata);
        }
    }
    
    /**
     * A nonzero speed shows one fixed message, and a non-null name is shown as the message. Only
     * when neither applies is showDetails true. The same flag is handed to the pager, or set as
     * screen 9's flag, as showScreen does with true for this screen.
     */
    public void onResult (ServerRequest request, int eventid, Object result) {
        boolean showDetails = false;
        CameraSite site = (CameraSite) result;
        
        if (site.speed != 0) {
            String message = StringTable.strings[342];
            Lightpilot.showDialog(StringTable.strings[3], message, null);
        } else if (site.name != null) {
            Lightpilot.showDialog(StringTable.strings[3], site.name, null);
        } else {
            showDetails = true;
        }
        
        // Open item details or forward to list screen
        if (site.size() == 1) {
            ItemPagerScreen.showItem(site.get(0), showDetails, 0, getItemId());
        } else {
            ItemListScreen listScreen = (ItemListScreen) Lightpilot.getScreen(9);
            listScreen.setSource(site, getItemId());
            Lightpilot.setScreenFlag(9, showDetails);
        }
    }
    
    /**
     * Reloads the regions when visibleCountries is set or refreshIfIdle returns false. The query
     * list is rebuilt on every call.
     */
    public void onFrame (int eventid) {
        if (Country.visibleCountries != null || !FavouritesScreen.refreshIfIdle())
            refreshLocations();
        updateList();
    }
    
    /**
     * Relays out only when Country.populate changes whether the region list is visible.
     */
    private void refreshLocations () {
        // Reload language / country settings
        boolean wasShowingRegion = locationList.visible;
        Country.populate(locationList);
        
        // Was the region item visible, or should it be?
        if (wasShowingRegion != locationList.visible)
            shouldRebuild();
        
        // Refresh queries on the first run
        if (firstRun) {
            updateList();
            firstRun = false;
        }
    }
    
    /**
     * The list runs: blank, current-location entry, then the chosen Country's aliases in order. It
     * is left unchanged when the region value is null or not a Country.
     */
    private void updateList () {
        // Set up possible search queries from aliases
        Object value = locationList.getValue();
        if (value != null && value instanceof Country) {
            Enumeration en = ((Country) value).aliases.elements();
            Vector values = new Vector();
            values.addElement("");
            values.addElement(StringTable.strings[62]);
            
            while (en.hasMoreElements())
                values.addElement(en.nextElement());
            
            queryField.setItems(values, -1, (short) 166);
        }
        
        removeItem(queryField);
    }
    
    /**
     * Takes the focused item's span as the mode before the superclass paints.
     */
    public void paintItems (Graphics g) {
        mode = getFocusItem().getSpan();
        super.paintItems(g);
    }
    
    /**
     * Casts the region value to Country, so a null or other value fails here.
     */
    public String getHelpText () {
        return ((Country) locationList.getValue()).code;
    }
}
