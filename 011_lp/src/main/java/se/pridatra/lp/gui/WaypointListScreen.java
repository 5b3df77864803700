/*
 * Edits a working copy of the current route's waypoints on screen 39 before the change is
 * committed. ensureLoaded copies the route's waypoint references into the waypoints Vector, edits
 * (insert, remove, move up or down) change only that copy, and matchesRoute compares it to the
 * route by object identity to decide whether the list counts as edited. While it is edited, paint
 * requests route info for the copy through Connection, and onCallback fills each WaypointItem with
 * travel and wait times, accepting a reply only when its first element equals routeHash.
 * Confirming hands the not-yet-passed waypoints to LoadingScreen; reset drops the copy so the next
 * opening reloads it from the route.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Annotation;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.ListWidget;

public class WaypointListScreen extends TitleBarScreen
{
   /**
    * Working copy; null means not loaded yet, set by ensureLoaded and cleared by reset.
    */
   private Vector waypoints = null;
   private ListWidget list = null;
   /**
    * Hash of the copy at the last rebuildItems; sent with each sync request and compared with the
    * reply so replies for an older list are dropped.
    */
   private int routeHash = 0;
   private LabelItem addButton = null; 
   /**
    * Route index captured at load, passed to the sync request and to LoadingScreen.
    */
   private int routeIndex = 0;
   /**
    * Waypoint last added by insertWaypoint; removeSelected removes exactly this one.
    */
   private Place selected = null;
   /**
    * Non-null while a route-info request is outstanding, so paint does not issue a second one.
    */
   private Connection pendingSync = null;
   /**
    * Last accepted reply; null means data must be requested again, so every edit clears it.
    */
   private Object[] pendingState = null;


   public int getArgument()
   {
      return 0;
   }


   /**
    * Loads the copy if needed, rebuilds the rows, selects the first row and shows the screen.
    */
   public static void reopen(final boolean animation)
   {
      final WaypointListScreen screen = (WaypointListScreen)Lightpilot.getScreen(39);

      screen.ensureLoaded();
      screen.rebuildItems();
      screen.removeWidget(screen.list);
      screen.list.setSelectedIndex(0);

      Lightpilot.showScreen(39, animation);
   }


   /**
    * Rejects the place, with a message, when it lies within 30 distance units of the GPS position,
    * when the copy already holds 10 waypoints, or when it lies within 30 of a remaining waypoint;
    * otherwise inserts it at the position that adds the least detour.
    */
   public static void addWaypoint(final boolean animation, final Place waypt)
   {
      if (waypt.coords.distanceTo(Lightpilot.gps.position) < 30) {
         Lightpilot.showMessage(Strings.texts[3], Strings.texts[339], null);
         return;
      }

      final WaypointListScreen screen = (WaypointListScreen)Lightpilot.getScreen(39);

      screen.ensureLoaded();

      final Vector waypts = screen.waypoints;
      final int waypts_size = waypts.size();

      // More than 9 means 10 waypoints is the cap.
      if (waypts_size > 9) {
         Lightpilot.showMessage(Strings.texts[3], Strings.texts[469], null);
         return;
      }

      // Reject a waypoint that lies too close to one of the remaining waypoints
      for (int i = (Lightpilot.navigation.getRoute().getPassedCount()); i < waypts_size; i++) {
         final Place wp = (Place)waypts.elementAt(i);
         if (waypt.coords.distanceTo(wp.coords) < 30) {
            Lightpilot.showMessage(Strings.texts[3], Strings.texts[411], null);
            return;
         }
      }

      screen.insertWaypoint(waypt);
      screen.rebuildItems();

      // When the screen is already showing it is simply redisplayed; otherwise an alert offers to
      // open it, and its short arguments 2 and 7 match this screen's event cases for committing
      // and for removing the waypoint just inserted.
      if (Lightpilot.isShowing(39)) {
         screen.removeWidget(screen.addButton);
         Lightpilot.showScreen(39, animation);
      } else {
         screen.removeWidget(screen.list);
         screen.list.setSelectedIndex(0);
         final String title = Lightpilot.navigation.isNightMode() ? Strings.texts[135] : Strings.texts[134];
         final String text = UiUtil.formatMessage1(410, waypt.getName());

         Lightpilot.showDialog(new AlertDialog(title, text,
             Strings.texts[141], Strings.texts[147], screen,
             (short)2, (short)7, (short)7, null));
      }
   }


   /**
    * Closes the screen only if it is on top, then drops the copy and reply so the next
    * ensureLoaded reloads from the route.
    */
   public static void reset()
   {
      final WaypointListScreen screen = (WaypointListScreen)Lightpilot.getScreen(39);

      if (Lightpilot.getCurrentScreenId() == 39) {
         Lightpilot.closeScreen();
      }
      screen.waypoints = null;
      screen.pendingState = null;
   }


   /**
    * Acts only when no copy exists; with no route the copy stays empty and routeIndex keeps its
    * old value. Copying references shares the Place objects with the route, which the identity
    * comparison in matchesRoute relies on.
    */
   private void ensureLoaded()
   {
      if (waypoints == null) {
         waypoints = new Vector();

         final Route route = Lightpilot.navigation.getRoute();

         if (route != null) {
            routeIndex = route.getIndex();

            final int sz = route.getWaypoints().size();

            for (int i = 0; i < sz; i++) {
               final Place wp = (Place)route.getWaypoints().elementAt(i);
               waypoints.addElement(wp);
            }
         }
      }
   }


   /**
    * Uses findInsertIndex with the route's passed count as the first candidate position and
    * appends when it returns -1, for example when every waypoint is passed or the list is empty.
    * Clearing pendingState forces fresh route info for the new list.
    */
   private void insertWaypoint(final Place waypt)
   {
      final Route route = Lightpilot.navigation.getRoute();
      final int span = route != null ? route.getPassedCount() : 0;

      final int found = findInsertIndex(Lightpilot.gps.position, waypoints, waypt, span);
      final int index = found == -1 ? waypoints.size() : found;

      waypoints.insertElementAt(waypt, index);
      list.setSelectedIndex(index);

      selected = waypt;
      pendingState = null;
   }


   /**
    * True only when both lists have the same size and hold the same objects at every position;
    * because edits only reorder the shared objects, moving a waypoint down and back up restores a
    * match. A copy that is not loaded yet is loaded here and reported as matching.
    */
   private boolean matchesRoute() // O(n)
   {
      boolean match = false;
      int i = 0;

      if (waypoints == null) {
         // Not loaded yet: load from the route, which then matches
         ensureLoaded();
         return true;
      }

      final Vector changed = Lightpilot.navigation.getRoute().getWaypoints();
      // The larger size is only used when both sizes are equal, so the loop never runs past either
      // list.
      final int size = Math.max(waypoints.size(), changed.size());

      if (changed.size() == waypoints.size()) {
         match = true;
         for (i = 0; i < size; i++) {
            match = match && changed.elementAt(i) == waypoints.elementAt(i);
         }
      }
      return match;
   }


   /**
    * Removes the last added waypoint by identity; event 7 uses this when adding is declined.
    */
   private void removeSelected()
   {
      if (selected != null) {
         waypoints.removeElement(selected);
         rebuildItems();
      }
   }


   public WaypointListScreen(final Display display)
   {
      super(display, 3, 39);

      setTitle(Strings.texts[64]);

      list = ListWidget.create(this);
      addWidget(list);

      addButton = new LabelItem(this, Strings.texts[136], (short)2);
      addWidget(addButton);
   }


   /**
    * Combines coordinate hashes in order, doubling after each step so order matters: hashes a then
    * b give (2a + b) * 2 = 4a + 2b, while b then a give 4b + 2a. Overflow simply wraps around in
    * int arithmetic.
    */
   private int computeHash(final Vector waypts)
   {
      int hash = 0;

      for (int i = 0; i < waypts.size(); i++) {
         final Place wp = (Place)waypts.elementAt(i);

         hash += wp.coords.hashCode();
         hash *= 2;
      }

      return hash;
   }


   /**
    * Does nothing before the copy is loaded. routeHash is recomputed first so the hash paint sends
    * matches these rows; a route must exist because reachability is asked of it. The changed flag
    * makes rows show sync values instead of live navigation figures.
    */
   public void rebuildItems()
   {
      if (waypoints == null) {
         return;
      }
      
      routeHash = computeHash(waypoints);

      final int size = waypoints.size();
      final Vector items = new Vector();
      final boolean changed = !matchesRoute();

      final Route route = Lightpilot.navigation.getRoute();

      for (int i = 0; i < size; i++) {
         final Place waypt = (Place)waypoints.elementAt(i);
         final boolean last = i == size - 1;
         final boolean reachable = route.isReachable(waypt);

         items.addElement(new WaypointItem(this, waypt, i, last, reachable, changed));
      }

      list.setItems(items);
   }


   public void handleEvent(short event, final Object param)
   {
      // The selected row is read once, before any case changes the list.
      final int mark = list.getSelectedIndex();

      switch (event) {

      // Back: an edited list asks for confirmation whose event 62 returns to screen 4 and resets;
      // an unedited one just closes.
      case 0:
         if (!matchesRoute()) {
            Lightpilot.showDialog(new AlertDialog(Strings.texts[147], Strings.texts[413],
                                        Strings.texts[141], Strings.texts[147], this,
                                        (short)62, (short)-1,
                                        (short)-1, null));
         } else {
            Lightpilot.closeScreen();
         }
         break;

      // Select: a single waypoint opens its details directly. Otherwise details are always
      // offered, and rows in state 0 also get move up (when the row above is also state 0), move
      // down (unless last) and remove (when more than one waypoint exists).
      case 1: {
            final Vector menu = new Vector();

            if (waypoints.size() == 1) {
               handleEvent((short)13, param);
               break;
            }
            menu.addElement(new MenuCommand(Strings.texts[219], (short)13));

            if (((WaypointItem)list.getSelectedItem()).getState() == 0) {
               final WaypointItem escort = mark == 0 ? null : (WaypointItem)list.getItem(mark - 1);

               if (escort != null && escort.getState() == 0) {
                  menu.addElement(new MenuCommand(Strings.texts[229], (short)147));
               }
               if (mark != list.getItemCount() - 1) {
                  menu.addElement(new MenuCommand(Strings.texts[228], (short)148));
               }
               if (waypoints.size() > 1) {
                  menu.addElement(new MenuCommand(Strings.texts[148], (short)12));
               }
            }
            if (menu.size() > 0) {
               Lightpilot.showDialog(new Dialog(this, Strings.texts[142], menu, 0, false));
            }
         }
         break;

      // Commit: an edited list sends only the waypoints from the passed count onward, with
      // routeIndex, to LoadingScreen; an unedited one returns to screen 4.
      case 2:
         if (!matchesRoute()) {
            final Vector waypts = new Vector();
            final Route route = Lightpilot.navigation.getRoute();
            final int passed = route != null ? route.getPassedCount() : 0;

            for (int i = passed; i < waypoints.size(); i++) {
               final Place waypt = (Place)waypoints.elementAt(i);

               waypts.addElement(waypt);
            }

            LoadingScreen.show(waypts, routeIndex);
         } else {
            Lightpilot.returnTo(4);
         }
         break;

      case 7:
         removeSelected();
         break;

      case 12: {
            // Only asks for confirmation; the alert's event 38 performs the removal.
            final Place waypt = (Place)waypoints.elementAt(mark);

            Lightpilot.showDialog(new AlertDialog(Strings.texts[148], UiUtil.formatMessage1(412, waypt.getName()),
                                        Strings.texts[139], Strings.texts[140], this,
                                         (short)38, (short)-1,
                                         (short)-1, null));
         }
         break;

      case 13: {
            final WaypointItem wp_item = (WaypointItem)list.getSelectedItem();

            Navigator.showDetails(WaypointItem.waypointOf(wp_item), true, 2,
                0, mark == waypoints.size() - 1, WaypointItem.isDeparture(wp_item) || WaypointItem.isArrival(wp_item), wp_item.index);
         }
         break;

      case 18:
         Lightpilot.showDialog(new Dialog(this, Strings.texts[145], GuidancePanel.buildFindMenu(), 0, false));
         break;

      case 38:
         waypoints.removeElementAt(mark);
         pendingState = null;
         rebuildItems();
         // Clamps the selection to the shorter list: removing row 2 of 3 leaves 2 rows and selects
         // row 1.
         list.setSelectedIndex(Math.min(mark, list.getItemCount() - 1));
         refresh(false);
         break;

      case 62:
         Lightpilot.returnTo(4);
         reset();
         break;

      // Swaps with the row above; the menu only offers this when such a row exists.
      case 147: {
            final Object moved = waypoints.elementAt(mark);
            waypoints.removeElementAt(mark);
            waypoints.insertElementAt(moved, mark - 1);
            pendingState = null;
            rebuildItems();
            list.setSelectedIndex(mark - 1);
            refresh(false);
         }
         break;

      // Swaps with the row below; the menu only offers this when the row is not last.
      case 148: {
            final Object moved = waypoints.elementAt(mark);
            waypoints.removeElementAt(mark);
            waypoints.insertElementAt(moved, mark + 1);
            pendingState = null;
            rebuildItems();
            list.setSelectedIndex(mark + 1);
            refresh(false);
         }
         break;

      case 149:
         Lightpilot.showScreen(39, true);
         break;

      default:
         super.handleEvent(event, param);
      }
   }


   public boolean onKey(final int codepoint, final boolean longPress)
   {
      // A short press of this key opens the remove confirmation under the same conditions as the
      // menu, without passing the key to the superclass.
      if (codepoint == 268435206 && !longPress) {
         if (waypoints.size() > 1 && ((WaypointItem)list.getSelectedItem()).getState() == 0) {
            handleEvent((short)12, null);
         }
         return false;
      }
      return super.onKey(codepoint, longPress);
   }


   public void paint(final Graphics g)
   {
      // Uses the list's scroll step only while the list has focus and more than one row, otherwise
      // 2.
      scrollStep = getFocused() == list && list.getItemCount() > 1 ? list.getScrollStep() : 2;

      final boolean changed = !matchesRoute();

      // A request starts only when the list is edited, nothing is pending and no reply is held, so
      // repeated paints do not repeat it.
      if (pendingState == null && pendingSync == null && changed) {
         pendingSync = Connection.requestRouteInfo(Lightpilot.gps.position, waypoints, routeIndex, routeHash, this);
      }

      // The add button is shown exactly while the list is edited, and layout is redone when that
      // changes.
      if (addButton.visible != changed) {
         addButton.visible = changed;
         isDirty();
      }

      if (changed) {
         setCommands(Strings.texts[147], (short)0, Strings.texts[143], (short)66);
      } else {
         setCommands(Strings.texts[137], (short)0, Strings.texts[143], (short)66);
      }
      super.paint(g);
   }


   // Result callback of the connection request
   public void onCallback(final Connection conn, final int id, final Object data)
   {
      // The reply is an Object[] whose element 0 is the Integer hash, followed by one Object[] per
      // row holding travel time, wait time and an Annotation. A reply with another hash is
      // discarded, and since both pending fields are then null, the next paint requests again.
      pendingSync = null;
      pendingState = (Object[])data;

      if (((Integer)pendingState[0]).intValue() != routeHash) {
         // old data
         pendingState = null;
      } else {
         final int size = list.getItemCount();

         for (int i = 0; i < size; i++) {
            final WaypointItem item = (WaypointItem)list.getItem(i);
            final Object[] cp = (Object[])pendingState[i + 1];

            item.travelTime = ((Integer)cp[0]).intValue();
            item.waitTime = ((Integer)cp[1]).intValue();

            item.setAnnotation((Annotation)cp[2]);
            // Switches the row from live navigation figures to the values just stored.
            item.setShowDistance(false);
         }
      }
      refresh(false);
   }


   /**
    * Stores a one-element placeholder so paint does not request again until an edit clears
    * pendingState.
    */
   public void onCallbackWithValue(Connection conn, int id, int data, Object objData)
   {
      pendingState = new Object[]{""};
      pendingSync = null;
      refresh(false);
   }


   public Vector collectMenuItems()
   {
      final Vector items = new Vector();

      items.addElement(MenuCommand.buildMenu(gradientMode));

      return items;
   }


   /**
    * Lays out the list and add button; the button sits PAD_GAP_WIDTH + 4 px above the bottom
    * padding with its preferred width up to a third of the inner size, and the list ends 5 px
    * above it. Always returns false.
    */
   public boolean isDirty()
   {
      final int width = getInnerHeight();
      int listY = leftPad + 1;
      int listHeight = height - rightPad - listY;

      if (addButton.visible) {
         final int addY = height - rightPad - (ListScreen.PAD_GAP_WIDTH + 4);
         final int addWidth = addButton.getPreferredWidth(width / 3);

         listHeight = addY - listY - 1 - 4;
         addButton.setBounds((width - addWidth) / 2, addY, addWidth, ListScreen.PAD_GAP_WIDTH);
         list.bottomBorder = true;
      } else {
         list.bottomBorder = false;
      }
      list.setBounds(0, listY, width, listHeight);

      return false;
   }


   /**
    * Cheapest insertion: the detour of placing the new point before waypoint i is d(prev, new) +
    * d(new, next) - d(prev, next), where prev is the start position for i = 0. For example 40 + 70
    * - 100 = 10. Ties keep the earliest index; -1 comes back when spanOffs is not below size.
    */
   private int findInsertIndex(final Coordinate start, final Vector waypts, final Place place, final int spanOffs)
   {
      final int size = waypts.size();
      int diff = Integer.MAX_VALUE;
      final Coordinate c = place.coords;
      int index = -1;

      for (int i = spanOffs; i < size; i++) {
         final Coordinate c0 = i == 0 ? start : ((Place)waypts.elementAt(i - 1)).coords;
         final Coordinate c1 = ((Place)waypts.elementAt(i)).coords;
         final int dist = c0.distanceTo(c) + c.distanceTo(c1) - c0.distanceTo(c1);

         if (dist < diff) {
            diff = dist;
            index = i;
         }
      }
      return index;
   }
}
