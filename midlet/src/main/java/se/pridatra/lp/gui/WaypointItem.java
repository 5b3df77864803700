/*
 * Represents one route waypoint as a list row. The constructor records the row's position, whether
 * it is last, whether the route can reach it and whether the list differs from the route, then
 * loadTimes looks up a recorded arrival or departure time for waypoints before the next stop. The
 * two text methods choose between that timestamp, live distance and duration from navigation, a
 * "..." placeholder, or the travelTime and waitTime fields that the owning screen fills from a
 * server reply.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.Item;

class WaypointItem implements Item
{
   private RouteItem waypoint;
   /**
    * -1 means not received yet; the text methods show "..." while either time is -1.
    */
   public int travelTime;
   public int waitTime;
   public int index;
   private boolean last;
   private boolean showDistance;
   private boolean reachable;
   private Calendar timestamp;
   private boolean departure;
   private boolean arrival;
   private boolean changed;
   private final RouteEditScreen owner;

   /**
    * Every field is first reset to its default and then assigned from the arguments; loadTimes
    * runs last because it reads index and waypoint.
    */
   WaypointItem(final RouteEditScreen exttest, final RouteItem puffaroo, final int waypt, final boolean last, final boolean reachable, final boolean changed)
   {
      owner = exttest;
      waypoint = null;
      travelTime = -1;
      waitTime = -1;
      index = -1;
      this.last = false;
      showDistance = true;
      this.reachable = true;
      timestamp = null;
      departure = false;
      arrival = false;
      this.changed = false;
      waypoint = puffaroo;
      index = waypt;
      this.last = last;
      this.reachable = reachable;
      this.changed = changed;

      loadTimes();
   }


   /**
    * Only waypoints before the route's next stop get a timestamp. Times are Long milliseconds kept
    * in the route's maps under the waypoint object, and an arrival time takes precedence over a
    * departure time.
    */
   private void loadTimes()
   {
      if (index >= Lightpilot.navigation.getRoute().getNextStopIndex()) {
         return;
      }
      if (Lightpilot.navigation.getRoute().arrivalTimes.containsKey(waypoint)) {
         timestamp = Calendar.getInstance();
         timestamp.setTime(new Date(((Long)Lightpilot.navigation.getRoute().arrivalTimes.get(waypoint)).longValue()));
         arrival = true;
      } else if (Lightpilot.navigation.getRoute().departureTimes.containsKey(waypoint)) {
         timestamp = Calendar.getInstance();
         timestamp.setTime(new Date(((Long)Lightpilot.navigation.getRoute().departureTimes.get(waypoint)).longValue()));
         departure = true;
      }
   }


   public void setAnnotation(final Address annotation)
   {
      // Applied only while the waypoint has no location. The name is replaced only when it equals
      // StringTable.strings[33].
      if (waypoint.detail == null && annotation != null) {
         waypoint.detail = annotation;
         if (StringTable.strings[33].equals(waypoint.getName())) {
            waypoint.setName(annotation.getDisplayName());
         }
      }
   }


   public String toString()
   {
      return waypoint.toString();
   }


   public boolean isSelectable()
   {
      return waypoint.isExpandable();
   }


   public int getSubtype()
   {
      return 1;
   }


   public int getVisibilityIndex()
   {
      // 0 for upcoming waypoints, 2 for those before the next stop.
      return index >= Lightpilot.navigation.getRoute().getNextStopIndex() ? 0 : 2;
   }


   public short getIconCode()
   {
      return waypoint.iconType;
   }


   public void setShowDistance(final boolean flag)
   {
      showDistance = flag;
   }


   /**
    * Priority: arrival time, departure time, live distance, placeholder, then travelTime from the
    * reply.
    */
   public String getDisplayText()
   {
      if (arrival) {
         return UiUtil.formatMessage1(497, UiUtil.formatTime(timestamp));
      }
      if (departure) {
         return UiUtil.formatMessage1(498, UiUtil.formatTime(timestamp));
      }

      final String distanceLabel = new StringBuffer().append(StringTable.strings[19]).append(": ").toString();
      String result;

      // Live figures are used only while the list is unedited and showDistance is still set;
      // onCallback clears it once reply values arrive.
      if (showDistance && !changed) {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDistanceShort(Math.abs(Lightpilot.navigation.getDistanceTo(index)), false)).toString();
      } else if (travelTime == -1 || waitTime == -1) {
         result = new StringBuffer().append(distanceLabel).append("...").toString();
      } else {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDistanceShort(travelTime, false)).append(" ").toString();
      }
      return result;
   }


   /**
    * Returns null for timestamped rows; otherwise follows the same three branches as
    * getDisplayText, with durations and waitTime.
    */
   public String getDistanceText()
   {
      if (arrival || departure) {
         return null;
      }
      final String distanceLabel = new StringBuffer().append(StringTable.strings[18]).append(": ").toString();
      String result;

      if (showDistance && !changed) {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDuration(Math.abs(Lightpilot.navigation.getDurationTo(index)), false, 1)).toString();
      } else if (travelTime == -1 || waitTime == -1) {
         result = new StringBuffer().append(distanceLabel).append("...").toString();
      } else {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDuration(waitTime, false, 0)).toString();
      }
      return result;
   }


   public void drawIcon(final Graphics g, final int left, final int top, final int side)
   {
      TurnInstruction.drawFlagAt(g, left, top, !last, arrival || departure, index, side);
      // An unreachable waypoint gets an overlay drawn over its flag.
      if (!reachable) {
         UiUtil.drawIcon(g, left, top, "newFlagOverlay_22x22", side);
      }
   }


   /**
    * Static accessors let the screen read private state of a row.
    */
   static RouteItem waypointOf(final WaypointItem item)
   {
      return item.waypoint;
   }


   static boolean isDeparture(final WaypointItem item)
   {
      return item.departure;
   }


   static boolean isArrival(final WaypointItem item)
   {
      return item.arrival;
   }
}
