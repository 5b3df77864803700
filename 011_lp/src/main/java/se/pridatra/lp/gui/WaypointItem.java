package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Annotation;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ListItem;

/**
 * List row for one waypoint. Passed waypoints show their arrival or departure time; others show
 * distance and duration.
 */
class WaypointItem implements ListItem
{
   private Place waypoint;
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
   private final WaypointListScreen owner;

   /**
    * travelTime and waitTime of -1 mean no route info reply has been applied yet.
    */
   WaypointItem(final WaypointListScreen exttest, final Place puffaroo, final int waypt, final boolean last, final boolean reachable, final boolean changed)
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


   private void loadTimes()
   {
      // Only passed waypoints get a timestamp. Arrival is checked first, so a waypoint in both
      // maps shows its arrival.
      if (index >= Lightpilot.navigation.getRoute().getPassedCount()) {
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


   public void setAnnotation(final Annotation annotation)
   {
      // Applied only while the waypoint has no location. The name is replaced only when it equals
      // Strings.texts[31].
      if (waypoint.location == null && annotation != null) {
         waypoint.location = annotation;
         if (Strings.texts[31].equals(waypoint.getName())) {
            waypoint.setName(annotation.getName());
         }
      }
   }


   public String toString()
   {
      return waypoint.toString();
   }


   public boolean isCheckpoint()
   {
      return waypoint.isMovable();
   }


   public int getKind()
   {
      return 1;
   }


   public int getState()
   {
      // Returns 0 for waypoints not yet passed and 2 for passed ones; the screen allows moving and
      // removing only in state 0.
      return index >= Lightpilot.navigation.getRoute().getPassedCount() ? 0 : 2;
   }


   public short getFlags()
   {
      return waypoint.getTypeCode();
   }


   public void setShowDistance(final boolean flag)
   {
      showDistance = flag;
   }


   public String getTitle()
   {
      if (arrival) {
         return UiUtil.formatMessage1(470, UiUtil.formatTime(timestamp));
      }
      if (departure) {
         return UiUtil.formatMessage1(471, UiUtil.formatTime(timestamp));
      }

      final String distanceLabel = new StringBuffer().append(Strings.texts[17]).append(": ").toString();
      String result;

      // Live values come from navigation only while the list matches the route and no reply has
      // been applied.
      if (showDistance && !changed) {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDistanceShort(Math.abs(Lightpilot.navigation.getDistance(index)), false)).toString();
      } else if (travelTime == -1 || waitTime == -1) {
         result = new StringBuffer().append(distanceLabel).append("...").toString();
      } else {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDistanceShort(travelTime, false)).append(" ").toString();
      }
      return result;
   }


   public String getSubtitle()
   {
      // Rows with a timestamp show only the title.
      if (arrival || departure) {
         return null;
      }
      final String distanceLabel = new StringBuffer().append(Strings.texts[16]).append(": ").toString();
      String result;

      if (showDistance && !changed) {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDuration(Math.abs(Lightpilot.navigation.getDuration(index)), false, 1)).toString();
      } else if (travelTime == -1 || waitTime == -1) {
         result = new StringBuffer().append(distanceLabel).append("...").toString();
      } else {
         result = new StringBuffer().append(distanceLabel).append(UiUtil.formatDuration(waitTime, false, 0)).toString();
      }
      return result;
   }


   public void paintFlag(final Graphics g, final int left, final int top, final int side)
   {
      TurnInstruction.drawFlag(g, left, top, !last, arrival || departure, index, side);
      // The overlay marks a waypoint the route reports as not reachable.
      if (!reachable) {
         UiUtil.drawIcon(g, left, top, "newFlagOverlay_22x22", side);
      }
   }


   static Place waypointOf(final WaypointItem item)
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
