/*
 * Local search form: a category list, an optional subcategory list, a name field, a route choice
 * (nearest or along the route) and a destination choice, plus a search button when not in touch
 * mode. openScreen fills the route options on the shared view and fetches categories if they are
 * not loaded. onShow fills the category list and replays the selection codes 801 and 800 to set
 * field visibility, with suppressLayout on so that layout runs once at the end. Code 18 builds a
 * SearchQuery from the fields and sends a local search request; onData opens a single destination
 * or the result list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * User interface for searching using the Local Search back-end.
 */
public class SearchScreen extends Page {

    private SelectBox categoryField;
    private SelectBox wordField;
    private SelectBox nameField;
    private SelectBox freeTextField;
    private SelectBox routeChoice;
    private SelectBox destinationChoice;
    private Button searchButton;
    /**
     * Only its nullness is used: it selects which setting stores the last category (filtered or
     * unfiltered).
     */
    private SearchCategory[] routes = null;
    /**
     * Set during onShow so that the replayed selection codes skip their own layout and repaint
     * calls.
     */
    private boolean suppressLayout;

    public static void openScreen(int routeType, RouteItem start, SearchCategory[] routes, String title) {
        SearchScreen screen = (SearchScreen)Lightpilot.getView(9);
        screen.setRouteOptions(routeType, start);
        screen.routes = routes;
        screen.title = title;
        Lightpilot.navigateTo(9, false);

        // If data hasn't been fetched - do that first
        if (SearchCategory.searchableCategories == null) {
            Lightpilot.showRequest("H\u00e4mtar data",
                ((FavouritesScreen)Lightpilot.getView(2)).fetchData(true));
        }
    }

    /**
     * Both helpers act only while view 9 is current, so a stale reply cannot change another
     * screen.
     */
    public static void refreshIfShown() {
        if (Lightpilot.getViewType() == 9) {
            Lightpilot.clearDialog();
            Lightpilot.getView(9).onShow();
        }
    }

    public static void sendIfShown(int screen, Object object) {
        if (Lightpilot.getViewType() == 9) {
            Lightpilot.popHistory();
            Lightpilot.dispatchCommand(screen, object);
        }
    }

    public SearchScreen(MainCanvas canvas) {
        super(canvas, 9, 9);

        scrolling = true;

        menuItems = new ActionCommand[3];
        menuItems[0] = ActionCommand.create("V\u00e4lj", (short)22, 1);
        menuItems[2] = ActionCommand.create("Rensa", (short)19, 3);

        boolean options = true;
        categoryField = new SelectBox(this, "Kategori", options);
        addItem(categoryField);
        wordField = new SelectBox(this, "Vad", options);
        addItem(wordField);
        nameField = SelectBox.create(this, "Namn", options, SelectBox.CAPS_WORD);
        freeTextField = new SelectBox(this, "blablabla", options);
        addItem(nameField);
        addItem(freeTextField);
        routeChoice = new SelectBox(this, null, false);
        addItem(routeChoice);
        destinationChoice = new SelectBox(this, null, false);
        addItem(destinationChoice);

        // The search button exists only outside touch mode, and layout also checks touchMode
        // before using it.
        if (!Lightpilot.touchMode) {
            searchButton = new Button(this, "S\u00f6k", (short)18);
            addItem(searchButton);
        }
    }

    public void layout() {
        final int x = 6;
        int inputWidth = width - x * 2;

        // The destination list is indented by the width of the "till" label that paint draws to
        // its left.
        int tx = ListScreen.scrollMetrics.measureWidth("till") + x;

        int y = 26 + ListScreen.scrollMetrics.lineHeight + 2;
        categoryField.setBounds(x, y, inputWidth, ListScreen.spacing);
        // Each visible field moves y down one row; hidden fields take no space and keep their old
        // bounds.
        if (wordField.visible) {
            y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2 + 0;
            wordField.setBounds(x, y, inputWidth, ListScreen.spacing);
        }
        if (nameField.visible) {
            y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2 + 0;
            nameField.setBounds(x, y, width - x * 2, ListScreen.spacing);
        }

        if (freeTextField.visible) {
            y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2 + 0;
            freeTextField.setBounds(x, y, width - x * 2, ListScreen.spacing);
        }
        if (routeChoice.visible) {
            y += ListScreen.spacing + 3 + 0;
            routeChoice.setBounds(x, y, width - x * 2, ListScreen.spacing);
        }
        if (destinationChoice.visible) {
            y += ListScreen.spacing + 3 + 0;
            destinationChoice.setBounds(tx, y, width - tx - x, ListScreen.spacing);
        }

        if (!Lightpilot.touchMode) {
            // A third of the width, or half if the label plus margin does not fit.
            int buttonWidth = width / 3;
            if (ListScreen.titleStyle.measureWidth(searchButton.label)
                + x > buttonWidth) {
                buttonWidth = width / 2;
            }
            // The button sits near the bottom but is pushed down below the last field; scrolling
            // is turned on only when it then overflows. With height 320 and line height 30 it
            // starts at 260; if the fields end at 280 it moves to 280, and since 313 is not
            // greater than 320 no scrolling is needed.
            int buttonTop = height - ListScreen.lineHeight - 30;
            buttonTop = Math.max(buttonTop, y + ListScreen.spacing + x);
            scrolling = buttonTop + ListScreen.lineHeight + 3 > height;
            searchButton.setBounds((width - buttonWidth) / 2, buttonTop,
                buttonWidth, ListScreen.lineHeight);
        }
        return;
    }

    public void onShow() {
        Vector categories = SearchCategory.searchableCategories;
        int lastCategory = routes == null ? Settings.searchCategory : Settings.filteredSearchCategory;

        if (categories != null) {
            // Reselects the last saved category by its code, defaulting to the first entry when
            // none matches.
            int pivot = 0;
            for (int i = 0; i < categories.size(); i++) {
                SearchCategory c = (SearchCategory)categories.elementAt(i);
                if (c.code == lastCategory) {
                    pivot = i;
                    break;
                }
            }
            categoryField.setItemsSearchable(categories, pivot, (short)801, true);
            // The route choice is shown only when there is more than one option, which means a
            // route is being followed.
            routeChoice.visible = routeChoice.getItemCount() > 1;

            suppressLayout = true;
            // Replaying 801 and then 800 sets the visibility of the subcategory, name and
            // destination fields for the restored selection before the single layout below.
            onCode((short)801);
            onCode((short)800);
            suppressLayout = false;

            layout();
            focusItem(categoryField);
        }
        else {
            // There are no categories yet
            nameField.visible = false;
            freeTextField.visible = false;
            routeChoice.visible = false;
        }
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        if (destinationChoice.visible) {
            ListScreen.scrollMetrics.drawText(g, "till", 3,
                destinationChoice.posY + 4 - scrollOffset);
        }

        super.paint(g);
    }

    public void setRouteOptions(int routeType, RouteItem start) {
        final boolean hasRoute = Lightpilot.navigation.isNavigating();
        Vector options;

        options = new Vector();
        options.addElement("N\u00e4rmaste");
        if (hasRoute) {
            options.addElement("L\u00e4ngs rutt");
        }
        // routeType 0 selects the nearest option and any other value selects the second entry.
        routeChoice.setItems(options,
            routeType == 0 ?
                0 : 1, (short)800);
        // Send the selection event for the route choice
        onCode((short)800);
        routeChoice.visible = routeChoice.getItemCount() > 1;

        options = new Vector();
        options.addElement("Nuvarande position");
        if (start != null) {
            options.addElement(start);
        }
        if (hasRoute) {
            options.addElement("Nuvarande destination");
        }
        // When a start item is given it becomes the default destination.
        destinationChoice.setItems(options, start == null ? 0 : 1,
            (short)803);
        // Destinations can be chosen only for nearest searches and only when there is more than
        // one option.
        destinationChoice.visible = routeType == 0 &&
            options.size() > 1;
        layout();
    }

    public void onCode(short command) {
        // Captured before the switch so that 801 and 802 can detect whether the name field's
        // visibility changed.
        boolean nameEnabled = nameField.visible;

        switch (command) {
            case 22: {
                dispatchKey(8, false);
                break;
            }
            case 19: {
                nameField.setValue("");
                updateDisplay(false);
                break;
            }
            case 0: {
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                }
                else if (!isClosable()) {
                    Lightpilot.popHistory();
                }
                break;
            }
            case 18: {
                // A press while a choice list is open commits it and searches nothing.
                if (categoryField.commitSelection() ||
                    wordField.commitSelection() ||
                    routeChoice.commitSelection() ||
                    destinationChoice.commitSelection()) {
                    return;
                }
                SearchQuery r = new SearchQuery();
                // A subcategory selected at index above 0 wins; index 0 falls back to the main
                // category.
                SearchCategory category = wordField.visible &&
                    wordField.getSelectedIndex() > 0 ?
                        (SearchCategory)wordField.getValue() :
                        (SearchCategory)categoryField.getValue();
                r.count = category.code;
                if (nameField.visible) {
                    r.pattern = nameField.getText();
                }
                // The route choice maps to the query's index field, and the along-route case also
                // passes the current route node.
                switch (routeChoice.getSelectedIndex()) {
                    case 0: {
                        r.index = 1;
                        break;
                    }
                    case 1: {
                        r.index = 2;
                        r.type = Lightpilot.navigation.getNodeIndex();
                        break;
                    }
                }
                Lightpilot.saveSettings();
                // Blocks the request when the query is not plain text and asks for a valid name
                // instead.
                if (r.isPlainText()) {
                // Index 0 searches around the current position; otherwise the search centres on
                // the chosen item's location, or on the route's destination when the choice is not
                // a RouteItem.
                if (destinationChoice.getSelectedIndex() == 0) {
                    r.position = Lightpilot.locator.position;
                } else {
                    Object destination = destinationChoice.getValue();
                    if (destination instanceof RouteItem) {
                        r.target = (RouteItem)destination;
                    } else {
                        r.target = Lightpilot.navigation.getRoute().destination;
                    }
                    r.position = r.target.location;
                }
                if (freeTextField.visible) {
                    r.title = freeTextField.getText();
                    r.radius = freeTextField.getSelectedIndex();
                }

                String message = "H\u00e4mtar data";
                Lightpilot.showRequest(message,
                    ServerRequest.createLocalSearchRequest(r, this));
                } else {
                    Lightpilot.showMessage("Information", "Ange ett giltigt s\u00f6knamn.", null);
                }
                break;
            }
            case 801: {
                final boolean categoryFreetextEnabled = freeTextField.visible;
                final boolean wordEnabled = wordField.visible;

                int wordPivot = 0;

                SearchCategory category =
                    (SearchCategory)categoryField.getValue();

                // The name field is shown only for selectable categories.
                nameField.visible = category.isSelectable;

                if (category.subcategories != null) {
                    Vector words = category.subcategories;
                    // The search starts at 1, so a saved subcategory can only restore entries
                    // after the first; otherwise the first entry stays selected.
                    for (int i = 1; i < words.size(); i++) {
                        SearchCategory w = (SearchCategory)words.elementAt(i);
                        if (w.code == Settings.searchSubcategory) {
                            wordPivot = i;
                            break;
                        }
                    }
                    wordField.setItems(category.subcategories, wordPivot,
                        (short)802);
                    wordField.visible = true;
                }
                else {
                    wordField.visible = false;
                }
                int id = category.code;
                if (routes == null) {
                    Settings.searchCategory = id;
                }
                else {
                    Settings.filteredSearchCategory = id;
                }

                // The free-text field is always hidden here, so its branch in the search code is
                // never taken after a category change.
                freeTextField.visible = false;

                // Lays out only when some field's visibility actually changed.
                if (categoryFreetextEnabled != freeTextField.visible ||
                    nameEnabled != nameField.visible ||
                    wordEnabled != wordField.visible) {
                    layout();
                }
                if (!suppressLayout) {
                    updateDisplay(false);
                }
                break;
            }
            case 802: {
                // Cleared first so that choosing entry 0 forgets the saved subcategory.
                Settings.searchSubcategory = 0;
                if (wordField.getSelectedIndex() > 0) {
                    SearchCategory category = (SearchCategory)wordField.getValue();
                    Settings.searchSubcategory = category.code;

                    nameField.visible = category.isSelectable;

                    // A subcategory can toggle the name field; the page is laid out again only
                    // when that visibility changes and no batch is running.
                    if (nameEnabled != nameField.visible &&
                        !suppressLayout) {
                        layout();
                        updateDisplay(false);
                    }
                }
                break;
            }
            case 800: {
                switch (routeChoice.getSelectedIndex()) {
                    case 0: {
                        // The destination list is shown only for nearest searches with more than
                        // one destination option.
                        destinationChoice.visible = destinationChoice.getItemCount() > 1;
                        break;
                    }
                    default: {
                        destinationChoice.visible = false;
                        break;
                    }
                }
                if (!suppressLayout) {
                    layout();
                    updateDisplay(false);
                }
                break;
            }
        }
    }

    public void onData(int status, Object object) {
        PoiGroup d = (PoiGroup)object;
        // The group's size is the result count, and its sortLabel carries a server message in
        // which "#destName" is replaced with the chosen destination's text.
        int status2 = d.size();
        String error = d.sortLabel;
        if (error != null) {
            error = NavigationUtils.replaceFirst(error,
                "#destName", destinationChoice.getValue().toString());
            Lightpilot.showMessage("Information", error, null);
        }
        // The count decides between a list of results and a single
        // destination.
        if (status2 > 0) {
            ((ResultListScreen)Lightpilot.getView(10)).
                showLocationList(d);
            // One result opens the destination directly and more open the result list; both get
            // error == null as their second argument, so the flag depends on whether a message was
            // shown.
            if (status2 == 1) {
                DestinationScreen.showDestination(d.getItem(0), error == null);
            }
            else {
                Lightpilot.navigateTo(10, error == null);
            }
        }
        else if (error == null){
            // Neither results nor a message
            Lightpilot.clearDialog();
        }
    }
}
