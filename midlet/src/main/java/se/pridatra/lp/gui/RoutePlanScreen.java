package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;

/**
 * Screen 39 edits a working copy of the route's stops. Changes are detected by comparing
 * RouteItem identity with the current route. hash tags each info request so that late replies
 * for an older list are dropped.
 */
public class RoutePlanScreen extends Page {   
    private Vector stops = null; // vector<RouteItem>, null until loaded
    private ListBox list = null;
    /**
     * Recomputed on each rebuildItems and compared with element 0 of a fetch reply in onEvent.
     */
    private int hash = 0;//hash of all stop coordinates
    private Button calculateButton = null;
    private int routeStart;
    private RouteItem stop;//last inserted stop
    private ServerRequest fetch;
    /**
     * Element 0 holds the Integer hash; element i + 1 holds {distance, duration, Address} for list
     * item i.
     */
    private Object[] fetchedInfo;//null if pending or outdated

    public static void show(boolean closeDialog) {
        RoutePlanScreen screen = (RoutePlanScreen) Lightpilot.getView(39);
        screen.loadStops(); // Initialize stops
        screen.rebuildItems();
        screen.setFocus(0);
        screen.list.setSelectedIndex(0);
        
        Lightpilot.navigateTo(39, closeDialog);
    }
    
    public static void addStop(boolean closeDialog, RouteItem stop) {
        // 30 is in the units of distanceTo. A stop this close to the current position is refused.
        if (stop.location.distanceTo(Lightpilot.locator.position) < 30) 
        {
            Lightpilot.showMessage("Informatie", "U hebt uw bestemming al bereikt.", null);
            return;
        }
             
        RoutePlanScreen screen = (RoutePlanScreen) Lightpilot.getView(39);
        screen.loadStops();
        Vector stops = screen.stops;
        int size = stops.size();
      
        // Caps the plan at 10 stops.
        if (size > 9)
        {
            // Maximum number of items in RoutePlanScreen reached
            Lightpilot.showMessage("Informatie", "Uw reisroute is vol.", null);
            return;
        }
        // Only stops not yet passed are checked, so a new stop may lie close to a passed one.
        for (int i = Lightpilot.navigation.getRoute().getNextStopIndex(); i < size; i++) 
        {//Checking for too close stops
            RouteItem Dest = (RouteItem) stops.elementAt(i);
            if (stop.location.distanceTo(Dest.location) < 30) 
            {
                Lightpilot.showMessage("Informatie",
                        "De gekozen locatie is te dicht bij een ander item in uw reisroute en kan niet worden toegevoegd.",
                        null);
                return;
            }
        }
        screen.insertStop(stop);
        screen.rebuildItems();
        // When the screen is not open, a confirm popup passes commands 2 and 7; onCode maps
        // these to recalculation and to removing the stop just inserted.
        if (Lightpilot.getViewType() == 39)
        {
            screen.setFocus(1);
            Lightpilot.navigateTo(39, closeDialog);
        } else
        {
            screen.setFocus(0);
            screen.list.setSelectedIndex(0);
            String title = Lightpilot.navigation.isNavigating() ? "Lopen via" : "Rijden via";
            String body = NavigationUtils.fillFirstArg("Wilt u %1 aan uw reisroute toevoegen als een tussenstop?", stop.getName());
            Lightpilot.showDialog(new ConfirmPopup(title, body, "OK", "Annuleren", screen, (short) 2, 
                                            (short) 7, (short) 7, null));
        }
    }
  
    /**
     * Drops the working copy and fetched info, so the next show reloads the stops from the route.
     */
    public static void close() 
    {
        RoutePlanScreen screen = (RoutePlanScreen) Lightpilot.getView(39);
        if (Lightpilot.getViewType() == 39) {
            // Hide if currently shown
            Lightpilot.popHistory();
        }
        screen.stops = null;
        screen.fetchedInfo = null;
    }
    
    /**
     * Only fills stops when it is null, so unsaved edits survive closing and reopening the screen.
     * The RouteItem objects are the route's own, which isUnchanged relies on.
     */
    private void loadStops() {
        //can keep old stops
        if (stops == null){
            stops = new Vector<RouteItem>();
            Route route = Lightpilot.navigation.getRoute();
            if (route != null) // route calculated
            {
                // Kept so that recalculation and info requests use the route's original start.
                routeStart = route.routeId;
                int routeSize = route.getStops().size();
                for (int i = 0; i < routeSize; i++) 
                {
                   RouteItem stop = (RouteItem) route.getStops().elementAt(i);
                   stops.addElement(stop);
                }
            }
        }
    }
    private void insertStop(RouteItem stop){
        //Insert the stop where it gives the smallest detour
        Route route = Lightpilot.navigation.getRoute();
        // Passed stops are never insertion candidates.
        int from = (route != null ? route.getNextStopIndex() : 0);
        int index = findInsertIndex(Lightpilot.locator.position, stops, stop, from);
        if (index == -1) index = stops.size();
        stops.insertElementAt(stop, index);
        
        list.setSelectedIndex(index);
        this.stop = stop;
        // Cleared so that paint sends a fresh info request for the new list.
        fetchedInfo = null;
    }
    
    /**
     * Unchanged means the same length and the same RouteItem objects, by reference, in the same
     * order. A null list is loaded and counted as unchanged.
     */
    private boolean isUnchanged(){
        boolean unchanged = false;
        int index = 0;
        if(stops == null) {
            loadStops();
            return true;
        } else {
            //
            // Compare content of route with content of stops
            //
            Route route = Lightpilot.navigation.getRoute();
            Vector routeStops = (route != null) ? route.getStops() : new Vector();
            int routeStopsSize = routeStops.size();
            unchanged = (routeStopsSize == stops.size());
            while(index < routeStopsSize)
            {
                // The && short-circuit stops elementAt from reading past a shorter stops vector
                // once the sizes differ.
                unchanged = unchanged && routeStops.elementAt(index) == stops.elementAt(index);
                index++;
            }
        }
        return unchanged;
    }
    
    /**
     * Removes the most recently inserted stop (the stop field), not the list selection.
     */
    private void removeSelected() {
        if(stop != null) {   
            stops.removeElement(stop);
            rebuildItems();
        }
    }

    // Screens
    //
    
    public RoutePlanScreen(MainCanvas p) {
        super(p, 3, 39);
        title = "Reisroute";
        list = new ListBox(this, true);
        addItem(list);
        calculateButton = new Button(this, "Route herberekenen", (short) 2);
        addItem(calculateButton);
    }
    
    /**
     * Order-sensitive: each step adds then doubles. Example: hashes a, b give ((a * 2) + b) * 2.
     * int overflow only wraps the value.
     */
    private int computeHash(Vector stops) {
        int hash = 0,index = 0;
        while(index < stops.size())
        { 
            RouteItem stop = (RouteItem) stops.elementAt(index);
            hash += stop.location.hashCode();
            hash *= 2;
            index++;
        }
        return hash;
    }

    // Reset and construct items in list
    //
    public void rebuildItems() {
        if (stops == null) return;
        hash = computeHash(stops);
        int size = stops.size();
        Vector items = new Vector<StopItem>();
        // When the list differs from the route, every item is marked new, so it waits for fetched
        // values instead of navigation estimates.
        boolean updated = !isUnchanged();
        Route route = Lightpilot.navigation.getRoute();
        // Populate and insert list items
        //
        int index = 0;
        while(index < size)
        {
            RouteItem stop = (RouteItem) stops.elementAt(index);
            boolean isLast = (index == size - 1);
            // Stops already in the route get no flag overlay.
            boolean noOverlay = route.contains(stop);
            items.addElement(new StopItem(this, stop, index, isLast, noOverlay, updated));
            index++;
        }
        list.setItems(items);
    }
    
    public void onCode(short cmd) {
        // Find selected location
        //
        int  selectedIndex = list.getSelectedIndex();

        switch (cmd) 
        {
            case 0:
                 if (isUnchanged())
                 {
                    Lightpilot.popHistory();
                 }
                 else 
                 {
                    // Confirm abort editing route plan
                    //
                    Lightpilot.showDialog(new ConfirmPopup("Annuleren", "De wijzigingen in uw reisroute worden niet opgeslagen", "OK","Annuleren", this, (short) 62, (short) -1, (short) -1, null));
                 }
                 break;
                
            case 1:
                Vector cmds = new Vector();
                StopItem item = null;

                // Exclude menu items depending on selected item
                //
                if (stops.size() == 1)
                {
                    onCode((short) 13);
                    break;
                }
                cmds.addElement(new MenuCommand("Gegevens", (short) 13));

                item = (StopItem) list.getSelectedItem();
                // Reordering and removal are offered only for stops not yet passed, and only when
                // the route has more than one stop.
                if (item.getState() == 0 && Lightpilot.navigation.getRoute().getStops().size() > 1)
                {
                    // 147 moves the item towards index 0 and 148 towards the end, so each is
                    // hidden at the matching edge.
                    if (selectedIndex != 0) 
                    {
                        cmds.addElement(new MenuCommand("Omlaag verplaatsen", (short) 147));
                    }
                    if (selectedIndex != list.getCount() - 1) 
                    {
                        cmds.addElement(new MenuCommand("Omhoog verplaatsen", (short) 148));
                    }                    
                    if (stops.size() > 1) 
                    {
                        cmds.addElement(new MenuCommand("Verwijderen", (short) 12));
                    }
                }
                
                if (cmds.size() > 0) {
                    ContextMenu menu = new ContextMenu(this);
                    for (int i = 0; i < cmds.size(); i++)
                        menu.addItem(((MenuCommand) cmds.elementAt(i)).getLabel(), null, ((MenuCommand) cmds.elementAt(i)).commandId);
                    Lightpilot.showDialog(menu);
                }
                break;
                
            case 12:
                // Show confirmation for removing selected location
                //
                RouteItem Dest0 = (RouteItem) stops.elementAt(selectedIndex);
                Lightpilot.showDialog(new ConfirmPopup("Verwijderen",
                        NavigationUtils.fillFirstArg("Wilt u %1 uit uw reisroute verwijderen?",Dest0.getName()), 
                        "Ja", 
                        "Nee", 
                        this, 
                        (short) 38, (short) -1, (short) -1, null));
                break;

            case 7:
                removeSelected();
                break;

            case 18:
                Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
                break;
                
            case 13:{
                // Show details for selected location
                //
                StopItem item0 = (StopItem) list.getSelectedItem();
                DestinationScreen.showDestination(item0.stop, true); 
                break;                
                }

            case 2:  // If calculate button is enabled start route calculation
                if (!isUnchanged()) {
                    Vector dest = new Vector();
                    // Passed stops are not sent; the new route starts from the first unpassed
                    // stop.
                    int minStopsForRoute = (Lightpilot.navigation.getRoute() != null) ? Lightpilot.navigation.getRoute().getNextStopIndex() : 0;
                    for (int i = minStopsForRoute; i < stops.size(); i++) {
                        dest.addElement(stops.elementAt(i));
                    }
                    RouteStartScreen.startRouteFromList(dest, routeStart);
                } else {
                    Lightpilot.goBack(5);
                }
                break;
            
            case 38:
                // Remove selected stop
                stops.removeElementAt(selectedIndex);
                fetchedInfo = null;
                rebuildItems();
                // Keeps the selection in range. Example: removing index 2 of 3 selects min(2, 1) =
                // 1.
                list.setSelectedIndex(Math.min(selectedIndex, list.getCount() - 1));
                updateDisplay(false);
                break;

            case 62:
                Lightpilot.goBack(5);
                // Discarding edits: the working copy is dropped so the next show reloads the
                // route.
                close();
                break;

            case 147:{
                    // Switch places between current and previous stop
                    //
                    Object stopInSelectedIndex = stops.elementAt(selectedIndex);
                    stops.removeElementAt(selectedIndex);
                    stops.insertElementAt(stopInSelectedIndex , selectedIndex - 1);
                    fetchedInfo = null;
                    rebuildItems();
                    list.setSelectedIndex(selectedIndex - 1);
                    updateDisplay(false);
                    break;
                }
            case 148:    {    
                    // Switch places between current and next stop
                    //
                    Object stopInSelectedIndex = stops.elementAt(selectedIndex);
                    stops.removeElementAt(selectedIndex);
                    stops.insertElementAt(stopInSelectedIndex, selectedIndex + 1);
                    fetchedInfo = null;
                    rebuildItems();
                    list.setSelectedIndex(selectedIndex + 1);
                    updateDisplay(false);
                    break;
                }
            case 149:
                Lightpilot.navigateTo(39, true);
                break;
                
            default:
                break;
        }
    }
    
    public boolean handleKey(int code, boolean longPress) {
        if (code == 268435206 && !longPress)
        {
            // Short press asks to remove the selected stop
            onCode((short) 12);
            return false;
        } 
        return super.handleKey(code, longPress);
    }

    public void paint(Graphics g) {
        boolean updated = !isUnchanged();

        // At most one request is in flight, and one is only sent when the list differs from the
        // route and nothing has been fetched for it yet.
        if (fetchedInfo == null && fetch == null && updated){
            fetch = ServerRequest.createRouteInfoRequest(Lightpilot.locator.position, stops, routeStart, hash, this);
        }
        // Layout is redone only when the button's visibility flips.
        if (calculateButton.visible != updated) {
            calculateButton.visible = updated;
            layout();// the calculate button comes and goes
        }

        if (updated) {
            // Update button label to indicate that changes will be aborted
            menuItems = new ActionCommand[] { ActionCommand.create("Annuleren", (short) 0, 1), ActionCommand.create("Opties", (short) 1, 2) };
        } else {
            menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1), ActionCommand.create("Opties", (short) 1, 2) };
        }
        
        super.paint(g);
    }
    
    public void onData(int id, Object result) {
        // Cleared first, so that after a stale reply paint can send a new request.
        fetch = null;
        
        fetchedInfo    = (Object[]) result;
        int TempHash = ((Integer) fetchedInfo[0]).intValue();
        if (TempHash != hash) {
            // Route plan changed since request was sent
            //
            fetchedInfo = null;
        } else {
            // Update items with any new info about each stop
            //
            int size = list.getCount();
            int index = 0 ;
            while(index < size)
            {
                StopItem item = (StopItem) list.getItem(index);
                // Entries follow list order, one per item. A matching hash means the list has as
                // many items as the reply.
                Object[] tempItem = (Object[]) fetchedInfo[index + 1];
                item.distance = ((Integer) tempItem[0]).intValue();
                item.duration = ((Integer) tempItem[1]).intValue();
                item.setAddress((Address) tempItem[2]);
                item.setEstimateShown(false);
                index ++   ;
            }
      }

       updateDisplay(false);
    }
   
    /**
     * Stores a placeholder so fetchedInfo is non-null and paint does not re-request until the list
     * changes again.
     */
    public void onEvent(int id, int valueInt, Object valueObj)
    {
        Object[] item = new Object[1];
        item[0]= ""; 
        fetch = null;
        fetchedInfo = item;
        updateDisplay(false);
   }
   
    public Vector getExtraCommands() {
        Vector cmds = new Vector();
            cmds.addElement(MenuCommand.buildMenu(mode));
            return cmds;
    }

    public void layout() {
        int listTopY = 26 + 1;
        int listHeight, buttonTopY, buttonHeight, buttonWidth;

        if (calculateButton.visible)
        {
            // Place button at the bottom, above the bottom margin
            //
            buttonTopY = height - (ListScreen.lineHeight + 5);
            
            // Constrain width
            //
            buttonWidth = Math.max(width / 3, ListScreen.titleStyle.measureWidth(calculateButton.label) + 8);
            
            buttonHeight = ListScreen.lineHeight;
            
            // Calculate list height
            //
            listHeight = (buttonTopY) - listTopY - 1;

            listHeight = listHeight - 5;
            
            // Layout button, centered horizontally
            //
            calculateButton.setBounds((width - buttonWidth) / 2,
            		          buttonTopY, 
            		          buttonWidth, 
            		          buttonHeight);
            list.wrapAround = true;
        } else {
            list.wrapAround = false;
            listHeight = height - listTopY;
        }
      
        // Layout list under header
        //
        list.setBounds(0, listTopY, width, listHeight);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Static functions
    //
    // Finds where to insert a new stop in the route plan. For every position from
    // pLastPassedPointIndex on, the detour of placing the stop before that stop is
    //   dist(previous, new) + dist(new, next) - dist(previous, next)
    // where the previous point of the first stop is the given start position.
    // Returns the position with the smallest detour, or -1 if none was tested.
    //
    
    private int findInsertIndex(GeoPoint routeStart, Vector stops, RouteItem stop, int pLastPassedPointIndex) {
        // Ties keep the earliest position because the comparison is strict. Example: start S,
        // distances S-N 3, N-A 4, S-A 5 give a detour of 2 for inserting N before A.
        int index=pLastPassedPointIndex;
        int leastDetourSoFar = Integer.MAX_VALUE;
        GeoPoint stopPosition = stop.location;
        int lastPoint;
        int size = stops.size();
        int indexOfInsert = -1;

       while(index < size)
       {
           RouteItem STOP = (RouteItem) stops.elementAt(index);
           lastPoint = (index == 0) ? index : index-1;
           GeoPoint from = (index == 0) ? routeStart : ((RouteItem) stops.elementAt(lastPoint)).location;
           GeoPoint to = STOP.location;
           int detourAtCurrentIndex  = from.distanceTo(stopPosition) + stopPosition.distanceTo(to) - from.distanceTo(to);
           if(detourAtCurrentIndex  < leastDetourSoFar){
               indexOfInsert = index;
               leastDetourSoFar = detourAtCurrentIndex ;
           }
            index++   ;
       }
        return indexOfInsert;
    }
}
