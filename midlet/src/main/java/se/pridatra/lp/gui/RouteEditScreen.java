/*
 * Lets the user edit the active route's stops as a separate list. showRoute and addWaypoint load a
 * copy of the route's stops into items, refreshItems wraps each stop in a StopItem for the list
 * box, and onCode handles reordering, deletion, confirmation and sending the edited stops back to
 * navigation. Because items holds the same RouteItem objects as the route, isUnchanged detects
 * edits by reference. While the list differs from the route, paint asks the server for route info
 * tagged with itemsHash, and onData fills in distances only when the returned hash still matches.
 * close drops the copy so the next load starts from the route again.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.ListItem;

/**
 * Edits a copy of the active route's stop list. The copy holds the same RouteItem objects, which
 * lets isUnchanged compare by reference. Distances for an edited list come from a route info request
 * matched by itemsHash.
 */
public class RouteEditScreen extends Page 
{
    private ListBox list = null;
    private Button addButton = null;
    
    /**
     * Stops under edit. Null means no copy is loaded, and loadItems fills it only when null, so
     * edits survive between visits until close clears it.
     */
    private Vector items = null;
    /**
     * Order-sensitive hash of items from hashItems, recomputed by refreshItems, sent with each
     * route info request and compared in onData to drop answers for an older order.
     */
    private int itemsHash = 0; 
    private int routeStart = 0; /* where the route will start */
    /**
     * Set only by insertItem and read by removeSelected.
     */
    private RouteItem selectedItem = null;
    
    /**
     * Non-null while a route info request is outstanding, so paint never sends a second one;
     * onData and onEvent reset it.
     */
    private ServerRequest pendingRequest = null;
    /**
     * Route info response: element 0 holds the hash and element i+1 the data for list item i. Null
     * means distances are still needed for an edited list.
     */
    private Object[] cachedResults = null;
    
    // STATICS ---------------------------------

    public static void showRoute(boolean closeDialog)
    {
        // Loads the copy only if none exists, so earlier unsaved edits are kept, then rebuilds the
        // rows and selects the first one before showing the view.
        RouteEditScreen red = (RouteEditScreen) Lightpilot.getView(39);
        red.loadItems();
        red.refreshItems();
        red.setFocus(0);
        red.list.setSelectedIndex(0);
        Lightpilot.navigateTo(39, closeDialog);
    }

    /** 
     * Inserts a stop to route, shows confirm dialog with option to
     * start navigating right away
     */
    public static void addWaypoint(boolean closeDialog, RouteItem waypoint)
    {
        // Rejects a waypoint that lies under 30 by distanceTo from the current position.
        if (waypoint.location.distanceTo(Lightpilot.locator.position) < 30)
        {
            Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[357], null);
            return;
        }
        
    	RouteEditScreen red = (RouteEditScreen) Lightpilot.getView(39);
        red.loadItems();
    	Vector items = red.items;

        int size = items.size();
    	// With 10 or more stops already present nothing is added, so the list holds at most 10
    	// stops after the insertion.
    	if (size > 9) // at most 10 stops
        {
    		Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[496], null);
    		return;
    	}
    	
    	// don't allow waypoints too close to each other
    	for (int i = Lightpilot.navigation.getRoute().getNextStopIndex(); i < size; i++)
    	{
        	// Only stops from the route's next stop index onward are compared, so a waypoint may
        	// lie near a stop that is already passed.
        	RouteItem stop = (RouteItem) items.elementAt(i);
			if (waypoint.location.distanceTo(stop.location) < 30)
			{
			    Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[430], null);
			    return;
			}
    	}
        	
        red.insertItem(waypoint); // inserts at the cheapest position
        red.refreshItems();       // needed to show what we just added
        // If the edit screen is already on top, focus moves to the list in place; otherwise a
        // confirm dialog naming the stop is shown with this screen as its target, and the title
        // depends on whether navigation is running.
        if (Lightpilot.getViewType() == 39)
        {
            red.setFocus(1);
            Lightpilot.navigateTo(39, closeDialog);
        }
        else
        {
    		red.setFocus(0);
    		red.list.setSelectedIndex(0);
            String title = Lightpilot.navigation.isNavigating() ? 
            				StringTable.strings[145] : 
            				StringTable.strings[144];
            String msg = NavigationUtils.fillFirstArg(StringTable.strings[429], 
                                       waypoint.getName());
    
            Lightpilot.showDialog(new ConfirmDialog(title, msg, StringTable.strings[151], StringTable.strings[157],
            					   red, (short) 2, (short) 7, (short) 7, null));
        }
    } 

    public static void close()
    {
    	RouteEditScreen red = (RouteEditScreen) Lightpilot.getView(39);
    	// Leaves the view only if it is the current one, then discards the copy and cached results
    	// so the next loadItems copies the route again.
    	if (Lightpilot.getViewType() == 39) Lightpilot.popHistory();
        red.items = null;
        red.cachedResults = null;
    } 

    // PRIVATE METHODS ------------------------------- 
    private void loadItems()
    {
        if (items == null) 
        {
            items = new Vector();
            Route route = Lightpilot.navigation.getRoute();
            if (route != null)
            {
                // routeStart is kept with the copy and passed to both the route info request and
                // the final route request.
                routeStart = route.routeId;
                int size = route.getStops().size();
                for (int i = 0; i < size; i++)
                    items.addElement(route.getStops().elementAt(i));
            }
        }
    }
    
    private void insertItem(RouteItem stop)
    {
        Route route = Lightpilot.navigation.getRoute();
		// Picks the slot before the stop with the smallest detour, never earlier than the next
		// stop index. A result of -1, when no upcoming stop exists, appends the waypoint at the
		// end.
		int insertPos = cheapestInsertPos(Lightpilot.locator.position, items, stop,
		                                  (route != null ? route.getNextStopIndex() : 0));
		if (insertPos == -1)
		    insertPos = items.size();
		items.insertElementAt(stop, insertPos);
		list.setSelectedIndex(insertPos);
		selectedItem = stop;
    	// Makes paint request distances for the new list.
    	cachedResults = null;
    }
    
    /**
     * An unchanged route is referentially identical to the one navigating.
     * @return true if route under edit is referentially identical to
     * the active route, false otherwise
     */
    private boolean isUnchanged()
    {
        // With no copy yet, one is loaded; a fresh copy equals the route, so the answer is true.
        if (items == null)
        {
            loadItems();
            return true;
        }
        else
        {
            Vector navigating = Lightpilot.navigation.getRoute().getStops();
            int size;
            // Equal only when the sizes match and every position holds the same object, so a
            // reorder or an inserted stop counts as a change.
            if ((size = navigating.size()) == items.size())
            {            
                boolean result = true;
                for (int i = 0; i < size; i++)
                    result = result && navigating.elementAt(i) == items.elementAt(i);
                return result;
            }
            return false;
        }
    }
    
    private void removeSelected()
    {
        if (selectedItem != null)
        {
            items.removeElement(selectedItem);
            refreshItems();
        }
    }
        
    // PUBLIC METHODS
    public RouteEditScreen(MainCanvas host) 
    {
        super(host, 3, 39);
        title = StringTable.strings[67];
        closable = false;
        list = new ListBox(this, true);
        list.wrapAround = false;
        addItem(list);

        addButton = new Button(this, StringTable.strings[146], (short) 2);
        addItem(addButton);
    }

    private int hashItems(Vector items)
    {
    	// Each step doubles the running sum, so earlier stops are weighted more and the order
    	// matters: for hashes a then b the result is (2a + b) * 2 = 4a + 2b, while b then a gives
    	// 4b + 2a.
    	int h = 0;
    	for (int i = 0; i < items.size(); i++)
    	{
    	    RouteItem stop = (RouteItem) items.elementAt(i);
    		h += stop.location.hashCode();
    		h *= 2;
    	}
    	
    	return h;
    }
    
    /** 
     * Rebuilds the list from the stops under edit
     */
    public void refreshItems()
    {
    	if (items == null)
            return;
        
        // the hash is used to validate a route result
        itemsHash = hashItems(items);
    	
    	int size = items.size();
        Vector viewItems = new Vector();
        // The changed flag goes into every row, which then shows fetched values instead of the
        // navigation's live distances.
        boolean changed = !isUnchanged();
        Route route = Lightpilot.navigation.getRoute();
        for (int i = 0; i < size; i++)
        {
            RouteItem stop = (RouteItem) items.elementAt(i);
            boolean isLast = i == size - 1;
            // Stops not in the active route get the new-flag overlay in paint.
            boolean hasFlag = route.contains(stop);
            viewItems.addElement(new StopItem(stop, i, isLast, hasFlag, changed));
        }
        
        list.setItems(viewItems);
    } 

    // SCREEN ------------------------------------- 
    public void onCode(short command)
    {
        int selectedIndex = list.getSelectedIndex();
        
        switch (command)
        {
	    	// Confirms the edit. A changed list sends only the stops from the next stop index on,
	    	// so passed stops are dropped, and requests a route to the last of them from
	    	// routeStart; an unchanged list just goes back.
	    	case 2:
			    if (!isUnchanged())
		    	{
		    	    Vector stops = new Vector();
		    	    Route route = Lightpilot.navigation.getRoute();
		    	    for (int i = route != null ? route.getNextStopIndex() : 0; i < items.size(); i++)
		    	        stops.addElement(items.elementAt(i));
		    	    // If no upcoming stop is left, nothing is sent and the screen stays.
		    	    if (stops.isEmpty()) break;
	            	Lightpilot.navigation.stops = stops;
		            	Lightpilot.navigation.requestRoute((RouteItem) stops.lastElement(), routeStart, false);
		    	}
		    	else
                    Lightpilot.goBack(5);
		    	break;
		    	
	        case 7:
	            removeSelected();
	            break;
	            
	        // Back: a changed list asks for confirmation, whose code 62 leaves and discards the
	        // copy, while an unchanged one only pops the view.
	        case 0:
                if (!isUnchanged())
                {
                    Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[157],
                                         StringTable.strings[432],
                                         StringTable.strings[151], StringTable.strings[157], 
                                         this, (short) 62, (short) -1, (short) -1, null));
                }
                else
                {
                	Lightpilot.popHistory();
                }
                break;
                
            case 62:
                Lightpilot.goBack(5);
                close();
                break;

            // Builds the context menu for the selected stop; with a single stop it opens that
            // stop's destination view directly instead.
            case 1:
                Vector menuItems = new Vector();
                if (items.size() == 1)
                {
                    onCode((short) 13);
                    break;
                }
                
                menuItems.addElement(ActionCommand.create(StringTable.strings[230], (short) 13, 1));
                
                StopItem item = (StopItem) list.getSelectedItem();
                // Move and delete are offered only for upcoming stops (state 0). Move up also
                // needs the previous row to be upcoming, so a stop can't land before a passed one,
                // and move down is hidden on the last row.
                if (item.getState() == 0)
                {
                    StopItem prev = selectedIndex == 0 ? null :
                                    (StopItem) list.getItem(selectedIndex - 1);
                                    
                    if (prev != null && prev.getState() == 0)
                        menuItems.addElement(ActionCommand.create(StringTable.strings[241], (short) 147, 1));
                        
                    if (selectedIndex != list.getCount() - 1)
                        menuItems.addElement(ActionCommand.create(StringTable.strings[240], (short) 148, 1));
                        
                    if (items.size() > 1)
                        menuItems.addElement(ActionCommand.create(StringTable.strings[159], (short) 12, 1));
                }
            
                if (menuItems.size() > 0)
                {
                    ContextMenu menu = new ContextMenu(this);
                    for (int i = 0; i < menuItems.size(); i++)
                        menu.addItem(((ActionCommand) menuItems.elementAt(i)).getLabel(), null, ((ActionCommand) menuItems.elementAt(i)).actionCode);
                    Lightpilot.showDialog(menu);
                }
                break;

	        // Asks before deleting; the dialog's code 38 performs the removal.
	        case 12:
	            RouteItem stop = (RouteItem) items.elementAt(selectedIndex);
	            Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[159],
	                                 NavigationUtils.fillFirstArg(StringTable.strings[431], stop.getName()),
	                                 StringTable.strings[149], StringTable.strings[150], this,
	                                 (short) 38, (short) -1, (short) -1, null));
	            break;
	            
            case 38:
                items.removeElementAt(selectedIndex);
                cachedResults = null;
                refreshItems();
                // Clamps the selection when the last row was removed, e.g. deleting index 3 of
                // four rows leaves three and selects index 2.
                list.setSelectedIndex(Math.min(selectedIndex, list.getCount() - 1));
                updateDisplay(false);
                break;

	        case 147:
	            // Swaps the selected stop with the one above and keeps it selected at its new
	            // index.
	            Object o = items.elementAt(selectedIndex);
	            items.removeElementAt(selectedIndex);
	            items.insertElementAt(o, selectedIndex - 1);
                // Dropping cachedResults makes paint send a new route request for the new
                // order.
                cachedResults = null;
                refreshItems();
	            list.setSelectedIndex(selectedIndex - 1);
	            updateDisplay(false);
	            break;
	            
            case 148:
                // Swaps with the stop below; the menu offers this only when the row is not the
                // last.
                o = items.elementAt(selectedIndex);
                items.removeElementAt(selectedIndex);
                items.insertElementAt(o, selectedIndex + 1);
                cachedResults = null;
                refreshItems();
                list.setSelectedIndex(selectedIndex + 1);
                updateDisplay(false);
                break;
                
            case 13:
                item = (StopItem) list.getSelectedItem();
                DestinationScreen.showDestination(item.stop, true);
                break;

            case 18:
                Lightpilot.showDialog(new ContextMenu(Lightpilot.getView(5)));
                break;

            case 149:
                Lightpilot.navigateTo(39, true);
                break;
        }
    }

	public boolean handleKey( int keyCode, boolean repeated ) 
	{
	    // This exact non-repeated key opens the delete confirmation for an upcoming stop when more
	    // than one stop exists, and returns false without passing the key to Page.
	    if (keyCode == 268435206 && !repeated)
	    {
            if (items.size() > 1 && ((StopItem) list.getSelectedItem()).getState() == 0)
                onCode((short) 12);
            return false;
	    }
		return super.handleKey(keyCode, repeated);
	}

    public void paint(Graphics g)
    {
    	
        boolean changed = !isUnchanged();
        
        // Sends a request only for an edited list that has neither a result nor the failure
        // marker, and only when no request is pending.
        if (cachedResults == null && pendingRequest == null && changed)
        {
            pendingRequest = ServerRequest.createRouteInfoRequest(Lightpilot.locator.position,
                      						items, routeStart, itemsHash, this);
        }

    	// Layout and the commands are redone only when the button's visibility flips.
    	if (addButton.visible != changed)
		{
    		addButton.visible = changed;
    		layout();
	    // Both command sets send code 0 from the first command; only its label follows the edit
	    // state.
	    if (changed)
	        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[157], (short) 0, 1), 
	        		ActionCommand.create(StringTable.strings[153], (short) 1, 2) };
	    else
	        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 1), 
	        		ActionCommand.create(StringTable.strings[153], (short) 1, 2) };
	    midlet.refreshCommands();
		}

		super.paint(g);
    }

    public void onData(int type, Object result)
    {
        pendingRequest = null;
        cachedResults = (Object[]) result;
        
        // A hash that differs from itemsHash means the list changed after the request was sent.
        if (((Integer) cachedResults[0]).intValue() != itemsHash)
        {
            cachedResults = null;
            // result for an outdated list, just ignore
        }
        else
        {
            int size = list.getCount();
            for (int i = 0; i < size; i++)
            {
                StopItem item = (StopItem) list.getItem(i);
                // Element i+1 holds distance, duration and address for list item i.
                Object[] stopInfo = (Object[]) cachedResults[i+1];
                item.distance = ((Integer) stopInfo[0]).intValue();
                item.duration = ((Integer) stopInfo[1]).intValue();
                item.setAddress((Address) stopInfo[2]);
                // Unnumbered rows show the fetched distance and duration instead of the
                // navigation's live values.
                item.setNumbered(false);
            }
        }
        
        updateDisplay(false);
    }
    
    public void onEvent(int type, int errorCode, Object errorString)
    {
        // A non-null marker stops paint from requesting again until an edit clears
        // cachedResults. Items keep showing "...".
        cachedResults = new Object[] {""};
        pendingRequest = null;
        updateDisplay(false);
    }
    
    public void layout()
    {
        int scrWidth = width;
        // The list fills the area below a 27 px header. With the button shown and, say, height 320
        // and lineHeight 20, the button sits at y 296 and the list is 296 - 27 - 5 = 264 high.
        int top = 26 + 1;
        int listHeight = height - top;
        
        if (addButton.visible)
        {
            int buttonY = height - (ListScreen.lineHeight + 4);
            // The button is at least a third of the screen wide, or its label width plus 8 if that
            // is larger, and it is centered.
            int buttonWidth = Math.max(scrWidth / 3, ListScreen.titleStyle.measureWidth(addButton.label) + 8);
            listHeight = buttonY - top - 1 - 4;

            addButton.setBounds((scrWidth - buttonWidth) / 2, buttonY, buttonWidth, ListScreen.lineHeight);
            list.showBottomLine = true;
        }
        else
        {
            list.showBottomLine = false;
        }
        list.setBounds(0, top, scrWidth, listHeight);
    }
	
    /**
     * List row for one stop. distance and duration stay -1 until onData fills them, and rows show
     * "..." while either is missing.
     */
    private class StopItem implements ListItem
    {
        private RouteItem stop = null;
        
        public int  distance = -1;
        public int  duration = -1;
        public int  index    = -1;
        private boolean last     = false;
        private boolean numbered = true;
        private boolean hasFlag  = true;
        private Calendar time   = null;
        private boolean hasDeparture = false;
        private boolean hasArrival = false;
        private boolean changed = false; 
        
        private StopItem(RouteItem stop, int index, boolean last, boolean hasFlag, boolean changed)
        {
            this.stop = stop;
            this.index = index;
            this.last = last;
            this.hasFlag = hasFlag;
            this.changed = changed;
            resolveTimes();
        }
        
        private void resolveTimes()
        {
            // Only passed stops, those before the next stop index, get a time, and an arrival time
            // wins over a departure time.
            if (index < Lightpilot.navigation.getRoute().getNextStopIndex())
            {
                if (Lightpilot.navigation.getRoute().arrivalTimes.containsKey(stop))
                {
                    time = Calendar.getInstance();
                    time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().arrivalTimes.get(stop)).longValue()));
                    hasArrival = true;
                }
                else if (Lightpilot.navigation.getRoute().departureTimes.containsKey(stop))
                {
                    time = Calendar.getInstance();
                    time.setTime(new Date(((Long) Lightpilot.navigation.getRoute().departureTimes.get(stop)).longValue()));
                    hasDeparture = true;
                }
            }
        }
        
        public void setAddress(Address address)
        {
            // The stop object is shared with the active route, so the address and name change there
            // too. An existing address is never replaced.
            if (stop.detail == null && address != null)
            {
                stop.detail = address;
                // replace the placeholder name with the address's label
                if (StringTable.strings[33].equals(stop.getName()))
                    stop.setName(address.getDisplayName());
            }
        }
        
        public String toString()
        {
        	return stop.toString();
        }
        
        public boolean isHighlighted()
        {
            return stop.isHighlighted();
        }
        
        public int getState()
        {
        	// 0 marks an upcoming stop and 2 a passed one; onCode and handleKey allow editing only
        	// for 0.
        	return index >= Lightpilot.navigation.getRoute().getNextStopIndex() ? 0 : 2;
        }
        
        public short getIconId()
        {
            return stop.iconType;
        }

        public boolean isExpandable()
        {
            return false;
        }

        public String getSubtext()
        {
            String time = getSecondaryText();
            // Joins the detail text and the duration text with two spaces; stops with a recorded
            // time have no duration text.
            return time == null ? getDetailText() : getDetailText() + "  " + time;
        }

        public String getDetailText()
        {
            // A recorded time replaces the distance. Otherwise an unedited, numbered row asks
            // navigation for the live distance to its index, and any other row shows the fetched
            // value, or "..." until both values arrive.
            if (hasArrival)
                return NavigationUtils.fillFirstArg(StringTable.strings[497], NavigationUtils.formatTime(time));
            else if (hasDeparture)
                return NavigationUtils.fillFirstArg(StringTable.strings[498], NavigationUtils.formatTime(time));
            
            String s = StringTable.strings[19] + ": ";
            if (numbered && !changed)
            {
                s += NavigationUtils.formatDistanceDetailed(Math.abs(Lightpilot.navigation.getDistanceTo(index)), false);
            }
            else
            {
                if (distance == -1 || duration == -1)
                    s += "...";
                else
                    s += NavigationUtils.formatDistanceDetailed(distance, false) + " ";
            }
            return s;
        }
        
        public String getSecondaryText()
        {
            if (hasArrival || hasDeparture)
                return null;
            
            String s = StringTable.strings[18] + ": ";
            // Follows the same rule as getDetailText, but for duration.
            if (numbered && !changed)
            {
                s += NavigationUtils.formatDuration(Math.abs(Lightpilot.navigation.getDurationTo(index)), false);
            }
            else
            {
                if (distance == -1 || duration == -1)
                    s += "...";
                else
                    s += NavigationUtils.formatDuration(duration, false);
            }
            return s;
        }
        
        public void setNumbered(boolean numbered)
        {
            this.numbered = numbered;
        }
        
        public int getType()
        {
        	return 1;
        }

        public void paint(Graphics g, int x, int y, int anchor)
        {
            stop.paint(g, x, y, anchor);
            if (!hasFlag)
                g.drawImage(Skin.loadIcon("newFlagOverlay_22x22"), x, y, anchor);
        }
    }

	public int getMode()
	{
		return 0;
	}
	
    private int cheapestInsertPos(GeoPoint origin, Vector points, RouteItem waypoint, int startAfter)
    {
		// The detour for slot i is d(p1, w) + d(w, p2) - d(p1, p2). With p1 to p2 at 1000, p1 to w
		// at 600 and w to p2 at 500, the cost is 100. The slot after the last stop is never
		// scored, and -1 is returned when startAfter >= size.
		int bestPos = -1;
        int bestDistance = Integer.MAX_VALUE;
        int size = points.size();
        GeoPoint pos = waypoint.location;

		for (int i = startAfter; i < size; i++)
		{
			// For the first slot the leg starts at the given origin, which is the current
			// position.
			GeoPoint p1 = i == 0 ? origin : ((RouteItem) points.elementAt(i - 1)).location;
			GeoPoint p2 = ((RouteItem) points.elementAt(i)).location;
   			int dist = p1.distanceTo(pos) + pos.distanceTo(p2) - p1.distanceTo(p2);
			if (dist < bestDistance)
			{
				bestPos = i;
				bestDistance = dist;
			}
		}

    	return bestPos;
	}
}
