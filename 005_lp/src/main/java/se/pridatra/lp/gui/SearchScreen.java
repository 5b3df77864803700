/*
 * Search form made of an owner choice (visible only in mode 2), a top-level category list, an
 * optional subcategory filter, a free-text field and an extra field that stays hidden. Category
 * choices are written to Settings, and onTimer uses them to preselect the list entry. Submitting
 * (event 18, then 162) builds a SearchQuery whose type and anchor depend on mode: a position or
 * item in mode 0, the route in mode 1, an account in mode 2. The query is sent with Request.search
 * using this screen as listener. onRequestDone passes several results to list screen 9 and opens a
 * single result directly.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

public class SearchScreen extends TitledScreen {
    private ChoiceWidget ownerField;
    private ChoiceWidget listField;
    private ChoiceWidget filterField;
    private ChoiceWidget selectButton;
    private ChoiceWidget extraField;
    /**
     * Set only while onTimer fires events 801 and 800, so those handlers skip focus changes,
     * layout and repaint.
     */
    private boolean suppressUpdate;
    private int mode;
    /**
     * When null, searches centre on the GPS position and the GPS label names the query.
     */
    private PointOfInterest currentItem;

    /**
     * When non-null, a chosen category is stored in Settings.filterCategoryId instead of
     * Settings.categoryId.
     */
    private SearchCategory[] filterArray = null;
    private Button messageField;

    /**
     * Configures the shared screen 8 (command id, mode, filter array, title) before it is shown,
     * so the form opens in its new state.
     */
    public static void openSearch(int action, int mode, PointOfInterest item, SearchCategory[] filterArray, String title) {
        SearchScreen searchScreen = (SearchScreen) Lightpilot.getScreen(8);
        searchScreen.setCommandId(action);
        searchScreen.setMode(mode, item);
        searchScreen.filterArray = filterArray;
        searchScreen.setTitle(title);
        Lightpilot.showScreen(8, false);
        FavouritesScreen.openFavouritesIfIdle();
    }

    /**
     * Runs a route category search without showing the form. The command id is set on screen 8
     * first because that screen's onRequestDone uses it when opening results.
     */
    public static void sendSearch(int action, int filterId, String responseId) {
        ((SearchScreen) Lightpilot.getScreen(8)).setCommandId(action);
        SearchQuery qt = new SearchQuery();
        qt.categoryId = filterId;
        qt.type = 2;
        qt.route = Lightpilot.navigator.getRoute();
        Lightpilot.startRequest(responseId, Request.search(qt, Lightpilot.getScreen(8)));
    }

    public void refresh() {
    }

    public SearchScreen(Display parent) {
        super(parent, 9, 8);
        scrollable = true;

        boolean edit = true;
        ownerField = new ChoiceWidget(this, Strings.texts[0], edit);
        addWidget(ownerField);

        listField = new ChoiceWidget(this, Strings.texts[478], edit);
        addWidget(listField);

        filterField = new ChoiceWidget(this, Strings.texts[479], edit);
        filterField.visible = false;
        addWidget(filterField);

        selectButton = ChoiceWidget.create(this, Strings.texts[480], edit, ChoiceWidget.TYPE_FREETEXT);
        // Starts hidden, and case 801 keeps it hidden.
        extraField = new ChoiceWidget(this, "-", edit);
        extraField.visible = false;

        addWidget(selectButton);
        addWidget(extraField);

        setSoftkeys(Strings.texts[147], (short) 0, Strings.texts[155], (short) 18);
        setTitle("");
    }

    /**
     * Stacks the visible fields from top to bottom, each preceded by a label line; y advances only
     * past fields that are visible. The final y becomes contentHeight, and scrolling is enabled
     * when that exceeds the space above the footer.
     */
    public boolean layout() {
        int w = getContentWidth();
        int h = screenHeight;
        int pad = 4;
        int x = pad * 2;
        int y = headerHeight + x;
        int rw = w - 2 * x;

        y += Theme.labelFont.lineHeight;
        if (ownerField.visible) {
            ownerField.setBounds(x, y, rw, Theme.choiceHeight);
            y += Theme.choiceHeight + Theme.labelFont.lineHeight + pad + 3;
        }
        listField.setBounds(x, y, rw, Theme.choiceHeight);

        if (filterField.visible) {
            y += Theme.choiceHeight + Theme.labelFont.lineHeight + pad + 3;
            filterField.setBounds(x, y, rw, Theme.choiceHeight);
        }

        y += Theme.choiceHeight + Theme.labelFont.lineHeight + pad + 3;
        selectButton.setBounds(x, y, rw, Theme.fieldHeight);
        if (extraField.visible) {
            y += Theme.fieldHeight + Theme.labelFont.lineHeight + pad + 3;
            extraField.setBounds(x, y, rw, Theme.fieldHeight);
        }

        if (messageField != null) {
            int mw = messageField.getPreferredWidth(w / 3);
            // The message button sits about 40 pixels above the footer's button area but is pushed
            // lower when the fields above would overlap it.
            y = Math.max(screenHeight - footerHeight - Theme.buttonHeight - 40, y + Theme.choiceHeight + pad * 2);
            messageField.setBounds((w - mw) / 2, y, mw, Theme.buttonHeight);
            y += Theme.buttonHeight + pad * 2;
        }

        contentHeight = y;
        scrollable = contentHeight > h - footerHeight;
        return true;
    }

    public Vector getMenuItems() {
        Vector menuItems = new Vector();
        menuItems.addElement(new MenuCommand(Strings.texts[155], (short) 18));
        menuItems.addElement(new MenuCommand(Strings.texts[156], (short) 19));
        return menuItems;
    }

    /**
     * Picks owner or place categories by mode and preselects the entry whose id equals
     * Settings.categoryId, else index 0. setMode sets that id to -1, so after a mode change the
     * first entry is normally chosen. Events 801 and 800 are then fired under suppressUpdate to
     * sync fields without moving focus. With no categories loaded, both text fields are hidden.
     */
    public void onTimer(int id) {
        Vector filters = (mode == 2 ? SearchCategory.ownerCategories : SearchCategory.placeCategories);
        int currentLevel1Id = Settings.categoryId;
        int index = 0;

        if (filters != null) {
            for (int i = 0; i < filters.size(); ++i) {
                int filterId = ((SearchCategory) filters.elementAt(i)).id;
                if (filterId == currentLevel1Id) {
                    index = i;
                    break;
                }
            }

            listField.setChoices(filters, index, (short) 801, true);
            suppressUpdate = true;
            onEvent((short) 801, null);
            onEvent((short) 800, null);
            suppressUpdate = false;
        } else {
            selectButton.visible = false;
            extraField.visible = false;
        }
    }

    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        focusStyle = getFocusedWidget().getFocusStyle();
        super.paint(g);
    }

    /**
     * Resets scrolling, shows the owner field only in mode 2, and clears the remembered category
     * so the next onTimer selects the first entry; focus starts on the text field.
     */
    public void setMode(int mode, PointOfInterest curItem) {
        this.mode = mode;
        this.currentItem = curItem;
        scrollOffset = 0;
        ownerField.visible = mode == 2;
        Settings.categoryId = -1;
        onEvent((short) 800, null);
        setFocus(selectButton);
        layout();
    }

    public void onEvent(short type, Object argument) {
        // Text-field visibility before the event; cases 801 and 802 compare against it to relayout
        // only when it changes.
        boolean for_hide = selectButton.visible;
        switch (type) {
        case 18:
            // Submit is ignored while a choice popup is open.
            if (listField.isPopupOpen()
                    || filterField.isPopupOpen()) {
                return;
            } else if (mode == 2 || currentItem != null || Lightpilot.gps.hasPosition()) {
                onEvent((short) 162, argument);
            } else {
                DialogFrame prompt = new DialogFrame(Strings.texts[5], Strings.texts[420], Strings.texts[151], Strings.texts[157], this, (short) 162, (short) 7, (short) 7, null);
                Lightpilot.showDialog(prompt);
            }
            break;
        case 0:
            if (openMenu != null) {
                openMenu = null;
                invalidate(false);
            } else if (!navigateBack()) {
                Lightpilot.back();
            }
            break;
        case 1:
        case 803:
            break;
        case 19:
            selectButton.setText("");
            invalidate(false);
            break;
        case 26:
            Settings.accountIndex = ownerField.getSelectedIndex();
            break;
        case 800:
            if (!suppressUpdate) {
                layout();
                invalidate(false);
            }
            break;
        case 801: {
            // Previous visibilities are kept so that layout runs only when one of them actually
            // changes.
            boolean vis = extraField.visible;
            boolean fvis = filterField.visible;
            SearchCategory selected = (SearchCategory) listField.getSelectedItem();
            int id = 0;
            if (selected != null) {
                selectButton.visible = selected.freeText;

                if (selected.subCategories != null) {
                    Vector level2 = selected.subCategories;

                    int curFilter = Settings.subCategoryId;
                    int filterId = 0;
                    // The scan starts at 1, so entry 0 is never matched and stays selected when
                    // the saved subcategory is absent; if the saved id matches element 2, id
                    // becomes 2.
                    for (int i = 1; i < level2.size(); ++i) {
                        filterId = ((SearchCategory) level2.elementAt(i)).id;
                        if (filterId == curFilter) {
                            id = i;
                            break;
                        }
                    }
                    filterField.setItems(level2, id, (short) 802);

                    filterField.visible = true;
                } else {
                    filterField.visible = false;
                }

                // The text field's label switches with hasSelection.
                selectButton.label = hasSelection() ? Strings.texts[479] : Strings.texts[480];

                int filterId = selected.id;
                if (filterArray == null) {
                    Settings.categoryId = filterId;
                } else {
                    Settings.filterCategoryId = filterId;
                }

                extraField.visible = false;
                if (vis != extraField.visible || for_hide != selectButton.visible || fvis != filterField.visible) {
                    layout();
                }

                // Focus goes to the first visible of filter, text field and list.
                if (!suppressUpdate) {
                    if (filterField.visible) {
                        setFocus(filterField);
                    } else if (selectButton.visible) {
                        setFocus(selectButton);
                    } else {
                        setFocus(listField);
                    }
                    invalidate(false);
                }
            }
            break;
        }
        case 802:
            // Filter index 0 means no subcategory: the saved id is reset to 0 and the text field
            // is shown.
            Settings.subCategoryId = 0;
            if (filterField.getSelectedIndex() > 0) {
                SearchCategory category = (SearchCategory) filterField.getSelectedItem();
                Settings.subCategoryId = category.id;
                selectButton.visible = category.freeText;
            } else {
                selectButton.visible = true;
            }
            if (for_hide != selectButton.visible) {
                layout();
            }
            if (!suppressUpdate) {
                if (selectButton.visible) {
                    setFocus(selectButton);
                } else {
                    setFocus(filterField);
                }
                invalidate(false);
            }
            break;
        case 162: {
            SearchQuery qt = new SearchQuery();
            // A chosen subcategory (index above 0) overrides the top-level category.
            SearchCategory selected = (filterField.visible && filterField.getSelectedIndex() > 0
                            ? (SearchCategory) filterField.getSelectedItem()
                            : (SearchCategory) listField.getSelectedItem());
            qt.categoryId = selected.id;

            if (selectButton.visible) {
                qt.text = selectButton.getText();
            }

            String ownerName = null;

            switch (mode) {
            case 0:
                qt.type = 1;
                if (currentItem == null) {
                    qt.position = Lightpilot.gps.position;
                    ownerName = Lightpilot.gps.position.getLabel();
                } else {
                    qt.origin = currentItem;
                    qt.position = currentItem.position;
                    ownerName = currentItem.getTitle();
                }
                break;
            case 1:
                qt.type = 2;
                qt.route = Lightpilot.navigator.getRoute();
                ownerName = Strings.texts[482];
                break;
            case 2: {
                Account account = (Account) ownerField.getSelectedItem();
                String ownerId = account.id;
                qt.type = 4;
                qt.ownerId = ownerId;
                ownerName = account.name;
                break;
            }
            }
            // Settings are saved even when the query then proves invalid.
            Lightpilot.saveSettings();
            if (qt.isValid()) {
                if (extraField.visible) {
                    qt.extraText = extraField.getText();
                    qt.extraIndex = extraField.getSelectedIndex();
                }
                Request request = Request.search(qt, this);
                String msg = buildQueryLabel(qt.type, selected.toString(), ownerName);
                Lightpilot.startRequest(msg, request);
            } else {
                Lightpilot.showMessage(Strings.texts[5], Strings.texts[349], null);
            }
            break;
        }
        case 134:
            onTimer(1);
            break;
        case 135:
            Lightpilot.back();
            break;
        default:
            super.onEvent(type, argument);
        }
    }

    /**
     * True when the text field shows, the first list entry is chosen and no filter is visible; in
     * that case the typed text names the query instead of the category.
     */
    private boolean hasSelection() {
        return selectButton.visible && listField.getSelectedIndex() == 0 && !filterField.visible;
    }

    private String currentQuery() {
        if (currentItem != null) {
            return currentItem.getTitle();
        }
        return Lightpilot.gps.position.getLabel();
    }

    /**
     * Route searches (type 2) format a single value; other types pair that value with the owner
     * name.
     */
    private String buildQueryLabel(int type, String filterName, String ownerName) {
        String listValue = hasSelection() ? selectButton.getText() : filterName;
        if (type == 2) {
            return TextUtil.format(266, listValue);
        } else {
            return TextUtil.formatPair(267, listValue, ownerName);
        }
    }

    /**
     * A non-null label on the response is an error message, with #destName replaced by the item
     * title or GPS label. Any results fill screen 9; exactly one result is opened directly
     * instead. With no results and no message, only the progress indicator is hidden.
     */
    public void onRequestDone(Request request, int requestId, Object response) {
        RoadSegment model = (RoadSegment) response;
        int n = model.size();
        String errMsg = model.label;
        if (errMsg != null) {
            errMsg = TextUtil.replace(errMsg, "#destName", currentQuery());
            Lightpilot.showMessage(Strings.texts[5], errMsg, null);
        }
        if (n > 0) {
            ListSelectScreen lss = (ListSelectScreen) Lightpilot.getScreen(9);
            lss.setPageModel(model, getCommandId());
            if (n == 1) {
                Lightpilot.hideProgress();
                PointOfInterest poi = model.get(0);
                poi.open(variant, getCommandId(), false, null);
            } else {
                Lightpilot.showScreen(9, errMsg == null);
            }
        } else if (errMsg == null) {
            Lightpilot.hideProgress();
        }
    }
}
