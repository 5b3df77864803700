package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.localsearch.LocalSearchStore;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;

/**
 * User interface for searching using the Local Search back-end.
 */
public class SearchScreen extends BaseScreen {

    private ChoiceField categoryField;
    private ChoiceField wordField;
    private ChoiceField nameField;
    private ChoiceField freeTextField;
    private ChoiceField routeChoice;
    private ChoiceField destinationChoice;
    private ButtonWidget searchButton;
    private LocalSearchStore[] routes = null;
    private boolean suppressLayout;

    /**
     * Route options are applied before the route stores and title are assigned. If categories have
     * not been fetched yet, the fetch runs behind a progress popup and the fields stay mostly
     * hidden until refreshIfShown() runs onShow() again.
     */
    public static void openScreen(int routeType, Destination start, LocalSearchStore[] routes, String title) {
        SearchScreen screen = (SearchScreen)Lightpilot.getScreen(9);
        screen.setRouteOptions(routeType, start);
        screen.routes = routes;
        screen.title = title;
        Lightpilot.showScreen(9, false);

        // If data hasn't been fetched - do that first
        if (LocalSearchStore.categories == null) {
            Lightpilot.showProgress("H\u00e4mtar data",
                ((MapScreen)Lightpilot.getScreen(2)).requestCategories(true));
        }
    }

    /**
     * Does nothing unless this screen is the current one. The popup is closed before onShow()
     * rebuilds the fields from the fetched categories.
     */
    public static void refreshIfShown() {
        if (Lightpilot.getCurrentScreenId() == 9) {
            Lightpilot.closePopup();
            Lightpilot.getScreen(9).onShow();
        }
    }

    /**
     * Only acts while this screen is current. It goes back first, then delivers the result to the
     * given screen.
     */
    public static void sendIfShown(int screen, Object object) {
        if (Lightpilot.getCurrentScreenId() == 9) {
            Lightpilot.goBack();
            Lightpilot.sendResult(screen, object);
        }
    }

    public SearchScreen(GameCanvas canvas) {
        super(canvas, 9, 9);

        scrollable = true;

        // Slot 1 is left null, so only the select and clear commands exist.
        commands = new MenuCommand[3];
        commands[0] = MenuCommand.create("V\u00e4lj", (short)22, 1);
        commands[2] = MenuCommand.create("Rensa", (short)19, 3);

        boolean options = true;
        categoryField = new ChoiceField(this, "Kategori", options);
        addWidget(categoryField);
        wordField = new ChoiceField(this, "Vad", options);
        addWidget(wordField);
        nameField = ChoiceField.create(this, "Namn", options, ChoiceField.INPUT_NAME);
        freeTextField = new ChoiceField(this, "blablabla", options);
        // Widgets are added in the same top-to-bottom order that layout() places them.
        addWidget(nameField);
        addWidget(freeTextField);
        routeChoice = new ChoiceField(this, null, false);
        addWidget(routeChoice);
        destinationChoice = new ChoiceField(this, null, false);
        addWidget(destinationChoice);

        if (!Lightpilot.hideScreenButtons) {
            searchButton = new ButtonWidget(this, "S\u00f6k", (short)18);
            addWidget(searchButton);
        }
    }

    /**
     * Labelled fields advance by fieldHeight + label height + 2, and unlabelled ones by
     * fieldHeight + 3. With fieldHeight 20 and label height 12, category sits at y = 40 and the
     * word field at 74.
     */
    public boolean layout() {
        final int x = 6;
        int inputWidth = width - x * 2;

        int tx = Panel.labelFont.stringWidth("till") + x;

        int y = 26 + Panel.labelFont.height + 2;
        categoryField.setBounds(x, y, inputWidth, Panel.fieldHeight);
        if (wordField.visible) {
            y += Panel.fieldHeight + Panel.labelFont.height + 2 + 0;
            wordField.setBounds(x, y, inputWidth, Panel.fieldHeight);
        }
        y += Panel.fieldHeight + Panel.labelFont.height + 2 + 0;
        nameField.setBounds(x, y, width - x * 2, Panel.fieldHeight);

        if (freeTextField.visible) {
            y += Panel.fieldHeight + Panel.labelFont.height + 2 + 0;
            freeTextField.setBounds(x, y, width - x * 2, Panel.fieldHeight);
        }
        if (routeChoice.visible) {
            y += Panel.fieldHeight + 3 + 0;
            routeChoice.setBounds(x, y, width - x * 2, Panel.fieldHeight);
        }
        if (destinationChoice.visible) {
            y += Panel.fieldHeight + 3 + 0;
            // Indented by the width of "till" so that paint() can draw that label to its left.
            destinationChoice.setBounds(tx, y, width - tx - x, Panel.fieldHeight);
        }

        if (!Lightpilot.hideScreenButtons) {
            // The button takes a third of the width, or half if its label plus 6 px does not fit.
            // It sits 30 px above the bottom but never above the last field. The screen only
            // scrolls if that pushes the button off screen.
            int buttonWidth = width / 3;
            if (Panel.titleFont.stringWidth(searchButton.label)
                + x > buttonWidth) {
                buttonWidth = width / 2;
            }
            int buttonTop = height - Panel.buttonHeight - 30;
            buttonTop = Math.max(buttonTop, y + Panel.fieldHeight + x);
            scrollable = buttonTop + Panel.buttonHeight + 3 > height;
            searchButton.setBounds((width - buttonWidth) / 2, buttonTop,
                buttonWidth, Panel.buttonHeight);
        }
        return true;
    }

    public void onShow() {
        Vector categories = LocalSearchStore.categories;
        int lastCategory = Settings.lastCategoryId;

        if (categories != null) {
            // Falls back to the first category when the saved id is not in the list.
            int pivot = 0;
            for (int i = 0; i < categories.size(); i++) {
                LocalSearchStore c = (LocalSearchStore)categories.elementAt(i);
                if (c.id == lastCategory) {
                    pivot = i;
                    break;
                }
            }
            categoryField.setChoiceList(categories, pivot, (short)801, true);

            // Fires the category event first, so word and name visibility follow the category,
            // then the route event for destination visibility. suppressLayout only stops repaints
            // and the route event's layout. The category event still lays out if a visibility
            // changed.
            suppressLayout = true;
            handleCommand((short)801);
            handleCommand((short)800);
            suppressLayout = false;

            focusWidget(categoryField);
        }
        else {
            // There are no categories yet
            nameField.visible = false;
            freeTextField.visible = false;
            routeChoice.visible = false;
        }
    }

    public void paint(Graphics g) {
        // The "till" label is drawn before the widgets and follows the destination field's
        // scrolled position.
        g.setColor(Palette.colors[3]);
        if (destinationChoice.visible) {
            Panel.labelFont.drawString(g, "till", 3,
                destinationChoice.y + 4 - scrollOffset);
        }

        super.paint(g);
    }

    public void setRouteOptions(int routeType, Destination start) {
        final boolean hasRoute = Lightpilot.navigator.hasRoute();
        Vector options;

        options = new Vector();
        options.addElement("N\u00e4rmaste");
        // "Längs rutt" is only offered when the navigator has a route, so the route choice is
        // visible only then.
        if (hasRoute) {
            options.addElement("L\u00e4ngs rutt");
        }
        routeChoice.setChoices(options,
            routeType == 0 ?
                0 : 1, (short)800);
        // Send the selection event for the route choice
        handleCommand((short)800);
        routeChoice.visible = routeChoice.getChoiceCount() > 1;

        options = new Vector();
        // Option 0 is always the current GPS position. A given start is preselected at index 1,
        // and "Nuvarande destination" is added only with a route.
        options.addElement(Lightpilot.gps.position.getDescription());
        if (start != null) {
            options.addElement(start);
        }
        if (hasRoute) {
            options.addElement("Nuvarande destination");
        }
        destinationChoice.setChoices(options, start == null ? 0 : 1,
            (short)803);
        destinationChoice.visible = routeType == 0 &&
            options.size() > 1;
        layout();
    }

    public void handleCommand(short command) {
        // Captured before any change, so events 801 and 802 can tell whether the name field's
        // visibility changed.
        boolean nameEnabled = nameField.visible;

        switch (command) {
            case 22: {
                switchScreen(8, false);
                break;
            }
            case 19: {
                nameField.setText("");
                repaint(false);
                break;
            }
            case 0: {
                if (openMenu != null) {
                    openMenu = null;
                    repaint(false);
                }
                else if (!handleBack()) {
                    Lightpilot.goBack();
                }
                break;
            }
            case 18: {
                // Searching is ignored while any choice list is open.
                if (categoryField.isOpen() ||
                    routeChoice.isOpen() ||
                    destinationChoice.isOpen()) {
                    return;
                }
                LocalSearchRequest r = new LocalSearchRequest();
                // Index 0 of the word list means no subcategory, so the category itself is
                // searched.
                LocalSearchStore category = wordField.visible &&
                    wordField.getSelectedIndex() > 0 ?
                        (LocalSearchStore)wordField.getSelected() :
                        (LocalSearchStore)categoryField.getSelected();
                r.categoryId = category.id;
                if (nameField.visible) {
                    r.name = nameField.getText();
                }
                switch (routeChoice.getSelectedIndex()) {
                    case 0: {
                        r.searchType = 1;
                        break;
                    }
                    case 1: {
                        r.searchType = 2;
                        r.route = Lightpilot.navigator.getRoute();
                        break;
                    }
                }
                // Settings are saved before validation, so the last chosen category and word
                // persist even if the search is rejected.
                Lightpilot.saveSettings();
                if (r.isValid()) {
                // Index 0 searches around the GPS position. Any other choice searches around
                // either the start destination or the current route destination.
                if (destinationChoice.getSelectedIndex() == 0) {
                    r.position = Lightpilot.gps.position;
                } else {
                    Object destination = destinationChoice.getSelected();
                    if (destination instanceof Destination) {
                        r.destination = (Destination)destination;
                    } else {
                        r.destination = Lightpilot.navigator.getRouteInfo().destination;
                    }
                    r.position = r.destination.position;
                }
                if (freeTextField.visible) {
                    r.freeText = freeTextField.getText();
                    r.freeTextIndex = freeTextField.getSelectedIndex();
                }

                String message = "H\u00e4mtar data";
                Lightpilot.showProgress(message,
                    ServerRequest.createLocalSearch(r, this));
                } else {
                    Lightpilot.showMessage("Information", "Ange ett giltigt s\u00f6knamn.", null);
                }
                break;
            }
            case 801: {
                final boolean categoryFreetextEnabled = freeTextField.visible;
                final boolean wordEnabled = wordField.visible;

                int wordPivot = 0;

                LocalSearchStore category =
                    (LocalSearchStore)categoryField.getSelected();

                nameField.visible = category.hasName;

                if (category.subcategories != null) {
                    Vector words = category.subcategories;
                    // Starts at 1 because index 0 is the no-subcategory entry. If the saved word
                    // is not found, index 0 stays selected.
                    for (int i = 1; i < words.size(); i++) {
                        LocalSearchStore w = (LocalSearchStore)words.elementAt(i);
                        if (w.id == Settings.lastWordId) {
                            wordPivot = i;
                            break;
                        }
                    }
                    wordField.setChoices(category.subcategories, wordPivot,
                        (short)802);
                    wordField.visible = true;
                }
                else {
                    wordField.visible = false;
                }
                int id = category.id;
                // The last category is stored in a separate setting when the screen was opened
                // with route stores.
                if (routes == null) {
                    Settings.lastCategoryId = id;
                }
                else {
                    Settings.lastRouteCategoryId = id;
                }

                freeTextField.visible = false;

                // Re-layout only when a field's visibility actually changed.
                if (categoryFreetextEnabled != freeTextField.visible ||
                    nameEnabled != nameField.visible ||
                    wordEnabled != wordField.visible) {
                    layout();
                }
                if (!suppressLayout) {
                    repaint(false);
                }
                break;
            }
            case 802: {
                // Picking index 0 clears the saved word but leaves the name field's visibility as
                // the category set it.
                Settings.lastWordId = 0;
                if (wordField.getSelectedIndex() > 0) {
                    LocalSearchStore category = (LocalSearchStore)wordField.getSelected();
                    Settings.lastWordId = category.id;

                    nameField.visible = category.hasName;

                    if (nameEnabled != nameField.visible &&
                        !suppressLayout) {
                        layout();
                        repaint(false);
                    }
                }
                break;
            }
            case 800: {
                // The destination field is only shown for "Närmaste" (index 0) and only with more
                // than one destination.
                switch (routeChoice.getSelectedIndex()) {
                    case 0: {
                        destinationChoice.visible = destinationChoice.getChoiceCount() > 1;
                        break;
                    }
                    default: {
                        destinationChoice.visible = false;
                        break;
                    }
                }
                if (!suppressLayout) {
                    layout();
                    repaint(false);
                }
                break;
            }
        }
    }

    public void handleResult(int status, Object object) {
        BaseItem d = (BaseItem)object;
        int status2 = d.getCount();
        String error = d.message;
        if (error != null) {
            // "#destName" in the server message is replaced with the text of the selected
            // destination.
            error = Format.replace(error,
                "#destName", destinationChoice.getSelected().toString());
            Lightpilot.showMessage("Information", error, null);
        }
        // The count decides between a list of results and a single
        // destination.
        if (status2 > 0) {
            ((ResultListScreen)Lightpilot.getScreen(10)).
                setQuery(d);
            if (status2 == 1) {
                DestinationScreen.showDestination(d.getItem(0), error == null);
            }
            else {
                Lightpilot.showScreen(10, error == null);
            }
        }
        else if (error == null){
            // Neither results nor a message
            Lightpilot.closePopup();
        }
    }
}
