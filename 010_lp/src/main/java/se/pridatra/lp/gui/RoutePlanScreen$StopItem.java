package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.RouteMarker;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.ListItem;

/**
 * One list row per stop. distance and duration stay -1 until fetched info is applied.
 */
class  RoutePlanScreen$StopItem implements ListItem
{
    Destination stop;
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
      * pShowEta is true for stops already in the route; chan marks items built while the plan
      * differs from the route.
      */
     RoutePlanScreen$StopItem(RoutePlanScreen owner, Destination pStop, int pIndex, boolean Islast, boolean pShowEta, boolean chan)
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
      if(index >=  Lightpilot.navigation.getRoute().getPassedStopCount())
      {
          return;
      }
        
      // Missed is checked first, so a stop in both maps shows as missed. Times are stored as
      // millisecond Longs.
      if (Lightpilot.navigation.getRoute().missedTimes.containsKey(stop)) 
      {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().missedTimes.get(stop)).longValue()));
            missed = true;
      } else if (Lightpilot.navigation.getRoute().passedTimes.containsKey(stop)) 
      {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().passedTimes.get(stop)).longValue()));
            passed = true;
      }
    }
    
    public void applyPosition(Address address) {
        // The position is filled only once. The name is replaced only when it is the placeholder
        // "Kaartpositie".
        if (stop.position == null && address != null) 
        {
            stop.position = address;
            if ("Kaartpositie".equals(stop.getName()))
            {
                stop.setName(address.getDescription());
            }
        }
    }

    public String toString() {
        return stop.toString();
    }
    
    public boolean isResolved() {
    	return stop.isDraggable();
    }
    
    public int getState() {
        // 0 means not yet passed; handleCommand offers reordering only in that state.
        return index >= Lightpilot.navigation.getRoute().getPassedStopCount() ? 0 : 2;
    }
    
    public short getOrder() {
        return stop.getRecordType();
    }

    public void setEstimateShown(boolean estimateShown) {
        this.estimateShown = estimateShown;
    }
    
    public String getDistanceText() {
       String distanceText;

        if(missed) {
            distanceText  = (Formatter.format("%1 gemist", Formatter.formatTime(time)));
        } else if (passed) {
            distanceText  = (Formatter.format("%1 gepasseerd", Formatter.formatTime(time)));
        } else {
            distanceText  = ("Afstand: ");
               // Navigation estimates are used only before fetched info arrives (onEvent clears
               // estimateShown) and for unedited lists. Otherwise fetched values are shown, or
               // "..." while they are still -1.
               if (estimateShown && !isNew) { 
            distanceText  += (Formatter.formatDistance(Math.abs(Lightpilot.navigation.getDistanceTo(index)), false));
        } else if (distance != -1 && duration != -1) 
        {
                    distanceText  += (Formatter.formatDistance(distance, false));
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

        // Passed or missed stops have no duration line.
        if(missed || passed) {
                return null;
        }
        durationtext  = "Rijtijd: " ;
        if (estimateShown && !isNew) { 
            durationtext +=(Formatter.formatDuration((Math.abs(Lightpilot.navigation.getTimeTo(index))), false, 1));
        } else if (distance != -1 && duration != -1) {
           durationtext +=(Formatter.formatDuration(duration, false, 0));
        } else {
               durationtext +=("..."); 
           }
       return durationtext;
    }

    public void drawMarker(Graphics g, int offsetX, int offsetY, int color) {
            String icon = "newFlagOverlay_22x22";
            RouteMarker.draw(g, offsetX, offsetY, !isLast, missed || passed, index, color);
            // Stops not yet in the route get a flag overlay
            if (!eta) { 
        Formatter.drawIcon(g, offsetX, offsetY, icon, color);
            }
    }
    
    public int getType() {
        return 1;
    }
}
