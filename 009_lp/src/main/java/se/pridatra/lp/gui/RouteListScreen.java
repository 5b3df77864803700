/*
 * Holds an editable copy of the active route's stops in items, shows one RouteListItem row per
 * stop in a MenuList, and shows an action button only while the copy differs from the route. The
 * static entry points restore, addStop and close all work on the single screen instance that
 * Lightpilot returns for id 39. loadItems fills the copy lazily, and close drops it. Each edit
 * (insert, move, remove) clears cachedState and rebuilds the rows. The next paintItems then starts
 * one ServerRequest, whose onResult applies per-stop values only when the returned hash still
 * equals itemsHash.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.MenuList;

/**
 * Ordered list of the active route's stops. New stops are inserted where they
 * add the least distance; while the list differs from the active route, route
 * info for the edited list is requested from the server.
 */
public class RouteListScreen extends BaseScreen {

    /**
     * Null means not loaded yet; loadItems then copies the route's element references, so the
     * edited list can be compared with the route by identity.
     */
    private Vector items = null; // PlaceItem stops
    private MenuList list = null;
    /**
     * Set by rebuildList, sent with each route-info request and checked again in onResult, so an
     * answer computed for an older list is dropped.
     */
    private int itemsHash = 0;
    private Button actionButton = null;
    /**
     * Route type copied in loadItems and passed on to the route-info request and to
     * ProgressScreen2.
     */
    private int routeStart = 0;
    /**
     * The stop most recently inserted by insertItem; removeSelected removes this object, not the
     * highlighted row.
     */
    private PlaceItem selectedItem = null;
    /**
     * Non-null while a route-info request is outstanding, so paintItems never starts a second one.
     */
    private ServerRequest pendingRequest = null;
    /**
     * Null means no answer is held for the current list. showMessage stores a one-element marker
     * here so paintItems stops asking again until an edit clears it.
     */
    private Object[] cachedState = null; // [Integer hash, per-stop info...]

    /**
     * Reloads the copy only if close discarded it, rebuilds the rows and selects the first one
     * before showing the screen.
     */
    public static void restore(boolean returning) {
        RouteListScreen inst = (RouteListScreen) Lightpilot.getScreen(39);
        inst.loadItems();
        inst.rebuildList();
        inst.removeItem(inst.list);
        inst.list.setSelectedIndex(0);
        Lightpilot.showScreen(39, returning);
    }

    public static void addStop(boolean returning, PlaceItem target) {
        // Rejects a target closer than 0x1e (30) by distanceMeters to the current GPS position.
        if (target.coordinate.distanceMeters(Lightpilot.gpsReceiver.position) < 0x1e) {
            Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[345], null);
            return;
        }

        RouteListScreen route = (RouteListScreen) Lightpilot.getScreen(39);
        route.loadItems();
        Vector items = route.items;
        int itemCount = items.size();
        // Rejects the new stop once the list already holds 10 or more stops.
        if (itemCount > 9) {
            Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[476], null);
            return;
        }
        PlaceItem existing;
        // Only stops from the route offset onward are checked for a duplicate within 30; earlier
        // stops may lie near the target.
        for (int i = Lightpilot.navigation.getRoute().getOffset(); i < itemCount; i++) {
            existing = (PlaceItem) items.elementAt(i);
            if (target.coordinate.distanceMeters(existing.coordinate) < 0x1e) {
                Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[417], null);
                return;
            }
        }
        route.insertItem(target);
        route.rebuildList();
        // If the screen is already open it is simply shown again. Otherwise a confirmation dialog
        // is pushed with this screen as its handler, and its header depends on whether navigation
        // is active.
        if (Lightpilot.isScreenOpen(39)) {
            route.removeItem(route.actionButton);
            Lightpilot.showScreen(39, returning);
        } else {
            route.removeItem(route.list);
            route.list.setSelectedIndex(0);
            String header = Lightpilot.navigation.isActive() ? StringTable.strings[137] : StringTable.strings[136];
            String body = MapUtil.formatLocalized(416, target.getName());
            DialogScreen dlg = new DialogScreen(header, body, StringTable.strings[143], StringTable.strings[149], route, (short) 2, (short) 7, (short) 7, null);
            Lightpilot.pushScreen(dlg);
        }
    }

    /**
     * Goes back only when this screen is on top. Nulling items and cachedState makes the next
     * loadItems copy the route again and forces a new server request.
     */
    public static void close() {
        RouteListScreen inst = (RouteListScreen) Lightpilot.getScreen(39);
        if (Lightpilot.getCurrentScreenId() == 39) {
            Lightpilot.back();
        }
        inst.items = null;
        inst.cachedState = null;
    }

    /**
     * Does nothing if a copy already exists, so edits survive restore and addStop. With no route
     * the copy stays empty and routeStart keeps its old value.
     */
    private void loadItems() {
        if (items == null) {
            items = new Vector();
            Route r = Lightpilot.navigation.getRoute();
            if (r != null) {
                routeStart = r.getType();
                int elementCount = r.getElements().size();
                for (int i = 0; i < elementCount; i++) {
                    PlaceItem p = (PlaceItem) r.getElements().elementAt(i);
                    items.addElement(p);
                }
            }
        }
    }

    /**
     * Stops before the route offset are never scored. A result of -1 means nothing was scored (for
     * example an offset at or past the end), and the stop is then appended.
     */
    private void insertItem(PlaceItem place) {
        Route _r = Lightpilot.navigation.getRoute();
        int offset = 0;
        if (_r != null) {
            offset = _r.getOffset();
        }
        int slot = findInsertIndex(Lightpilot.gpsReceiver.position, this.items, place, offset);
        if (slot == -1) {
            slot = items.size();
        }
        items.insertElementAt(place, slot);
        list.setSelectedIndex(slot);
        selectedItem = place;
        cachedState = null;
    }

    /**
     * Compares length and then each element by reference. A list rebuilt from equal but different
     * objects counts as changed. If no copy exists, a fresh one is loaded and reported as
     * unchanged.
     */
    private boolean isRouteUnchanged() {
        boolean same = false;
        if (items == null) {
            loadItems();
            same = true;
        } else {
            Vector v = Lightpilot.navigation.getRoute().getElements();
            int count = v.size();
            if (count == items.size()) {
                same = true;
                for (int i = 0; i < count; i++) {
                    same = same && (v.elementAt(i) == items.elementAt(i));
                }
            }
        }
        return same;
    }

    private void removeSelected() {
        if (selectedItem != null) {
            items.removeElement(selectedItem);
            rebuildList();
        }
    }

    public RouteListScreen(GameScreen parent_) {
        super(parent_, 3, 39);
        setTitle(StringTable.strings[65]);
        this.list = MenuList.create(this);
        addItem(this.list);
        this.actionButton = new Button(this, StringTable.strings[138], (short) 2);
        addItem(this.actionButton);
    }

    /**
     * Order-sensitive hash. For coordinate hashes a then b it gives 2(2a + b) = 4a + 2b, which
     * differs from 4b + 2a when the stops are swapped. Overflow wraps silently.
     */
    private int computeHash(Vector stops) {
        int hash = 0;
        for (int i = 0; i < stops.size(); i++) {
            hash = 2 * (((PlaceItem) stops.elementAt(i)).coordinate.hashCode() + hash);
        }
        return hash;
    }

    /**
     * hideTimes tells rows to show server values instead of live navigation figures whenever the
     * list differs from the route. isPlain marks stops that are already in the active route;
     * RouteListItem overlays the others.
     */
    public void rebuildList() {
        if (items == null) {
            return;
        }
        itemsHash = computeHash(items);
        int elementCount = items.size();
        Vector newItems = new Vector();
        boolean hideTimes = !isRouteUnchanged();
        Route route = Lightpilot.navigation.getRoute();
        for (int i = 0; i < elementCount; i++) {
            PlaceItem p = (PlaceItem) items.elementAt(i);
            boolean isLast = i == elementCount - 1;
            boolean isPlain = route.contains(p);
            RouteListItem item = new RouteListItem(this, p, i, isLast, isPlain, hideTimes);
            newItems.addElement(item);
        }
        list.setItems(newItems);
    }

    public void handleEvent(short code, Object data) {
        Vector commands = null;
        // Read once before dispatch. Cases 147, 148, 38 and 12 act on the row that is selected
        // when the event arrives.
        int pos = list.getSelectedIndex();
        switch (code) {
            case 1: // go to options menu
                commands = new Vector();
                if (items.size() == 1) {
                    // no options before add stop - shortcut
                    handleEvent((short) 13, data);
                } else {
                    commands.addElement(new MenuCommand(StringTable.strings[222], (short) 13));
                    // extra actions only for stops at or after the route offset
                    if (((RouteListItem) list.getSelectedItem()).getState() == 0) {

                        RouteListItem previousItem = (pos == 0) ? null : (RouteListItem) list.getItem(pos - 1);

                        // the previous item must be movable too
                        if (previousItem != null && previousItem.getState() == 0) {
                            commands.addElement(new MenuCommand(StringTable.strings[232], (short) 147));
                        }

                        // not the last item
                        if (pos != list.getItemCount() - 1) {
                            commands.addElement(new MenuCommand(StringTable.strings[231], (short) 148));
                        }

                        if (items.size() > 1) {
                            commands.addElement(new MenuCommand(StringTable.strings[151], (short) 12));
                        }
                    }
                    if (commands.size() > 0) {
                        ChoiceScreen cs = new ChoiceScreen(this, StringTable.strings[144], commands, 0, false);
                        Lightpilot.pushScreen(cs);
                    }
                }
                break;
            case 147: // Move up
                // Removing and reinserting moves the stop one place up; for pos 3 it moves to 2
                // and the selection follows. The menu offers this only when the previous row is
                // also movable, so pos is never 0 here.
                Object item = items.elementAt(pos);
                items.removeElementAt(pos);
                items.insertElementAt(item, pos - 1);
                cachedState = null;
                rebuildList();
                list.setSelectedIndex(pos - 1);
                refreshDisplay(false);
                break;
            case 148: // move down
                // Mirror of move up; the menu offers it only when pos is not the last row, so pos
                // + 1 stays in range.
                item = items.elementAt(pos);
                items.removeElementAt(pos);
                items.insertElementAt(item, pos + 1);
                cachedState = null;
                rebuildList();
                list.setSelectedIndex(pos + 1);
                refreshDisplay(false);
                break;
            case 149: // show this screen again
                Lightpilot.showScreen(39, true);
                break;
            case 0: // close
                if (!isRouteUnchanged()) {
                    // The dialog is created with code 62, the case below that opens screen 4 and
                    // discards the edited copy through close.
                    DialogScreen dialog = new DialogScreen(StringTable.strings[149], StringTable.strings[419], StringTable.strings[143], StringTable.strings[149], this, (short) 62, (short) -1, (short) -1, null);
                    Lightpilot.pushScreen(dialog);
                } else {
                    Lightpilot.back();
                }
                break;
            case 2: // show route
                if (!isRouteUnchanged()) {
                    // Only stops from the route offset onward are sent for route calculation,
                    // together with routeStart.
                    Vector routeItems = new Vector();
                    int gap = 0;
                    Route _route = Lightpilot.navigation.getRoute();
                    if (_route != null) {
                        gap = _route.getOffset();
                    }
                    for (int i = gap; i < items.size(); i++) {
                        routeItems.addElement(items.elementAt(i));
                    }
                    ProgressScreen2.show(routeItems, routeStart);
                } else {
                    Lightpilot.openScreen(4);
                }
                break;
            case 7: // remove
                removeSelected();
                break;
            case 12: // confirm removing the selected stop
                PlaceItem tI = (PlaceItem) items.elementAt(pos);
                // The dialog is created with code 38, the case below that removes the row selected
                // at that time.
                DialogScreen dialog2 = new DialogScreen(StringTable.strings[151], MapUtil.formatLocalized(418, tI.getName()), StringTable.strings[141], StringTable.strings[142], this, (short) 38, (short) -1, (short) -1, null);
                Lightpilot.pushScreen(dialog2);
                break;
            case 13: // show route item
                RouteListItem item2 = (RouteListItem) list.getSelectedItem();
                // Passes whether the stop is the last one and whether the row has a recorded time.
                ItemPagerScreen.showItemFull(item2.item, true, 2, 0, pos == items.size() - 1, item2.planned || item2.actual, item2.index);

                break;
            case 18: // go to find menu
                Vector cmds = GuidancePanel.buildFindMenu();
                ChoiceScreen cs = new ChoiceScreen(this, StringTable.strings[147], cmds, 0, false);
                Lightpilot.pushScreen(cs);
                break;
            case 38: // removeRouteItem
                items.removeElementAt(pos);
                cachedState = null;
                rebuildList();
                // Keeps the selection in range: removing row 3 of 4 selects min(3, 2) = 2.
                list.setSelectedIndex(Math.min(pos, list.getItemCount() - 1));
                refreshDisplay(false);
                break;
            case 62: // confirmed from the close dialog
                Lightpilot.openScreen(4);
                close();
                break;
            default:
                super.handleEvent(code, data);
                break;
        }
    }

    public boolean handleKey(int keyCode, boolean longPress) {
        // A short press of this key opens the removal confirmation and returns false; long presses
        // and other keys go to the base class.
        if (keyCode == 268435206 && !longPress) {
            handleEvent((short) 12, null);
            return false;
        }
        return super.handleKey(keyCode, longPress);
    }

    public void paintItems(Graphics g) {

        mode = (getFocusItem() == list) && (list.getItemCount() > 1) ? list.getMode() : 2;

        boolean hasData = !isRouteUnchanged();

        // The request is started lazily from painting: only when the list is edited, no answer is
        // held and none is pending.
        if (cachedState == null && pendingRequest == null && hasData) {
            pendingRequest = ServerRequest.createRouteInfoRequest(Lightpilot.gpsReceiver.position, items, routeStart, itemsHash, this);
        }

        // Layout is redone through shouldRebuild only when the button's visibility actually
        // changes.
        if (actionButton.visible != hasData) {
            actionButton.visible = hasData;
            shouldRebuild();
        }
        if (hasData) {
            setSoftKeys(StringTable.strings[149], (short) 0, StringTable.strings[145], (short) 0x42);
        } else {
            setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[145], (short) 0x42);
        }
        super.paintItems(g);
    }

    /**
     * Applies the route info returned by the server, if it still matches the
     * current list.
     *
     * @param req
     * @param status
     * @param res
     */
    public void onResult(ServerRequest req, int status, Object res) {
        pendingRequest = null;
        // The result is expected as an Integer hash followed by one [arrival Integer, departure
        // Integer, Address] entry per row, in row order.
        cachedState = (Object[]) res;
        if (((Integer) this.cachedState[0]).intValue() != itemsHash) {
            cachedState = null;
        } else {
            int count = list.getItemCount();
            for (int i = 0; i < count; i++) {
                RouteListItem item = (RouteListItem) list.getItem(i);
                Object[] tag = (Object[]) cachedState[i + 1];
                item.arrivalMinutes = ((Integer) tag[0]).intValue();
                item.departureMinutes = ((Integer) tag[1]).intValue();
                item.attachInfo((Address) tag[2]);
                // Clearing showTime makes the row show these server values instead of the dots.
                item.setShowTime(false);
            }
        }
        refreshDisplay(false);
    }

    public void showMessage(ServerRequest req, int status, int code, Object errorInfo) {
        // Stores a non-null marker so that paintItems does not retry after a failure; the first
        // element is not an Integer.
        cachedState = new Object[1];
        cachedState[0] = "";
        pendingRequest = null;
        refreshDisplay(false);
    }

    public Vector collectCommands() {
        Vector cmds = new Vector();
        cmds.addElement(MenuCommand.buildFindMenu(menuOwner));
        return cmds;
    }

    /**
     * Lays out the list and the button and always returns false. leftInset + 1 serves as the
     * list's top. Example: height 300, rightInset 10, selectedLine 20 and leftInset 0 give buttonY
     * 266 and a list height of 266 - 1 - 1 - 4 = 260.
     */
    public boolean shouldRebuild() {
        int contentWidth = getContentWidth();
        int listX = leftInset + 1;
        int listHeight = height - rightInset - listX;

        if (actionButton.visible) {
            int buttonY = height - rightInset - (WidgetScreen.selectedLine + 4);
            // The button is centred horizontally and at most a third of the content width.
            int maxBtnW = contentWidth / 3;
            int btnW = actionButton.getPreferredWidth(maxBtnW);
            listHeight = buttonY - listX - 1 - 4;
            actionButton.setBounds((contentWidth - btnW) / 2, buttonY, btnW, WidgetScreen.selectedLine);
            list.showBottomLine = true;
        } else {
            list.showBottomLine = false;
        }
        list.setBounds(0, listX, contentWidth, listHeight);
        return false;
    }

    /**
     * Finds the route position where the new stop minimizes the added distance.
     *
     * @param root_ the start point.
     * @param route_ the current route stops.
     * @param newStop_ the stop to insert.
     * @param insertionStart_ first index that may be scored (leading gap).
     * @return the index where {@code newStop_} should be inserted.
     */
    private int findInsertIndex(GeoPoint root_, Vector route_, PlaceItem newStop_, int insertionStart_) {
        int scanLimit = route_.size();
        int extraDist = 0x7fffffff;
        GeoPoint targetPoint = newStop_.coordinate;
        int resultIndex = -1;
        // Index srcIndex means inserting before stop srcIndex, between the previous stop (or root_
        // for index 0) and that stop. The position after the last stop is never scored, which is
        // why the caller appends on -1.
        for (int srcIndex = insertionStart_; srcIndex < scanLimit; srcIndex++) {
            GeoPoint sourcePoint = null;
            if (srcIndex == 0) {
                sourcePoint = root_;
            } else {
                sourcePoint = ((PlaceItem) route_.elementAt(srcIndex - 1)).coordinate;
            }
            GeoPoint followingPoint = ((PlaceItem) route_.elementAt(srcIndex)).coordinate;
            // Detour length. With root 0, stops at 10 and 20 on a line and a new stop at 5: index
            // 0 costs 5 + 5 - 10 = 0, index 1 costs 5 + 15 - 10 = 10, so index 0 wins.
            int distDelta = sourcePoint.distanceMeters(targetPoint) + targetPoint.distanceMeters(followingPoint) - sourcePoint.distanceMeters(followingPoint);
            // Strict comparison keeps the earliest index when costs tie.
            if (distDelta < extraDist) {
                resultIndex = srcIndex;
                extraDist = distDelta;
            }
        }
        return resultIndex;
    }

    public int getItemId() {
        return 0;
    }

}
