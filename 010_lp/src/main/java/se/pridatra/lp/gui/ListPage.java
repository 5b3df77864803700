/*
 * Shows a selectable list on a bottom-bar screen, filled from an ItemList of destinations, from a
 * SearchRequest's choices, or from a TrafficList. The page id given to the constructor becomes the
 * mode, and the mode decides what picking a row does: open the entry's details (9), request
 * results for the chosen SearchChoice (12), hand the entry back to the parent search screen (10),
 * or show its location. In mode 9, paged search results get Previous and Next buttons, also
 * reachable with keys 1 and 3. These fetch the neighbouring page through RequestTask, and the
 * answer comes back in onEvent, which refills the list through setItems.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.ActionItem;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.SearchChoice;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.TrafficList;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;

public class ListPage extends BottomBarScreen {
    /**
     * The list shown after setItems or setSearch. updateHeader checks it before trafficList, so
     * once it is set it keeps the header even after setTrafficList.
     */
    private ItemList source;
    /**
     * Set only by setTrafficList. It feeds the header while source is null, and command 3 outside
     * mode 9 uses its points as a route.
     */
    private TrafficList trafficList;
    private ListBox listWidget;
    /**
     * Both buttons exist only for page id 9, so a null check on either one also tests for that
     * mode.
     */
    private Button previousButton;
    private Button nextButton;
    /**
     * In mode 10 the selected entry is handed to this page if it is an AddressSearchScreen or a
     * SearchScreen.
     */
    private BottomBarScreen parentPage;

    public ListPage(ScreenHost screenHost, int pageId) {
        super(screenHost, 4, pageId);
        this.source = null;
        this.trafficList = null;
        this.listWidget = null;
        this.previousButton = null;
        this.nextButton = null;
        this.parentPage = null;
        // Only the starting value: paint replaces it on every frame with the focused item's own
        // step.
        this.scrollStep = pageId == 18 ? 2 : 1;
        setWrapAround(true);
        // Pages 26 and 27 get a fixed title here; other pages get theirs later, from setSearch or
        // updateHeader.
        if (pageId == 26 || pageId == 27) {
            String str;
            if (pageId == 26) {
                str = "Sélectionnez une thématique";
            } else {
                str = "Sélectionnez une activité";
            }
            this.title = str;
        }
        // The list is added first, so it comes before the paging buttons in the page's item order.
        this.listWidget = ListBox.create(this);
        super.addItem(this.listWidget);
        if (pageId == 9) {
            // Outside demo mode the labels read "[1] Vorige" and "Volgende [3]", naming the keys
            // that dispatchKey turns into commands 117 and 118.
            this.previousButton = new Button(this, new StringBuffer().append(ListScreen.demoMode ? "" : "[1] ").append("Vorige").toString(), (short) 117);
            this.nextButton = new Button(this, new StringBuffer().append("Volgende").append(ListScreen.demoMode ? "" : " [3]").toString(), (short) 118);
            super.addItem(this.previousButton);
            super.addItem(this.nextButton);
        }
    }

    public void onShow() {
    }

    /**
     * The list fills the space between the margins, with one pixel kept above and below. For
     * example, viewHeight 320, topMargin 30, bottomMargin 40 and headerHeight 20 give y 31 and h
     * 248. If a button is shown, the buttons sit at 255, h drops by 30 and then by 1 for the
     * border, leaving 217.
     */
    public boolean layoutContent() {
        int w = getContentWidth();
        int y = topMargin + 1;
        int h = ((viewHeight - y) - 1) - bottomMargin;
        int pbarY = (viewHeight - bottomMargin) - ListScreen.headerHeight;
        int pbarY2 = pbarY - 5;
        this.listWidget.bottomBorder = false;
        if (this.previousButton != null) {
            int p;
            int n;
            // Both buttons are hidden first, so a source that is not a SearchRequest, or one that
            // has a single page, shows neither.
            this.previousButton.visible = false;
            this.nextButton.visible = false;
            if (this.source instanceof SearchRequest) {
                SearchRequest sr = (SearchRequest) this.source;
                p = sr.currentPage;
                n = sr.pageCount;
                this.previousButton.visible = p > 1;
                this.nextButton.visible = n > p;
                if (this.previousButton.visible || this.nextButton.visible) {
                    // Each button gets half the width minus 10. With w 240, bw is 110: Previous
                    // covers 5 to 115 and Next covers 125 to 235, leaving a 10 px gap.
                    int bw = (w - 20) / 2;
                    this.previousButton.setBounds(5, pbarY2, bw, ListScreen.headerHeight);
                    this.nextButton.setBounds((w - 5) - bw, pbarY2, bw, ListScreen.headerHeight);
                    h -= ListScreen.headerHeight + 10;
                    // The border line between the list and the buttons takes one more pixel from
                    // the list height.
                    if (!this.listWidget.bottomBorder) {
                        this.listWidget.bottomBorder = true;
                        h--;
                    }
                }
            }
        }
        this.listWidget.setBounds(0, y, w, h);
        return true;
    }

    /**
     * Categories without a case keep Colors.defaultIcon. When neither source is set, the title and
     * subtitle stay null.
     */
    private void updateHeader() {
        String icon = Colors.defaultIcon;
        String title = null;
        String subtitle = null;
        if (this.source != null) {
            switch (this.source.category) {
            case 0:
                icon = "findPerson_28x28";
                break;
            case 1:
                icon = "findCompany_28x28";
                break;
            case 3:
                icon = "findAddress_28x28";
                break;
            case 7:
                icon = "findNearby_28x28";
                break;
            }
            title = this.source.toString();
            subtitle = this.source.getSubtitle();
        } else if (this.trafficList != null) {
            icon = "listTraffic_28x28";
            title = this.trafficList.toString();
            subtitle = this.trafficList.getSubtitle();
        }
        setTitleWithIcon(title, subtitle, icon);
    }

    /**
     * Rebuilds the rows and selects the row holding the source's selectedItem, compared by
     * identity. If no row matches it selects row 0, and if several match, the last one wins. A new
     * layout runs because the new source may change whether paging buttons are needed.
     */
    public void setItems(ItemList source) {
        this.source = source;
        updateHeader();
        this.listWidget.clear();
        this.listWidget.alphabetical = source.sortOrder == 0;
        this.listWidget.rowStyle = 1;
        int bestIdx = 0;
        for (int i = 0; i < source.size(); i++) {
            Destination item = source.itemAt(i);
            this.listWidget.add(item);
            if (source.selectedItem == item) {
                bestIdx = i;
            }
        }
        this.listWidget.select(bestIdx);
        layoutContent();
    }

    /**
     * The choices array must not be null. This method does not call updateHeader or layoutContent.
     * The heading is pushed to the display at once only when screen 12 is the current screen.
     */
    public void setSearch(SearchRequest search) {
        this.source = search;
        SearchChoice[] choices = search.choices;
        this.listWidget.clear();
        for (int i = 0; i < choices.length; i++) {
            this.listWidget.add(choices[i]);
        }
        this.listWidget.select(0);
        this.title = search.heading;
        if (Lightpilot.currentScreenId() == 12 && this.title != null) {
            Formatter.showTitle(this.owner, this.title);
        }
    }

    /**
     * Leaves source untouched, so a source set earlier still decides the header.
     */
    public void setTrafficList(TrafficList list) {
        this.trafficList = list;
        updateHeader();
        this.listWidget.clear();
        for (int i = 0; i < list.size(); i++) {
            this.listWidget.add(list.itemAt(i));
        }
        this.listWidget.select(0);
        layoutContent();
    }

    /**
     * Each frame takes its scroll step from the focused item, so a paging button and the list can
     * scroll by different amounts.
     */
    public void paint(Graphics g) {
        this.scrollStep = getSelectedItem().getScrollStep();
        super.paint(g);
    }

    /**
     * Only mode 9 contributes entries. The sort entries read source.sortOrder, so a source must be
     * set before the menu is built in that mode. An ItemList that is not a SearchRequest always
     * counts as sortable.
     */
    public Vector getExtraCommands() {
        Vector cmds = new Vector();
        if (this.mode == 9) {
            if (!(this.source == null || this.source.getBounds() == null)) {
                cmds.addElement(new MenuCommand("Alles op de kaart weergeven", (short) 3));
            }
            boolean sortEnabled = true;
            if (this.source instanceof SearchRequest) {
                sortEnabled = ((SearchRequest) this.source).sortable;
            }
            if (sortEnabled) {
                // Only the order not already in use is offered: 1 is by distance and 0 is by name.
                if (this.source.sortOrder != 1) {
                    cmds.addElement(new MenuCommand("Sorteren op afstand", (short) 34));
                }
                if (this.source.sortOrder != 0) {
                    cmds.addElement(new MenuCommand("Sorteren op naam", (short) 35));
                }
            }
        } else if (this.mode != 12 && this.mode != 10 && this.mode != 26 && this.mode != 27 && this.mode == 18) {
        }
        return cmds;
    }

    /**
     * Returns null for rows that are not a Destination, such as the SearchChoice rows that
     * setSearch adds.
     */
    private Destination selectedDestination() {
        Object item = this.listWidget.getSelected();
        if (item instanceof Destination) {
            return (Destination) item;
        }
        return null;
    }

    public void handleCommand(short cmd) {
        // Null when the selected row is not a Destination. Mode 10 uses it without a check, so its
        // rows must be Destinations.
        Destination item = selectedDestination();
        switch (cmd) {
        case 0:
            Lightpilot.goBack();
            return;
        case 1:
        case 22:
            // Commands 1 and 22 act on a row only while the list has focus; otherwise they go to
            // dispatchKey as key 8.
            if (getSelectedItem() == this.listWidget) {
                if (this.mode == 9) {
                    if (item != null) item.showDetails(this.mode, false);
                    return;
                }
                if (this.mode == 12) {
                    // Mode 12 rows come from setSearch, so the source is a SearchRequest and the
                    // row is a SearchChoice. A new request built from both asks for page 0, and
                    // screen 11 receives the results.
                    SearchRequest currentSource = (SearchRequest) this.source;
                    SearchChoice province = (SearchChoice) this.listWidget.getSelected();
                    Lightpilot.showProgress("Gegevens ophalen", RequestTask.requestPage(new SearchRequest(currentSource, province.code), 0, Lightpilot.getScreen(11)));
                    return;
                }
                if (this.mode == 10) {
                    if (this.parentPage instanceof AddressSearchScreen) {
                        ((AddressSearchScreen) this.parentPage).fillFromEntry(item);
                    } else if (this.parentPage instanceof SearchScreen) {
                        ((SearchScreen) this.parentPage).setSelection(item);
                    }
                    Lightpilot.goBack();
                    return;
                }
                // In modes 26 and 27, picking a row does nothing; in any other remaining mode the
                // row must be an ActionItem.
                if (this.mode != 26 && this.mode != 27) {
                    ItemDetailScreen.showLocation((ActionItem) this.listWidget.getSelected(), false);
                }
                return;
            }
            dispatchKey(8, false);
            return;
        case 3:
            // In mode 9 the map shows all results, but only when the source has bounds. Other
            // modes draw the traffic list's points as a route.
            if (this.mode == 9) {
                if (this.source.getBounds() != null) {
                    ((NavigationScreen) Lightpilot.getScreen(3)).showResults(this.source);
                }
            } else {
                ((NavigationScreen) Lightpilot.getScreen(3)).showRoute(this.trafficList.getPoints(), null);
            }
            return;
        case 13:
            if (item != null) {
                item.onCommand(cmd);
                return;
            }
            return;
        case 34:
        case 35:
            // Command 34 stores sort mode 1 (distance) and command 35 stores 0 (name), matching
            // the menu labels. The setting is saved before the source is re-sorted and the rows
            // are rebuilt.
            Settings.sortMode = cmd == 34 ? 1 : 0;
            Lightpilot.saveSettings();
            this.source.sort(Settings.sortMode);
            this.listWidget.alphabetical = this.source.sortOrder == 0;
            setItems(this.source);
            updateHeader();
            setBacklight(false);
            return;
        case 39:
            return;
        case 117:
        case 118:
            SearchRequest sr = (SearchRequest) this.source;
            // Next asks for currentPage + 1 and Previous for currentPage - 1, so from page 3 they
            // ask for 4 and 2. This page is the listener, so the answer arrives in onEvent.
            Lightpilot.showProgress("Gegevens ophalen", RequestTask.requestPage(sr, sr.currentPage + (cmd == 118 ? 1 : -1), this));
            return;
        default:
            super.handleCommand(cmd);
            return;
        }
    }

    /**
     * With no overlay, the key is converted by Formatter.toKeyCode, and keys 5 and 2 are forced to
     * 51 and 49 (the codes for '3' and '1'), so they page as well. With an overlay the raw key is
     * compared. A paging key returns false once it has been handled.
     */
    public boolean dispatchKey(int key, boolean repeat) {
        int k2;
        if (this.overlay == null) {
            k2 = Formatter.toKeyCode(key);
            if (key == 5) {
                k2 = 51;
            } else if (key == 2) {
                k2 = 49;
            }
        } else {
            k2 = key;
        }
        // Paging happens only on a first press, not on a repeat, and only while the matching
        // button exists and is visible.
        if (!(repeat || k2 != 51 || this.nextButton == null)) {
            if (this.nextButton.visible) {
                handleCommand((short) 118);
                return false;
            }
        }
        if (!repeat && k2 == 49 && this.previousButton != null) {
            if (this.previousButton.visible) {
                handleCommand((short) 117);
                return false;
            }
        }
        // Every key except a first press of this one code goes to the base class. That code runs
        // command 142 on the selected destination, but only when it has phone numbers.
        if (repeat || key != 268435207) {
            return super.dispatchKey(key, repeat);
        }
        Destination item = selectedDestination();
        if (!(item == null || item.phoneNumbers == null)) {
            item.onCommand((short) 142);
        }
        return false;
    }

    /**
     * arg is the SearchRequest for the fetched page. setItems also runs a new layout, so the
     * button visibility follows the new currentPage.
     */
    public void onEvent(RequestTask task, int idx, Object arg) {
        setItems((SearchRequest) arg);
        Lightpilot.refresh();
    }
}
