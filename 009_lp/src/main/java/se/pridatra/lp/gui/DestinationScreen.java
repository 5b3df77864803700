/*
 * Builds and sends a local search from a chosen category, an optional subcategory, an optional
 * name and, in mode 2, a country, and turns the answer into a single result's actions or a result
 * list. shouldRebuild stacks the visible fields from the top, so it must run again whenever a
 * field's visibility changes; the 801 and 802 handlers do this by comparing visibility before and
 * after. mode3 sets where the search is anchored: a place or the last GPS fix, the navigation
 * position, or a country. onFrame reloads the categories and replays the category events with
 * suppressUpdates set, so no repaint or focus move happens midway. The last category and
 * subcategory are kept in Settings fields, which onFrame and the 801 handler read back to restore
 * the selection.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.Settings;
import se.pridatra.lp.localsearch.Category;
import se.pridatra.lp.localsearch.SearchFilter;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

/**
 * Local search screen. Lets the user pick a category, an optional
 * subcategory and a name, and sends the search. Results with more than one
 * hit are listed by {@link ItemListScreen}.
 */
public class DestinationScreen extends TitledScreen {

    /**
     * Country chooser, shown only in mode 2; its value is cast to Country when the search is
     * built, and event 26 copies its index into Settings.gpsType.
     */
    private ChoiceBox savedList;
    private ChoiceBox categoryList;
    private ChoiceBox subcategoryList;
    /**
     * Free-text name; its caption switches when isCustomNameUsed is true, and its text goes into
     * filter.query only while it is visible.
     */
    private ChoiceBox nameField;
    /**
     * Starts hidden and is hidden again on every 801 event; only while visible are its text and
     * selected index copied into the filter's label and categoryId.
     */
    private ChoiceBox extraField;

    /**
     * Set by onFrame while it replays events 801 and 800, so those handlers skip focus moves and
     * repaints; 801 still relays out if a visibility changed.
     */
    private boolean suppressUpdates;

    // Search type; 2 searches in the country chosen in savedList.
    private int mode3;
    private PlaceItem source;
    /**
     * When null, the 801 handler stores the chosen category's order in Settings.timeoutSeconds,
     * which onFrame reads to restore the selection; otherwise it goes to
     * Settings.selectedSubcategory.
     */
    private Category[] localItems = null;
    /**
     * When non-null, shouldRebuild centres it below the fields, and focus falls to it when neither
     * the subcategory list nor the name field is visible.
     */
    private Button defaultWidget;

    /** Prepares the search screen and shows it. */
    public static void open(int sourceType, int mode, PlaceItem place, Category[] items,
                            String title) {
        // Screen 8 is a shared instance, so every open call reconfigures it before showing it;
        // setMode runs before localItems is replaced.
        DestinationScreen screen = (DestinationScreen) Lightpilot.getScreen(8);
        screen.setSourceType(sourceType);
        screen.setMode(mode, place);
        screen.localItems = items;
        screen.setTitle(title);

        Lightpilot.showScreen(8, false);
        FavouritesScreen.refreshIfIdle();
    }

    /**
     * Skips the form and sends a search at once, anchored like mode 1 on the navigation position
     * with limit 2; screen 8 is passed as the request's listener, so its onResult handles the
     * answer.
     */
    public static void openWithName(int sourceType, int categoryId, String title) {
        ((DestinationScreen) Lightpilot.getScreen(8)).setSourceType(sourceType);

        SearchFilter filter = new SearchFilter();
        filter.offset = categoryId;
        filter.limit = 2;
        filter.radius = Lightpilot.navigation.getPosition();

        ServerRequest request = ServerRequest.createLocalSearchRequest(filter, Lightpilot.getScreen(8));
        Lightpilot.sendRequest(title, request);
    }


    public void refreshLayout() {
    }

    public DestinationScreen(Display2 display) {
        super(display, 9, 8);
        this.smoothScroll = true;

        boolean enabled = true;

        this.savedList = new ChoiceBox(this, StringTable.strings[0], enabled);
        this.addItem(this.savedList);

        this.categoryList = new ChoiceBox(this, StringTable.strings[459], enabled);
        this.addItem(this.categoryList);

        this.subcategoryList = new ChoiceBox(this, StringTable.strings[460], enabled);
        // Shown only after the 801 handler finds a category that has children.
        this.subcategoryList.visible = false;
        this.addItem(this.subcategoryList);

        // Added after extraField is built so that nameField and extraField join the screen in
        // display order.
        this.nameField = ChoiceBox.create(this, StringTable.strings[461], enabled, ChoiceBox.FLAG_ENABLED);
        this.extraField = new ChoiceBox(this, "-", enabled);
        this.extraField.visible = false;

        this.addItem(this.nameField);
        this.addItem(this.extraField);

        // The right soft key sends event 18, which starts the search path in handleEvent.
        this.setSoftKeys(StringTable.strings[139], (short) 0,
                         StringTable.strings[147], (short) 18);
        this.setTitle("");
    }

    /**
     * Stacks the visible rows with a fixed step of row height plus scroll-metric height plus 7.
     * With contentTop 30, rowHeight 20 and scroll height 12: savedList sits at 50, categoryList at
     * 89, and nameField at 128 when no subcategory is shown. Always returns true.
     */
    public boolean shouldRebuild() {
        int width = this.getScreenWidth();
        int top = this.contentTop + 8;
        int left = 8;
        int fieldWidth = width - 16;
        int y = top + WidgetScreen.scrollMetrics.height;

        if (this.savedList.visible) {
            this.savedList.setBounds(left, y, fieldWidth, WidgetScreen.rowHeight);
            y += WidgetScreen.rowHeight + WidgetScreen.scrollMetrics.height + 4 + 3;
        }

        this.categoryList.setBounds(left, y, fieldWidth, WidgetScreen.rowHeight);

        if (this.subcategoryList.visible) {
            y += WidgetScreen.rowHeight + WidgetScreen.scrollMetrics.height + 4 + 3;
            this.subcategoryList.setBounds(left, y, fieldWidth, WidgetScreen.rowHeight);
        }

        // The step uses rowHeight because the row above, category or subcategory, is a choice row;
        // the step after the name field uses lineHeight instead.
        y += (WidgetScreen.rowHeight + WidgetScreen.scrollMetrics.height + 4) + 3;
        this.nameField.setBounds(left, y, fieldWidth, WidgetScreen.lineHeight);

        if (this.extraField.visible) {
            y += (WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.height + 4) + 3;
            this.extraField.setBounds(left, y, fieldWidth, WidgetScreen.lineHeight);
        }

        if (this.defaultWidget != null) {
            int buttonWidth = this.defaultWidget.getPreferredWidth(width / 3);
            // The button is pinned 40 pixels above the bottom inset but never higher than 8 pixels
            // below the last field, so on short screens it pushes contentHeight down.
            int buttonY = Math.max(this.height - this.bottomInset - WidgetScreen.lastKey - 40, y + WidgetScreen.rowHeight + 8);
            this.defaultWidget.setBounds((width - buttonWidth) / 2, buttonY, buttonWidth, WidgetScreen.lastKey);
            y = buttonY + WidgetScreen.lastKey + 8;
        }

        this.contentHeight = y;
        // Smooth scrolling is enabled only when the stacked content is taller than the visible
        // area.
        this.smoothScroll = this.contentHeight > this.height - this.bottomInset;
        return true;
    }


    /**
     * Menu entries carry the same codes as handleEvent: 18 runs the search and 19 clears the name.
     */
    public Vector collectCommands() {
        Vector commands = new Vector();
        commands.addElement(new MenuCommand(StringTable.strings[147], (short) 18));
        commands.addElement(new MenuCommand(StringTable.strings[148], (short) 19));
        return commands;
    }


    public void onFrame(int reason) {
        int selectedIndex = -1;
        // Mode 2 uses Category.listed; every other mode uses Category.highlighted.
        Vector categories = this.mode3 == 2 ? Category.listed : Category.highlighted;
        int lastCategory = Settings.timeoutSeconds;

        if (categories != null) {
            // Defaults to the first entry when no category's order matches the remembered value;
            // setMode stores -1 there, so a fresh open starts at entry 0 unless some order is -1.
            selectedIndex = 0;
            for (int i = 0; i < categories.size(); ++i) {
                if (((Category) categories.elementAt(i)).order == lastCategory) {
                    selectedIndex = i;
                    break;
                }
            }

            this.categoryList.setItemsWithFlag(categories, selectedIndex, (short) 801, true);
            // Replays the category change under suppression so subcategory and name visibility
            // follow the restored selection without moving focus or repainting.
            this.suppressUpdates = true;
            this.handleEvent((short) 801, (Object) null);
            this.handleEvent((short) 800, (Object) null);
            this.suppressUpdates = false;
        } else {
            // Without a category list there is nothing to search in, so the text fields are
            // hidden.
            this.nameField.visible = false;
            this.extraField.visible = false;
        }
    }

    public void paintItems(Graphics g) {
        g.setColor(Colors.palette[3]);
        this.mode = this.getView().getMode();
        super.paintItems(g);
    }

    public void setMode(int mode, PlaceItem place) {
        this.mode3 = mode;
        this.source = place;
        this.scrollOffset = 0;

        // The country row exists only for mode 2; hiding it moves every later row up on the next
        // layout pass.
        this.savedList.visible = mode == 2;

        // Clears the remembered category so the next onFrame does not restore a selection from an
        // earlier search.
        Settings.timeoutSeconds = -1;
        // With suppressUpdates false, event 800 relays out and repaints at once.
        this.handleEvent((short) 800, (Object) null);
        this.focusWidget(this.nameField);
        this.shouldRebuild();
    }


    public void handleEvent(short event, Object arg) {
        // Captured before any case changes it; the 801 and 802 handlers compare against it to
        // decide whether to relayout.
        boolean nameVisible = this.nameField.visible;

        switch (event) {
        case 0:
            // Back first closes an open modal widget; the screen itself closes only when there is
            // no back stack to fall back on.
            if (this.modalWidget != null) {
                this.modalWidget = null;
                this.refreshDisplay(false);
                break;
            }

            if (!this.hasBackStack()) {
                Lightpilot.closeScreen();
            }

            break;
        case 1:
        case 803:
            break;
        case 18:
            // If either choice list reports a commit, the key is consumed by that list and no
            // search runs.
            if (this.categoryList.commitIfShowing() || this.subcategoryList.commitIfShowing()) {
                return;
            }

            // Outside mode 2, with no given place and an inactive GPS receiver, a dialog built
            // with code 162 asks first instead of searching at once.
            if (this.mode3 != 2 && this.source == null
                    && !Lightpilot.gpsReceiver.isActive()) {
                Lightpilot.showDialog(new DialogScreen(StringTable.strings[3],
                                                       StringTable.strings[407],
                                                       StringTable.strings[143],
                                                       StringTable.strings[149],
                                                       this, (short) 162, (short) 7, (short) 7,
                                                       null));
                break;
            }

            this.handleEvent((short) 162, arg);
            break;
        case 19:
            this.nameField.setValue("");
            this.refreshDisplay(false);
            break;
        case 26:
            Settings.gpsType = this.savedList.getSelectedIndex();
            break;
        case 134:
            this.onFrame(1);
            break;
        case 135:
            Lightpilot.closeScreen();
            break;
        case 162: {
            // Builds and sends the search request.
            SearchFilter filter = new SearchFilter();
            Object selected;

            // Subcategory index 0 falls back to the main category, so only a real subcategory pick
            // narrows the search.
            if (this.subcategoryList.visible && this.subcategoryList.getSelectedIndex() > 0) {
                selected = this.subcategoryList.getValue();
            } else {
                selected = this.categoryList.getValue();
            }

            // The category's order is sent as filter.offset.
            filter.offset = ((Category) selected).order;

            if (this.nameField.visible) {
                filter.query = this.nameField.getText();
            }

            String placeName = null;

            // Mode 0 searches around the given place, or the last GPS fix when none was given,
            // with limit 1; mode 1 uses the navigation position as radius with limit 2; mode 2
            // passes the country code as keyword with limit 4.
            switch (this.mode3) {
            case 0:
                filter.limit = 1;

                if (this.source == null) {
                    filter.position = Lightpilot.gpsReceiver.lastFix;
                    placeName = Lightpilot.gpsReceiver.lastFix.getText();
                } else {
                    filter.category = this.source;
                    filter.position = this.source.coordinate;
                    placeName = this.source.getName();
                }

                break;
            case 1:
                filter.limit = 2;
                filter.radius = Lightpilot.navigation.getPosition();
                placeName = StringTable.strings[463];
                break;
            case 2: {
                Country country = (Country) this.savedList.getValue();
                String code = country.code;
                filter.limit = 4;
                filter.keyword = code;
                placeName = country.name;
                break;
            }
            }

            Lightpilot.refresh();

            // When the filter is not simple, an error message is shown and no request is sent.
            if (filter.isSimple()) {
                if (this.extraField.visible) {
                    filter.label = this.extraField.getText();
                    filter.categoryId = this.extraField.getSelectedIndex();
                }

                ServerRequest request = ServerRequest.createLocalSearchRequest(filter, this);
                // filter.limit doubles as the search type for the title, so mode 1's limit 2
                // selects the single-placeholder template.
                String title = this.buildTitle(filter.limit, ((Category) selected).toString(), placeName);
                Lightpilot.sendRequest(title, request);
            } else
                Lightpilot.showMessage(StringTable.strings[3],
                                       StringTable.strings[337], null);

            break;
        }
        case 800:
            if (!this.suppressUpdates) {
                this.shouldRebuild();
                this.refreshDisplay(false);
            }

            break;
        case 801: {
            // Visibility is saved before the change so that relayout runs only when something
            // actually moved.
            boolean extraVisible = this.extraField.visible;
            boolean subcategoryVisible = this.subcategoryList.visible;
            int subIndex = 0;
            Category category = (Category) this.categoryList.getValue();

            if (category != null) {
                this.nameField.visible = category.selectable;

                if (category.children != null) {
                    Vector children = category.children;
                    subIndex = 0;

                    // The scan starts at 1, so entry 0 stays selected when no child matches
                    // Settings.selectedCategoryId.
                    for (int i = 1; i < children.size(); ++i) {
                        if (((Category) children.elementAt(i)).order == Settings.selectedCategoryId) {
                            subIndex = i;
                            break;
                        }
                    }

                    // The subcategory list reports its changes as event 802.
                    this.subcategoryList.setItems(category.children, subIndex, (short) 802);
                    this.subcategoryList.visible = true;
                } else
                    this.subcategoryList.visible = false;

                // Set after both visibilities are final, because isCustomNameUsed reads them.
                this.nameField.caption = this.isCustomNameUsed() ? StringTable.strings[460] : StringTable.strings[461];
                int categoryOrder = category.order;
                if (this.localItems == null) {
                    Settings.timeoutSeconds = categoryOrder;
                } else
                    Settings.selectedSubcategory = categoryOrder;

                this.extraField.visible = false;

                if (extraVisible != this.extraField.visible ||
                        nameVisible != this.nameField.visible ||
                        subcategoryVisible != this.subcategoryList.visible) {
                    this.shouldRebuild();
                }
                // Focus goes to the subcategory list first, then the name field, then the default
                // widget.
                if (!this.suppressUpdates) {
                    if (this.subcategoryList.visible)
                        this.focusWidget(this.subcategoryList);
                    else if (this.nameField.visible)
                        this.focusWidget(this.nameField);
                    else
                        this.focusWidget(this.defaultWidget);

                    this.refreshDisplay(false);
                }
            }

            break;
        }
        case 802:
            // Reset first, so choosing entry 0 leaves the remembered subcategory at 0 and shows
            // the name field.
            Settings.selectedCategoryId = 0;

            if (this.subcategoryList.getSelectedIndex() > 0) {
                Category subcategory = (Category) this.subcategoryList.getValue();
                Settings.selectedCategoryId = subcategory.order;
                this.nameField.visible = subcategory.selectable;
            } else {
                this.nameField.visible = true;
            }

            if (nameVisible != this.nameField.visible) {
                this.shouldRebuild();
            }

            if (!this.suppressUpdates) {
                if (this.nameField.visible) {
                    this.focusWidget(this.nameField);
                } else
                    this.focusWidget(this.defaultWidget);

                this.refreshDisplay(false);
            }

            break;
        default:
            super.handleEvent(event, arg);
        }
    }


    /**
     * True only for a visible name field with the first category selected and no subcategory list;
     * then the typed name replaces the category name in the caption and the title.
     */
    private boolean isCustomNameUsed() {
        return this.nameField.visible && this.categoryList.getSelectedIndex() == 0 && !this.subcategoryList.visible;
    }

    private String getSourceName() {
        return this.source != null ? this.source.getName() : Lightpilot.gpsReceiver.lastFix.getText();
    }

    /**
     * Type 2 fills template 256 with the category name alone; every other type fills template 257
     * with category and place, for example mode 0 with the last fix's text as the place.
     */
    private String buildTitle(int searchType, String categoryName, String placeName) {
        if (this.isCustomNameUsed()) {
            categoryName = this.nameField.getText();
        }

        if (searchType == 2) {
            return MapUtil.fillPlaceholder(256, categoryName);
        }

        return MapUtil.fillPlaceholders(257, categoryName, placeName);
    }

    public void onResult(ServerRequest request, int status, Object result) {
        SearchResult results = (SearchResult) result;
        int count = results.size();
        String message = results.message;

        if (message != null) {
            // The #destName token in a server message is replaced with the source place's name, or
            // the last GPS fix's text when there is no source.
            message = MapUtil.replaceToken(message, "#destName", this.getSourceName());
            Lightpilot.showMessage(StringTable.strings[3], message, null);
        }

        if (count > 0) {
            ((ItemListScreen) Lightpilot.getScreen(9)).setSource(results, this.getDisplayHeight());

            // One hit opens its actions directly; several open the list, passing true only when no
            // message popup was shown.
            if (count == 1) {
                Lightpilot.clearMenu();
                results.get(0).showActions(this.display, this.getDisplayHeight(), false,
                                           null);
            } else
                Lightpilot.showScreen(9, message == null);
        } else if (message == null) {
            Lightpilot.clearMenu();
        }
    }
}
