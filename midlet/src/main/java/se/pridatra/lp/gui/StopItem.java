/*
 * Represents one stop as a row in RoutePlanScreen's list. rebuildItems creates it with the stop's
 * position, whether it is last, whether the current route already contains the stop and whether
 * the edited list differs from the route; onData later stores fetched distance, duration and
 * address. The row text picks between a passed or missed time, a live estimate from navigation,
 * the fetched values and a "..." placeholder.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.ListItem;

class  StopItem implements ListItem
{
    RouteItem stop;
    private final RoutePlanScreen owner;
    public int distance;
    public int duration;
    public int index;
    private boolean isLast;
    private boolean estimateShown;
    private boolean eta;
    private Calendar time;
    boolean passed;
    boolean missed;
    private boolean isNew;

    
     /**
      * pShowEta is true when the route already holds this stop, and chan is true when the edited
      * list differs from the route; a route must exist, because loadTimes and getState read it.
      */
     StopItem(RoutePlanScreen owner, RouteItem pStop, int pIndex, boolean Islast, boolean pShowEta, boolean chan)
     { 
        this.owner = owner;
        this.stop = null;
        distance = -1;
        duration = -1;
        index = -1;
        isLast = false;
        estimateShown = true;
	    eta = true;
        time = null;
        passed = false;
        missed = false;
        isNew = false;

        stop = pStop;
        index = pIndex;
        isLast = Islast;
        eta = pShowEta;
        isNew = chan;
        loadTimes();  
    }
    
    private void loadTimes() {
      // Only stops before the route's passed stop count can have been passed or missed
      if(index >=  Lightpilot.navigation.getRoute().getNextStopIndex())
      {
          return;
      }
        
      // A departure time marks the stop as missed and takes precedence over an arrival time, which
      // marks it as passed; either time is kept for the row text.
      if (Lightpilot.navigation.getRoute().departureTimes.containsKey(stop)) 
      {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().departureTimes.get(stop)).longValue()));
            missed = true;
      } else if (Lightpilot.navigation.getRoute().arrivalTimes.containsKey(stop)) 
      {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().arrivalTimes.get(stop)).longValue()));
            passed = true;
      }
    }
    
    public void setAddress(Address address) {
        // Fills the address only once and renames a stop whose name is exactly "Kaartpositie";
        // this changes the RouteItem itself, so every holder of that object sees it.
        if (stop.detail == null && address != null) 
        {
            stop.detail = address;
            if ("Kaartpositie".equals(stop.getName()))
            {
                stop.setName(address.getDisplayName());
            }
        }
    }

    public String toString() {
        return stop.toString();
    }
    
    public boolean isHighlighted() {
    	return stop.isHighlighted();
    }
    
    public int getState() {
        // 0 means not yet passed; onCode offers reordering only in that state.
        return index >= Lightpilot.navigation.getRoute().getNextStopIndex() ? 0 : 2;
    }
    
    public short getIconId() {
        return stop.iconType;
    }

    public void setEstimateShown(boolean estimateShown) {
        this.estimateShown = estimateShown;
    }
    
    public String getDistanceText() {
       String distanceText;

        if(missed) {
            distanceText  = (NavigationUtils.fillFirstArg("%1 gemist", NavigationUtils.formatTime(time)));
        } else if (passed) {
            distanceText  = (NavigationUtils.fillFirstArg("%1 gepasseerd", NavigationUtils.formatTime(time)));
        } else {
            distanceText  = ("Afstand: ");
               // Navigation's live figure is used while the list matches the route and until
               // onData calls setEstimateShown(false); fetched values need both distance and
               // duration set, otherwise "..." is shown.
               if (estimateShown && !isNew) { 
            distanceText  += (NavigationUtils.formatDistanceDetailed(Math.abs(Lightpilot.navigation.getDistanceTo(index)), false));
        } else if (distance != -1 && duration != -1) 
        {
                    distanceText  += (NavigationUtils.formatDistanceDetailed(distance, false));
                    // This trailing space plus the two spaces added in getSubtext separate the
                    // distance from the duration.
                    distanceText  += " ";
              } else 
        {
            distanceText  += ("...");
        }
        }
        return distanceText;
    }

    public String getDurationText() {
       String durationtext;

        // Returns null for passed or missed stops, so getSubtext shows only the time.
        if(missed || passed) {
                return null;
        }
        durationtext  = "Rijtijd: " ;
        if (estimateShown && !isNew) { 
            durationtext +=(NavigationUtils.formatDuration((Math.abs(Lightpilot.navigation.getDurationTo(index))), false));
        } else if (distance != -1 && duration != -1) {
           durationtext +=(NavigationUtils.formatDuration(duration, false));
        } else {
               durationtext +=("..."); 
           }
       return durationtext;
    }

    public void paint(Graphics g, int offsetX, int offsetY, int anchor) {
            String icon = "newFlagOverlay_22x22";
            // The stop's own icon is drawn first so that the flag lands on top of it.
            stop.paint(g, offsetX, offsetY, anchor);
            // Stops not yet in the route get a flag overlay
            if (!eta) { 
        g.drawImage(Skin.loadIcon(icon), offsetX, offsetY, anchor);
            }
    }
    
    public int getType() {
        return 1;
    }

    // The list row's second line: the distance, then the duration when there is one.
    public String getSubtext() {
        String durationText = getDurationText();
        return durationText == null ? getDistanceText() : getDistanceText() + "  " + durationText;
    }

    public boolean isExpandable() {
        return false;
    }
}
