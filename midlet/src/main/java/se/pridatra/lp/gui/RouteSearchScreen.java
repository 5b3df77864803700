/*
 * Runs a local search form: a category box, an optional subcategory box, an optional name box, an
 * origin choice of nearest or along the route, and a target place for nearest searches. The static
 * open sets up the shared view 9, navigates to it and fetches category data when none is loaded.
 * onShow fills the category list and replays the category and origin handlers so the right boxes
 * are visible. Selection changes reach onCode as codes 800 to 802, which store choices in Settings
 * and relayout; code 18 builds a SearchQuery and issues it through Lightpilot.showRequest. onData
 * opens a single result directly or shows a list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.com.ServerRequest;

/**
 * Formulär för lokal sökning nära en position eller längs rutten.
 */
public class RouteSearchScreen extends Page {
    private SelectBox categoryBox;
    private SelectBox wordBox;
    private SelectBox nameBox;
    private SelectBox extraBox;
    private SelectBox originBox;
    private SelectBox targetBox;
    private Button searchButton;
    /**
     * Only tested for null: it decides whether the category choice is kept in
     * Settings.searchCategory or in Settings.filteredSearchCategory.
     */
    private SearchCategory[] categories = null;
    /** flag to avoid relayout and repaint while onShow triggers the category handlers */
    private boolean suppressEvents;

    /**
     * Öppnar formuläret.
     * @param origin 0 = närmaste, annars längs rutt
     * @param destination vald plats, kan vara null
     */
    public static void open(int origin, RouteItem destination, SearchCategory[] visibleCategories, String header) {
        // updateOptions runs before navigating, so the origin and target lists are ready when the
        // view appears. Without loaded categories, a fetch request from view 2 is shown on top.
        RouteSearchScreen view = (RouteSearchScreen)Lightpilot.getView(9);
        view.updateOptions(origin, destination);
        view.categories = visibleCategories;
        view.title = header;
        Lightpilot.navigateTo(9, false);
        if(SearchCategory.searchableCategories == null) {
            Lightpilot.showRequest("H\u00e4mtar data", ((FavouritesScreen)Lightpilot.getView(2)).fetchData(true));
        }
    }

    /**
     * Uppdaterar vyn om den visas.
     */
    public static void refreshIfActive() {
        // Acts only while view 9 is current: any dialog is cleared and onShow runs again,
        // refilling the lists.
        if(Lightpilot.getViewType() == 9) {
            Lightpilot.clearDialog();
            Lightpilot.getView(9).onShow();
        }
    }

    /**
     * Skickar data vidare om vyn visas.
     */
    public static void dispatchData(int dataType, Object data) {
        // The history is popped before the data is forwarded as a command; when view 9 is not
        // current the data is dropped.
        if(Lightpilot.getViewType() == 9) {
            Lightpilot.popHistory();
            Lightpilot.dispatchCommand(dataType, data);
        }
    }

    /**
     * Skapar ny vy.
     * @param midlet huvudapplikationen
     */
    public RouteSearchScreen(MainCanvas midlet) {
        super(midlet, 9, 9);
        scrolling = true;
        menuItems = new ActionCommand[3];
        menuItems[0] = ActionCommand.create("V\u00e4lj", (short)22, 1);
        // Entry 1 stays empty; "Rensa" sends code 19, which clears the name box.
        menuItems[2] = ActionCommand.create("Rensa", (short)19, 3);
        boolean required = true;

        categoryBox = new SelectBox(this, "Kategori", required);
        addItem(categoryBox);

        wordBox = new SelectBox(this, "Vad", required);
        addItem(wordBox);

        nameBox = SelectBox.create(this, "Namn", required, SelectBox.CAPS_WORD);
        extraBox = new SelectBox(this, "blablabla", required);
        addItem(nameBox);
        addItem(extraBox);

        // origin setting (nearest / along route)
        originBox = new SelectBox(this, null, false);
        addItem(originBox);

        // target setting
        targetBox = new SelectBox(this, null, false);
        addItem(targetBox);

        // The button exists only outside touch mode, and layout touches it only under the same
        // test.
        if(!Lightpilot.touchMode) {
            searchButton = new Button(this, "S\u00f6k", (short)18);
            addItem(searchButton);
        }
    }

    /**
     * Placerar ut widgets.
     */
    public void layout() {
        int boxHeight = ListScreen.spacing;
        int boxMargin = 6;
        int top = 26;
        // The target box starts after the "till" label plus 6 pixels; paint draws that label to
        // its left.
        int boxLabelsWidth = ListScreen.scrollMetrics.measureWidth("till") + 6;
        int boxWidth = width - boxMargin * 2;
        // With a 12 pixel label line the category box sits at 40. Each visible labelled box below
        // adds boxHeight + 14, while origin and target have no label line and add boxHeight + 3.
        int nextBoxY = top + (2 + ListScreen.scrollMetrics.lineHeight);
        categoryBox.setBounds(boxMargin, nextBoxY, boxWidth, boxHeight);
        if(wordBox.visible) {
            nextBoxY += boxHeight + ListScreen.scrollMetrics.lineHeight + 2;
            wordBox.setBounds(boxMargin, nextBoxY, boxWidth, boxHeight);
        }
        if(nameBox.visible) {
            nextBoxY += boxHeight + ListScreen.scrollMetrics.lineHeight + 2;
            nameBox.setBounds(boxMargin, nextBoxY, boxWidth, boxHeight);
        }
        if(extraBox.visible) {
            nextBoxY += boxHeight + ListScreen.scrollMetrics.lineHeight + 2;
            extraBox.setBounds(boxMargin, nextBoxY, boxWidth, boxHeight);
        }
        if(originBox.visible) {
            nextBoxY += boxHeight + 3;
            originBox.setBounds(boxMargin, nextBoxY, boxWidth, boxHeight);
        }
        if(targetBox.visible) {
            nextBoxY += boxHeight + 3;
            targetBox.setBounds(boxLabelsWidth, nextBoxY, width - boxLabelsWidth - boxMargin, boxHeight);
        }
        if(!Lightpilot.touchMode) {
            int submitWidth;
            int textLength = ListScreen.titleStyle.measureWidth(searchButton.label);
            int buttonHeight = ListScreen.lineHeight;
            // The button takes a third of the width, or half when the label plus 6 does not fit;
            // with width 240 and a 78 pixel label, 84 > 80 gives 120.
            if(textLength + 6 > width / 3) {
                submitWidth = width / 2;
            } else {
                submitWidth = width / 3;
            }
            // Anchored 30 pixels above the bottom but pushed to 6 below the last box. With height
            // 320, a 20 pixel button and a last box at 250 of height 24, submitY is max(270, 280)
            // = 280, and 303 does not pass 320, so no scrolling.
            int submitY = Math.max(height - buttonHeight - 30, nextBoxY + boxHeight + 6);
            scrolling = submitY + buttonHeight + 3 > height;
            searchButton.setBounds((width - submitWidth) / 2, submitY, submitWidth, buttonHeight);
        }
    }

    /**
     * Fyller kategorilistan när vyn visas.
     */
    public void onShow() {
        Vector searchableCategories = SearchCategory.searchableCategories;
        int categoryIndex = -1;
        // The stored category code is read back here (Settings.filteredSearchCategory when a category list was
        // supplied); if no category matches, the first entry is used.
        int desiredCategory = (this.categories == null) ? Settings.searchCategory : Settings.filteredSearchCategory;

        if(searchableCategories != null) {
            // Defaults to the first category when the stored code matches none.
            categoryIndex = 0;
            for(int i = 0; i < searchableCategories.size(); i++) {
                SearchCategory category = (SearchCategory)searchableCategories.elementAt(i);
                if(category.code == desiredCategory) {
                    categoryIndex = i;
                    break;
                }
            }
            categoryBox.setItemsSearchable(searchableCategories, categoryIndex, (short)801, true);
            originBox.visible = originBox.getItemCount() > 1;
            // Replaying 801 then 800 with events suppressed sets the subcategory, name and target
            // box visibility for the restored choices without a repaint.
            suppressEvents = true;
            onCode((short)801);
            onCode((short)800);
            suppressEvents = false;
            focusItem(categoryBox);
            return;
        }
        // With no loaded categories the name, extra and origin boxes are hidden.
        nameBox.visible = false;
        extraBox.visible = false;
        originBox.visible = false;
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        // paint label in front of the target box
        if(targetBox.visible) {
            // Drawn at the target box's y, shifted by the scroll offset like the widgets.
            ListScreen.scrollMetrics.drawText(g, "till", 3, targetBox.posY + 4 - scrollOffset);
        }
        super.paint(g);
    }

    /**
     * Uppdaterar listorna av tillgängliga alternativ.
     * 
     * @param sourceIndex 0 = närmaste, annars längs rutt
     * @param item den valda platsen, kan vara null
     */
    public void updateOptions(int sourceIndex, RouteItem item) {
        // The along-route origin and the current-destination target are offered only while
        // navigating.
        boolean routeItemAvailable = Lightpilot.navigation.isNavigating();
        Vector sources = new Vector();
        sources.addElement("N\u00e4rmaste");
        if(routeItemAvailable) {
            sources.addElement("L\u00e4ngs rutt");
        }
        int defaultOriginIndex = sourceIndex == 0 ? 0 : 1;
        originBox.setItems(sources, defaultOriginIndex, (short)800);
        // Applies the origin handler at once. The target visibility it sets is overridden below
        // from sourceIndex and the number of targets.
        onCode((short)800);
        originBox.visible = originBox.getItemCount() > 1;
        int targetItemIndex;
        Vector targets = new Vector();
        targets.addElement("Nuvarande position");
        if(item != null) {
            // A given place becomes the second target and is selected.
            targetItemIndex = 1;
            targets.addElement(item);
        } else {
            targetItemIndex = 0;
        }
        if(routeItemAvailable) {
            targets.addElement("Nuvarande destination");
        }
        targetBox.setItems(targets, targetItemIndex, (short)803);
        // For example, when not navigating and with no place, only the current position remains,
        // so the target box is hidden.
        targetBox.visible = sourceIndex == 0 && targets.size() > 1;
        layout();
    }

    /** {@inheritDoc} */
    public void onCode(short command) {
        // Captured before any handler changes it, so cases 801 and 802 can tell whether the name
        // box's visibility changed.
        boolean boxWasVisible = nameBox.visible;

        switch(command) {
            case 0:
                if(overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else if(!isClosable()) {
                    Lightpilot.popHistory();
                }
                return;

            // start the search
            case 18:
                // If any box returns true from commitSelection no search starts; || stops at the
                // first one that does.
                if(categoryBox.commitSelection() || wordBox.commitSelection() || originBox.commitSelection() || targetBox.commitSelection()) {
                    return;
                }
                SearchQuery query = new SearchQuery();

                // use the subcategory if one is selected
                query.count = ((SearchCategory)(wordBox.visible && wordBox.getSelectedIndex() > 0 ? wordBox.getValue() : categoryBox.getValue())).code;
                if(nameBox.visible) {
                    query.pattern = nameBox.getText();
                }

                // Nearest sets index 1; along the route sets 2 and puts the current node index in
                // type.
                switch(originBox.getSelectedIndex()) {
                    case 0:
                        query.index = 1;
                        break;
                    case 1:
                        query.index = 2;
                        query.type = Lightpilot.navigation.getNodeIndex();
                        break;
                    default:
                        break;
                }
                // Saving here keeps the category choices stored in Settings.
                Lightpilot.saveSettings();
                if(query.isPlainText()) {
                    // Index 0 uses the current location. Any other selection is the given
                    // RouteItem or the current-destination text, and the text resolves to the
                    // route's destination; with three targets, index 2 picks the text and so the
                    // route destination.
                    if(targetBox.getSelectedIndex() == 0) {
                        query.position = Lightpilot.locator.position;
                    } else {
                        Object selectedItem = targetBox.getValue();
                        if(selectedItem instanceof RouteItem) {
                            query.target = (RouteItem)selectedItem;
                        } else {
                            query.target = Lightpilot.navigation.getRoute().destination;
                        }
                        query.position = query.target.location;
                    }
                    // The extra box supplies both its text as title and its selected index as
                    // radius.
                    if(extraBox.visible) {
                        query.title = extraBox.getText();
                        query.radius = extraBox.getSelectedIndex();
                    }
                    String dialogTitle = "H\u00e4mtar data";
                    Lightpilot.showRequest(dialogTitle, ServerRequest.createLocalSearchRequest(query, this));
                } else {
                    // A query that fails isPlainText is not sent; the user is asked for a valid
                    // name instead.
                    Lightpilot.showMessage("Information", "Ange ett giltigt s\u00f6knamn.", null);
                }
                break;

            case 22:
                dispatchKey(8, false);
                break;

            // origin changed
            case 800:
                // The target box shows only for nearest searches, and only when there is more than
                // one target.
                if(originBox.getSelectedIndex() == 0) {
                    targetBox.visible = targetBox.getItemCount() > 1;
                } else {
                    targetBox.visible = false;
                }
                if(!suppressEvents) {
                    layout();
                    updateDisplay(false);
                }
                break;

            // category changed
            case 801:
                // Earlier visibilities are kept so the relayout below runs only on a change.
                boolean radiusVisible = this.extraBox.visible;
                boolean wordVisible = this.wordBox.visible;
                SearchCategory selectedCategory = (SearchCategory)categoryBox.getValue();
                nameBox.visible = selectedCategory.isSelectable;
                if(selectedCategory.subcategories != null) {
                    Vector subcategories = selectedCategory.subcategories;
                    int index = 0;
                    int ctotal = subcategories.size();
                    // Scanning from 1 leaves entry 0 selected when no stored subcategory matches.
                    for(int j = 1; j < ctotal; j++) {
                        if(((SearchCategory)subcategories.elementAt(j)).code == Settings.searchSubcategory) {
                            index = j;
                            break;
                        }
                    }
                    wordBox.setItems(selectedCategory.subcategories, index, (short)802);
                    wordBox.visible = true;
                } else {
                    wordBox.visible = false;
                }
                int selectedCategoryCode = selectedCategory.code;
                // With no category list supplied, the code goes to Settings.searchCategory, otherwise to
                // Settings.filteredSearchCategory; onShow reads back the same one.
                if(this.categories == null) {
                    Settings.searchCategory = selectedCategoryCode;
                } else {
                    Settings.filteredSearchCategory = selectedCategoryCode;
                }
                // Each category change hides the extra box.
                this.extraBox.visible = false;

                if(radiusVisible != this.extraBox.visible || boxWasVisible != this.nameBox.visible || wordVisible != this.wordBox.visible) {
                    layout();
                    if(!suppressEvents) {
                        updateDisplay(false);
                    }
                }
                break;

            // subcategory changed
            case 802:
                // The stored subcategory resets to 0 and is set only for entries above 0, so
                // choosing entry 0 clears it; name visibility then follows the subcategory's
                // isSelectable.
                Settings.searchSubcategory = 0;
                if(wordBox.getSelectedIndex() > 0) {
                    SearchCategory selectedWord = (SearchCategory)wordBox.getValue();
                    Settings.searchSubcategory = selectedWord.code;
                    this.nameBox.visible = selectedWord.isSelectable;
                    if(boxWasVisible != this.nameBox.visible) {
                        if(!suppressEvents) {
                            layout();
                            updateDisplay(false);
                        }
                    }
                }
                break;

            case 19:
                nameBox.setValue("");
                updateDisplay(false);
                break;

            default:
                break;
        }
    }

    /** {@inheritDoc} */
    public void onData(int dataKind, Object data) {
        // The data is taken to be a PoiGroup. A non-null sortLabel, with "#destName" replaced by
        // the target box's current value as text, is shown as a message.
        PoiGroup baseSearchResult = (PoiGroup)data;
        int itemCount = baseSearchResult.size();
        String sortLabel = baseSearchResult.sortLabel;
        String title = sortLabel;
        if(title != null) {
            title = NavigationUtils.replaceFirst(title, "#destName", targetBox.getValue().toString());
            Lightpilot.showMessage("Information", title, null);
        }
        // One result goes straight to its destination and more open list view 10. The flag passed
        // is true only when no message was shown.
        if(itemCount > 0) {
            ((ResultListScreen)Lightpilot.getView(10)).showLocationList(baseSearchResult);
            if(itemCount == 1) {
                DestinationScreen.showDestination(baseSearchResult.getItem(0), title == null);
            } else {
                Lightpilot.navigateTo(10, title == null);
            }
        } else if(title == null) {
            Lightpilot.clearDialog();
        }
    }
}
