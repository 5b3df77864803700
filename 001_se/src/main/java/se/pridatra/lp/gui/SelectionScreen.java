/*
 * Fills a scrollable list from one of four sources and acts on the chosen item according to
 * cacheMode. showItems loads MapItems from a RouteLeg and keeps the leg's selected item; showRoute
 * loads a TrackedRoute's stops; showPages loads Departures; showList loads a leg's items for a
 * parent screen that receives the pick. Each loader clears the list, refills it, selects an entry
 * and reruns layoutContent. Mode 9 screens also get previous and next buttons that send a server
 * request for a neighbouring page of a TrackedRoute. onEvent takes that reply, shows it with
 * showItems and closes the waiting form.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ListItem;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.TrackedRoute;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ScrollableList;
import se.pridatra.lp.widget.TextButton;

// Show a selectable list of items, such as search results or departures.
public class SelectionScreen extends BaseScreen {
    /**
     * Source for showItems, showRoute and showList, and the route paged by commands 117 and 118.
     */
    private RouteLeg leg = null;
    /**
     * Set only by showPages; onIdle and the back command check it for marked entries.
     */
    private Departures departures = null;
    private ScrollableList listWidget = null;
    private TextButton leftButton = null;
    private TextButton rightButton = null;
    /**
     * Screen that receives the picked item in mode 10; set by showList.
     */
    private BaseScreen parentScreen2 = null;

    public SelectionScreen(final GameView display, final int viewId) {
        super(display, 4, viewId);
        // View 18 gets only a caption; other views get soft keys 157 (code 0) and 163 (code 66).
        if (viewId == 18) {
            setCaption(TextTable.texts[157]);
        } else {
            setMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
        }
        setWrapAround(true);
        if (viewId == 0x1a || viewId == 0x1b) {
            text = viewId == 0x1a ? "S\u00e9lectionnez une th\u00e9matique" : "S\u00e9lectionnez une activit\u00e9";
        }

        this.listWidget = ScrollableList.create(this);
        addWidget(this.listWidget);

        // Only view 9 has the page buttons; outside touch mode their labels carry a key hint.
        if (viewId == 9) {
            this.leftButton = new TextButton(this, (WidgetPanel.touchMode ? "" : "[1] ") + TextTable.texts[239], (short) 117);
            this.rightButton = new TextButton(this, TextTable.texts[238] + (WidgetPanel.touchMode ? "" : " [3]"), (short) 118);
            addWidget(this.leftButton);
            addWidget(this.rightButton);
        }
    }

    public void onIdle(int p1) {
        // In mode 18 marked departures switch the soft keys to codes 105 (pop history) and 182
        // (clear departures).
        if (this.cacheMode == 18 && this.departures != null) {
            if (this.departures.hasMarked()) {
                setMessage(TextTable.texts[167], (short) 105, TextTable.texts[259], (short) 182);
            } else {
                setCaption(TextTable.texts[157]);
            }
        }
    }

    public boolean layoutContent() {
        int innerW = getSingleItemWidth();
        int top2 = padding + 1;
        // List height is the view height less the top offset, one pixel and the bottom margin.
        int h = viewHeight - top2 - 1 - bottomMargin;
        int buttonTop = (viewHeight - WidgetPanel.buttonHeight - 5 - bottomMargin);
        this.listWidget.showBottomLine = false;
        if (this.leftButton != null) {
            this.leftButton.visible = false;
            this.rightButton.visible = false;
            // The buttons show only for a TrackedRoute: maxSpeed is the current position and
            // sortKey the total. Example: position 1 of 3 shows only the right button.
            if (this.leg instanceof TrackedRoute) {
                TrackedRoute route = (TrackedRoute) this.leg;
                int current = route.maxSpeed;
                int total = route.sortKey;
                this.leftButton.visible = current > 1;
                this.rightButton.visible = total > current;
                if (this.leftButton.visible || this.rightButton.visible) {
                    // Example with innerW 240: width (240-20)/2 = 110, left button at x 5, right
                    // button at 240-5-110 = 125.
                    int buttonWidth = (innerW - 5 - 5 - 5 - 5) / 2;
                    this.leftButton.setBounds(5, buttonTop, buttonWidth, WidgetPanel.buttonHeight);
                    this.rightButton.setBounds(innerW - 5 - buttonWidth, buttonTop, buttonWidth, WidgetPanel.buttonHeight);
                    // The list gives up the button height plus two 5-pixel gaps, and one more
                    // pixel for its bottom line.
                    h -= 5 + 5 + WidgetPanel.buttonHeight;
                    if (!this.listWidget.showBottomLine) {
                        this.listWidget.showBottomLine = true;
                        --h;
                    }
                }
            }
        }
        this.listWidget.setBounds(0, top2, innerW, h);
        return true;
    }

    private void updateTitle() {
        String title = null;
        if (this.leg != null) {
            // The title comes from the leg if set, else from departures, else it is null.
            title = this.leg.toString();
        } else if (this.departures != null) {
            title = this.departures.toString();
        }
        setTitle(title);
    }

    public void showItems(final RouteLeg leg, int mode) {
        setMenuId(mode);
        this.leg = leg;
        updateTitle();
        this.listWidget.clear();
        // Key navigation is only on for priority 0, the same rule the sort commands reapply.
        this.listWidget.keyNavigation = leg.priority == 0;
        this.listWidget.searchStart = 1;
        int selectedIndex = 0;
        // The selected index is that of leg.selected; if it is missing the first row is selected,
        // and if it appears twice the last match wins.
        for (int i = 0; i < leg.itemCount(); i++) {
            MapItem mapItem = leg.itemAt(i);
            this.listWidget.addItem(mapItem);
            if (leg.selected == mapItem) {
                selectedIndex = i;
            }
        }
        this.listWidget.setSelectedIndex(selectedIndex);
        layoutContent();
    }

    public void showRoute(final TrackedRoute leg) {
        this.leg = leg;
        final ListItem[] items = leg.stops;
        this.listWidget.clear();
        for (int i = 0; i < items.length; ++i) {
            this.listWidget.addItem(items[i]);
        }
        this.listWidget.setSelectedIndex(0);
        text = leg.routeName;
        setHeader(text, null);
        if (Lightpilot.getViewType() == 12 && text != null) {
            DrawUtil.equalsNullSafe(parentScreen, text);
        }
        // Soft keys 157 (code 0, back) and 181 (code 22, which handleCommand treats as select).
        setMessage(TextTable.texts[157], (short) 0, TextTable.texts[181], (short) 22);
        layoutContent();
    }

    public void showPages(final Departures pages) {
        this.departures = pages;
        updateTitle();
        this.listWidget.clear();
        for (int i = 0; i < pages.size(); ++i) {
            this.listWidget.addItem(pages.get(i));
        }
        this.listWidget.setSelectedIndex(0);
        layoutContent();
    }

    public void showList(final RouteLeg list, final BaseScreen parentScreen) {
        this.leg = list;
        this.parentScreen2 = parentScreen;
        this.listWidget.clear();
        // Unlike showItems, the search starts at 0 and key navigation is always on.
        this.listWidget.searchStart = 0;
        this.listWidget.keyNavigation = true;
        for (int i = 0; i < this.leg.itemCount(); ++i) {
            this.listWidget.addItem(this.leg.itemAt(i));
        }
        this.listWidget.setSelectedIndex(0);
        this.text = TextTable.texts[514];
        layoutContent();
    }

    public Vector collectMenuItems() {
        Vector items = new Vector();
        // Mode 9 menu: a map entry only when the leg has bounds, item commands only while isBusy()
        // is true, and sort commands unless a TrackedRoute is marked not sortable.
        if (this.cacheMode == 9) {
            final MapItem selected = (MapItem) this.listWidget.getSelected();
            boolean busy = this.isBusy();
            if (this.leg != null && this.leg.getBounds() != null) {
                items.addElement(new MenuCommand(TextTable.texts[148], (short) 3));
            }
            if (busy) {
                selected.addPrimaryCommands(items);
                selected.addSecondaryCommands(items);
            }
            boolean showSort = true;
            if (this.leg instanceof TrackedRoute) {
                showSort = ((TrackedRoute) this.leg).sortable;
            }
            if (showSort) {
                DrawUtil.addSortCommands(items, this.leg.priority, this.leg.localPriority);
            }
        } else if (this.cacheMode != 12 && this.cacheMode != 10 && this.cacheMode != 0x1a && this.cacheMode != 0x1b
                && this.cacheMode == 18) {
        }
        return items;
    }

    /**
     * Null when the selection is not a MapItem, such as the stops from showRoute or a
     * TrafficMessage.
     */
    private MapItem getSelectedItem() {
        Object selected = this.listWidget.getSelected();
        return (selected instanceof MapItem) ? (MapItem) selected : null;
    }

    public void handleCommand(final short s, final Object o) {
        // Looked up once before the switch; cases that need another item type read the list again.
        final MapItem item = this.getSelectedItem();
        switch (s) {
            case 148: {
                if (item != null) {
                    item.runAction(s, null);
                    return;
                }
                return;
            }
            case 105: {
                Lightpilot.popHistory();
                return;
            }
            case 182: {
                this.departures.clear();
                return;
            }
            case 0: {
                // With marked departures a confirmation dialog is shown that reports 182 or 105
                // back to this screen; otherwise the screen just pops.
                if (this.departures != null && this.departures.hasMarked()) {
                    Lightpilot.setScreen(new MessageDialog(TextTable.texts[260], TextTable.texts[451], TextTable.texts[159], TextTable.texts[160], this, (short) 182, (short) 105, (short) 105, null));
                    return;
                }
                Lightpilot.popHistory();
                return;
            }
            case 1:
            case 22: {
                // Selecting only acts while the list has focus; otherwise key 8 goes to the base
                // key handling.
                if (this.getSelectedWidget() == this.listWidget) {
                    if (this.cacheMode == 9) {
                        if (item != null) {
                            item.handleAction(this.cacheMode, this.getMenuId(), false, null);
                        }
                    } else if (this.cacheMode == 12) {
                        final TrackedRoute route = (TrackedRoute) this.leg;
                        final ListItem stop = (ListItem) this.listWidget.getSelected();
                        ServerRequest request = ServerRequest.createYwpRequest(new TrackedRoute(route, stop.detail), 0, Lightpilot.getScreen(11));
                        Lightpilot.showFormDefault(TextTable.texts[270], request);
                    } else if (this.cacheMode == 10) {
                        if (this.parentScreen2 instanceof RouteEntryScreen) {
                            ((RouteEntryScreen) this.parentScreen2).fillFromRoute(item);
                        } else if (this.parentScreen2 instanceof DirectorySearchScreen) {
                            ((DirectorySearchScreen) this.parentScreen2).setNumberFromRoute(item);
                        } else if (this.parentScreen2 instanceof ShareScreen) {
                            ((ShareScreen) this.parentScreen2).setPendingTarget(item);
                        }
                        Lightpilot.popHistory();
                    } else if (this.cacheMode != 0x1a && this.cacheMode != 0x1b) {
                        final TrafficMessage message = (TrafficMessage) this.listWidget.getSelected();
                        ItemDetailScreen.showEntry(message, false);
                    }
                    return;
                }
                this.handleKey(8, false);
                return;
            }
            case 3: {
                // Mode 9 shows the leg on the map when it has bounds; other modes show the
                // departures' route.
                if (this.cacheMode == 9) {
                    if (this.leg.getBounds() != null) {
                        ((NavigationScreen) Lightpilot.getScreen(3)).showOnMap(this.leg);
                        return;
                    }
                } else {
                    ((NavigationScreen) Lightpilot.getScreen(3)).showRouteOnMap(this.departures.getRoute(), null);
                }
                return;
            }
            case 117:
            case 118: {
                // Paging requests position maxSpeed+1 for 118 or maxSpeed-1 for 117, with this
                // screen as receiver, so the reply arrives in onEvent. Example: position 2 and
                // code 118 request 3.
                final TrackedRoute route = (TrackedRoute) this.leg;
                final ServerRequest request = ServerRequest.createYwpRequest(route, route.maxSpeed + ((s == 118) ? 1 : -1), this);
                Lightpilot.showFormDefault(TextTable.texts[270], request);
                return;
            }
            case 193:
            case 180:
            case 179:
            case 13:
            case 8: {
                if (item != null) {
                    item.runAction(s, null);
                    return;
                }
                return;
            }
            case 0xbb:
            case 0x23:
            case 0x22: {
                // Unless the leg keeps its own priority, the chosen order is also saved as the
                // global sort order. The list is then rebuilt with showItems.
                final int mapKey = this.mapKey(s);
                if (!this.leg.localPriority) {
                    Settings.sortOrder = mapKey;
                    Lightpilot.saveSettings();
                }
                this.leg.setPriority(mapKey);
                this.listWidget.keyNavigation = (this.leg.priority == 0);
                this.showItems(this.leg, this.getMenuId());
                this.updateTitle();
                this.repaint2(false);
                return;
            }
            case 39: {
                return;
            }
            default: {
                super.handleCommand(s, o);
                return;
            }
        }
    }

    /**
     * Maps the three sort command codes to priority values; any other code gives 3.
     */
    private int mapKey(final int n) {
        switch (n) {
            case 0x22: {
                return 1;
            }
            case 0x23: {
                return 0;
            }
            case 0xbb: {
                return 4;
            }
            default: {
                return 3;
            }
        }
    }

    public boolean handleKey(final int n, final boolean b) {
        int key = n;
        // T9 digit mapping applies only with no extra widget open; the link key check below uses
        // the raw code n, not the mapped key.
        if (this.extraWidget == null) {
            key = DrawUtil.toT9Digit(n);
            // raw codes 5 and 2 act like the page keys 3 and 1
            if (n == 5) {
                key = 51;
            } else if (n == 2) {
                key = 49;
            }
        }
        // Page keys only act when b is false and the matching button is visible.
        if (!b && key == 51 && this.rightButton != null && this.rightButton.visible) {
            this.handleCommand((short) 118, null);
            return false;
        }
        if (!b && key == 49 && this.leftButton != null && this.leftButton.visible) {
            this.handleCommand((short) 117, null);
            return false;
        }
        // Opens the selected item's links through action 142; the key is consumed even when there
        // are no links.
        if (!b && n == 268435207) {
            final MapItem selected = this.getSelectedItem();
            if (selected != null && selected.links != null) {
                selected.runAction((short) 142, null);
            }
            return false;
        }
        return super.handleKey(n, b);
    }

    public void onEvent(final ServerRequest serverRequest, final int n, final Object o) {
        // The payload is taken to be the TrackedRoute returned by the paging request; the form
        // opened by showFormDefault is then closed.
        this.showItems((TrackedRoute) o, this.getMenuId());
        Lightpilot.closeCurrentForm();
    }
}
