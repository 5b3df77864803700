/*
 * A form for nearby searches. Selecting a category sets up the optional "what" and name fields. A
 * mode choice switches between nearest and along-route search, and a reference-location choice
 * sets where to search from. open() fills the options and shows the screen, and fetches the
 * categories first if none are loaded. Most state changes arrive as command ids in onCommand,
 * which updates field visibility and the category and "what" ids kept in Settings, then re-runs
 * layout. Command 18 builds a SearchRequest, sends it through CommService with a progress dialog,
 * and onEvent sends the returned PoiList to a single POI page or to the list screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.localsearch.Poi;
import se.pridatra.lp.localsearch.SearchRequest;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ChoiceField;

public class SearchScreen extends BaseScreen
{
    private ChoiceField categoryField;
    private ChoiceField whatField;
    private ChoiceField nameField;
    private ChoiceField extraField;
    private ChoiceField modeField;
    private ChoiceField routeField;
    private boolean suppressRelayout;
    private ActionButton searchButton;
    
    /**
     * Cached results passed to open(). When these are non-null, the category choice is read from
     * and stored to Settings.selectedSubCategoryId instead of selectedCategoryId.
     */
    private Poi[] results = null;
    
    public static void open(int mode, 
            Destination activeRoute, Poi[] cachedResults, String notice) 
    {
        // Screen 9 is this screen. The options and title are set before it is shown, so the first
        // paint already reflects them.
        SearchScreen screen = (SearchScreen)Lightpilot.getScreen(9);
        screen.updateOptions(mode, activeRoute);
        screen.results = cachedResults;
        screen.title = notice;
        Lightpilot.showScreen(9, false);
        
        // Without categories, onShow hides most fields. The data is requested through the
        // favorites screen and shown with a progress dialog.
        if (Poi.categories == null) {
            CommService req = ((FavoritesScreen)Lightpilot.getScreen(2)).fetchData(true);
            Lightpilot.showProgress("Gegevens ophalen", req);
        }
    }
    
    /**
     * Steps back first, then re-runs onShow on screen 9, so the fields are rebuilt from the
     * now-loaded categories.
     */
    public static void reloadIfShowing() 
    {
        if (Lightpilot.currentScreenId() == 9) {
            Lightpilot.goBack();
            Lightpilot.getScreen(9).onShow();
        }
    }
    
    /**
     * Does nothing unless screen 9 is current. Otherwise it closes the dialog before passing the
     * event on.
     */
    public static void forwardResult(int command, Object value) {
        if (Lightpilot.currentScreenId() == 9) {
            Lightpilot.closeDialog();
            Lightpilot.sendEvent(command, value);
        }
    }
    
    public SearchScreen(Navigator screenNum) {
        super(screenNum, 9, 9);
        scrollable = true;
        // Slot 1 is left empty, so only "Selecteren" and "Wissen" appear.
        commands = new Command2[3];
        commands[0] = Command2.create("Selecteren", (short) 22, 1);
        commands[2] = Command2.create("Wissen", (short) 19, 3);
        
        boolean filteringEnabled = true;
        categoryField = new ChoiceField(this, "Categorie", filteringEnabled);
        addWidget(categoryField);
        
        whatField = new ChoiceField(this, "Wat", filteringEnabled);
        addWidget(whatField);
        
        nameField = ChoiceField.create(this, "Naam", filteringEnabled, ChoiceField.TYPE_NAME);
        extraField = new ChoiceField(this, "blablabla", filteringEnabled);
        addWidget(nameField);
        addWidget(extraField);
        
        modeField = new ChoiceField(this, null, false);
        addWidget(modeField);
        
        routeField = new ChoiceField(this, null, false);
        addWidget(routeField);
        
        // The search button exists only outside touch mode, and layout reads it only under the
        // same test.
        if (Lightpilot.touchMode == false) {
            searchButton = new ActionButton(this, "Zoeken", (short) 18);
            addWidget(searchButton);
        }
    }
    
    public void layout() {
        final int margin = 6;
        final int wideLabelWidth = margin + ItemListScreen.scrollSettings.stringWidth("naar");
        // The constant 26 is the top of the form. Each labelled field then adds its label row
        // (scrollSettings height plus 2) above its box.
        int top = 26;
        
        top += ItemListScreen.scrollSettings.height + 2;
        categoryField.setBounds(margin, top, width - margin * 2, ItemListScreen.marginTop);
        
        if (whatField.visible) {
            // Each visible labelled field below moves top down by one box height plus one label
            // row, and hidden fields take no space.
            top += ItemListScreen.marginTop + ItemListScreen.scrollSettings.height + 2 + 0;
            whatField.setBounds(margin, top, width - margin * 2, ItemListScreen.marginTop);
        }
        
        if (nameField.visible) {
            top += ItemListScreen.marginTop + ItemListScreen.scrollSettings.height + 2 + 0; 
            nameField.setBounds(margin, top, width - margin * 2, ItemListScreen.marginTop);        
        }
        
        if (extraField.visible) {
            top += ItemListScreen.marginTop + ItemListScreen.scrollSettings.height + 2 + 0; 
            extraField.setBounds(margin, top, width - margin * 2, ItemListScreen.marginTop);        
        }
        
        if (modeField.visible) {
            // The mode and route fields have no label, so they add only a box height plus 3 px.
            top += ItemListScreen.marginTop + 3 + 0; 
            modeField.setBounds(margin, top, width - margin * 2, ItemListScreen.marginTop);        
        }
        
        if (routeField.visible) {
            top += ItemListScreen.marginTop + 3 + 0; 
            // The route field is indented by wideLabelWidth to leave room for the "naar" label
            // that paint draws at its left.
            routeField.setBounds(wideLabelWidth, top, width - wideLabelWidth - margin, ItemListScreen.marginTop);        
        }
        
        if (Lightpilot.touchMode == false) {
            final int margin2 = 3;
            // The button takes a third of the width, or half when its label plus margin does not
            // fit in a third.
            int buttonWidth = (ItemListScreen.bodyFont.stringWidth(searchButton.label) + margin) > (width / 3) ? (width/2) : (width/3);
            // The button sits 30 px above the bottom, but never above the last field's bottom plus
            // the margin. The screen scrolls only when that pushes the button past the height.
            int buttonTop = Math.max(height - ItemListScreen.marginLeft - 30, top + ItemListScreen.marginTop + margin);
            if (buttonTop + ItemListScreen.marginLeft + margin2 > height) {
                scrollable = true;
            } else {
                scrollable = false;
            }
            searchButton.setBounds((width - buttonWidth) / 2, buttonTop, buttonWidth, ItemListScreen.marginLeft);
        }
    }
    
    public void onShow() 
    {
        Vector cats = Poi.categories;
        // The stored id to preselect depends on whether cached results were given, matching where
        // command 801 writes it back.
        int cat = results == null ? Settings.selectedCategoryId : Settings.selectedSubCategoryId;
        if (cats != null) {
            int selIndex = 0;
            // The loop picks the first category whose id matches the stored one, and falls back to
            // index 0 when none does.
            for (int i = 0; i < cats.size(); i++) {
                Poi p = (Poi)cats.elementAt(i);
                if (p.id == cat) {
                    selIndex = i;
                    break;
                }
            }
            categoryField.setItems(cats, selIndex, (short) 801, true);
            modeField.visible = modeField.getItemCount() > 1;
            // suppressRelayout makes the two command handlers skip their own layout and refresh,
            // so the screen is laid out once afterwards.
            suppressRelayout = true;
            onCommand((short) 801);
            onCommand((short) 800);
            suppressRelayout = false;
            layout();
            setFocus(categoryField);
        } else {
            // With no categories loaded, only the category, "what" and route fields keep their
            // current visibility.
            nameField.visible = false;
            extraField.visible = false;
            modeField.visible = false;
        }
    }
    
    public void paint(Graphics g) {
        final int margin = 6;
        g.setColor(Colors.palette[3]);
        if (routeField.visible) {
            ItemListScreen.scrollSettings.drawString(g, "naar", margin / 2, routeField.y + 4 - scrollOffset);
        }
        super.paint(g);
    }
    
    /** Called when the search options screen is displayed. */
    public void updateOptions(int previousSearchFilter, Destination dest) 
    {
        // The mode and location lists below depend on whether the navigator has a route.
        boolean isNavigating = Lightpilot.navigator.hasRoute();

        // set modes to choose from 
        Vector modes = new Vector();
        modes.addElement("Dichtstbijzijnde");
        if (isNavigating) {
            modes.addElement("Langs route");
        }
        // A non-zero previous filter selects index 1, "Langs route". That item exists only while
        // navigating.
        modeField.setItems(modes, (previousSearchFilter == 0) ? 0 : 1, (short) 800);
        onCommand((short) 800);        
        modeField.visible = modeField.getItemCount() > 1;

        // set reference locations to choose from 
        Vector locations = new Vector();
        locations.addElement("Huidige positie");
        if (dest != null) {
            // A given destination is index 1, so it is the preselected reference location.
            locations.addElement(dest);
        }
        if (isNavigating) {
            locations.addElement("Huidige bestemming");
        } 

        routeField.setItems(locations, (dest == null) ? 0 : 1, (short) 803);
        // The location choice is shown only for the nearest-mode filter, and only when there is
        // more than one location.
        routeField.visible = (previousSearchFilter == 0) && (locations.size() > 1);
        
        layout();
    }
    
    public void onCommand(short commandId) 
    {
        boolean nameOld = nameField.visible;
        switch (commandId) {
            case 0:
                if (popup != null) {
                    popup = null;
                    refresh(false);
                    break;
                }
                if (!isModal()) {
                    Lightpilot.closeDialog();
                }
                break;

            case 801:
                boolean extraOld = extraField.visible;
                boolean whatOld = whatField.visible;
                int subCategory = 0;
                Poi category = (Poi)categoryField.getSelectedObject();
                // The name field follows the category's needsName flag. Command 802 may override
                // this later from the chosen "what" entry.
                nameField.visible = category.needsName;
                if (category.children != null) {
                    Vector wh = category.children;
                    int selIndex = 0;
                    // The search starts at index 1, so entry 0 is only chosen as the fallback. A
                    // stored "what" id equal to entry 0's id is never matched.
                    for (int i = 1; i < wh.size(); i++) {
                        Poi p = (Poi)wh.elementAt(i);
                        if (p.id == Settings.selectedWhatId) {
                            selIndex = i;
                            break;
                        }
                    }
                    whatField.setItems(category.children, selIndex, (short) 802);
                    whatField.visible = true;
                } else {
                    whatField.visible = false;
                }
                subCategory = category.id;
                
                // The category id goes to the same Settings field that onShow read it from.
                if (results == null) {
                    Settings.selectedCategoryId = subCategory;
                } else {
                    Settings.selectedSubCategoryId = subCategory;
                }
                
                // The extra field is always hidden here. The layout runs only if a field's
                // visibility changed, because hidden fields take no space.
                extraField.visible = false;
                if ((extraOld != extraField.visible) ||
                        (nameOld != nameField.visible) ||
                        (whatOld != whatField.visible)) {
                    layout();
                }
                if (suppressRelayout == false) {
                    refresh(false);
                }
                break;

            case 802:
                // The "what" id is reset to 0 first, so choosing entry 0 stores 0 and leaves the
                // name field unchanged.
                Settings.selectedWhatId = 0;
                if (whatField.getSelectedIndex() > 0) {
                    Poi what = (Poi)whatField.getSelectedObject();
                    Settings.selectedWhatId = what.id;
                    nameField.visible = what.needsName;
                    if ((nameOld != nameField.visible) && 
                            (suppressRelayout == false)) {
                        layout();
                        refresh(false);
                    }
                }
                break;
                
            case 800:
                boolean alongRoute = modeField.getSelectedIndex() != 0;
                // Any mode other than index 0 searches along the route, so the reference-location
                // choice is hidden.
                routeField.visible = !alongRoute && 
                    (routeField.getItemCount() > 1);
                if (suppressRelayout == false) {
                    layout();
                    refresh(false);
                }
                break;

            case 18:
                // The search is ignored while any of these four drop-downs is open, so the key
                // closes the list instead.
                if (categoryField.isExpanded() || 
                        whatField.isExpanded() || 
                        modeField.isExpanded() || 
                        routeField.isExpanded()) {
                    break;
                }
                SearchRequest cr = new SearchRequest();
                // The specific "what" entry is used when one beyond index 0 is chosen. Otherwise
                // the category itself is used.
                Poi p = (Poi)((whatField.visible && (whatField.getSelectedIndex() > 0))
                        ? whatField.getSelectedObject() : categoryField.getSelectedObject());
                cr.categoryId = p.id;
                if (nameField.visible) {
                    cr.query = nameField.getText();
                } 
                
                // Mode index 0 maps to request mode 1 (nearest). Index 1 maps to mode 2 and adds
                // the navigator's route index as the origin.
                switch (modeField.getSelectedIndex()) {
                    case 0: cr.mode = 1;
                        break;
                    case 1: cr.mode = 2;
                        cr.origin = Lightpilot.navigator.getRouteIndex();
                        break;
                }

                // Search preparation runs before the validity check, so it happens even when the
                // request is rejected.
                Lightpilot.prepareSearch();
                if (cr.isValid()) {
                    // Location index 0 is the current position. Otherwise the chosen Destination
                    // is used, or the string item, which takes the active route's destination.
                    if (routeField.getSelectedIndex() == 0) {
                        cr.location = Lightpilot.position.coordinates;
                    } else {
                        Object selObject = routeField.getSelectedObject();
                        if (selObject instanceof Destination) {
                            cr.destination = (Destination)selObject;
                        } else {
                            cr.destination = Lightpilot.navigator.getActiveRoute().destination;
                        }
                        cr.location = cr.destination.location;
                    }

                    if (extraField.visible) {
                        cr.extraText = extraField.getText();
                        cr.extraIndex = extraField.getSelectedIndex();
                    }

                    // This screen is passed as the listener, so the response comes back through
                    // onEvent.
                    CommService req = CommService.send(cr, this);
                    Lightpilot.showProgress("Zoekt In de buurt", req);
                    
                } else {
                    Lightpilot.showMessage("Informatie", 
                            "Geef een geldige merknaam op.", null);
                }
                break;
                
            case 22:
                switchTo(8, false); 
                break;
                
            case 19:
                nameField.setText("");
                refresh(false);
                break;
                
        }
    }
    
    public void onEvent(int protocolId, Object extra) {
        PoiList poiList = (PoiList)extra;
        int poiCount = poiList.size();
        String notice = poiList.notice;
        if (notice != null) {
            // Any "#destName" in the notice is replaced with the label of the chosen reference
            // location before it is shown.
            notice = NavUtils.replaceFirstOccurrence(notice, "#destName", routeField.getSelectedObject().toString());
            Lightpilot.showMessage("Informatie", notice, null);
        }
        // The results are handed to the list screen before either view opens. The second argument
        // is true only when no notice message was shown.
        if (poiCount > 0) {
            ((ListScreen)Lightpilot.getScreen(10)).setSearch(poiList);
            if (poiCount == 1) {
                DestinationPage.showPoi(poiList.get(0), (notice == null));
            } else {
                Lightpilot.showScreen(10, (notice == null));
            }
        } else if (notice == null) {
            // With no results and no notice, the screen simply steps back.
            Lightpilot.goBack();
        }
    }
}
