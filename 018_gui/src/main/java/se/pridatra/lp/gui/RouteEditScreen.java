package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.RouteRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteIcons;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Icon;
import se.pridatra.lp.util.RouteStop;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ItemList;
import se.pridatra.lp.widget.ListItem;

/**
 * Edits a copy of the active route's stop list. The copy holds the same RouteStop objects, which
 * lets isUnchanged compare by reference. Distances for an edited list come from a RouteRequest
 * matched by itemsHash.
 */
public class RouteEditScreen extends Screen 
{
    private ItemList list = null;
    private ActionButton addButton = null;
    
    private Vector items = null;
    private int itemsHash = 0; 
    private int routeStart = 0; /* where the route will start */
    private RouteStop selectedItem = null;
    
    private RouteRequest pendingRequest = null;
    private Object[] cachedResults = null;
    
    // STATICS ---------------------------------

    public static void showRoute(boolean back)
    {
        // loadItems keeps existing edits. Only close() discards them.
        RouteEditScreen red = (RouteEditScreen) Lightpilot.getScreen(39);
        red.loadItems();
        red.refreshItems();
        red.setFocus(red.list);
        red.list.setSelectedIndex(0);
        Lightpilot.showScreen(39, back);
    }

    /** 
     * Inserts a stop to route, shows confirm dialog with option to
     * start navigating right away
     */
    public static void addWaypoint(boolean back, RouteStop waypoint)
    {
        // A waypoint closer than 30 to the current position is refused, and so is one closer than
        // 30 to any stop not yet passed.
        if (waypoint.point.distanceTo(Lightpilot.gps.position) < 30)
        {
            Lightpilot.showMessage(Strings.texts[5], Strings.texts[357], null);
            return;
        }
        
    	RouteEditScreen red = (RouteEditScreen) Lightpilot.getScreen(39);
        red.loadItems();
    	Vector items = red.items;

        int size = items.size();
    	// At most 10 stops, counting ones already passed.
    	if (size > 9) // at most 10 stops
        {
    		Lightpilot.showMessage(Strings.texts[5], Strings.texts[496], null);
    		return;
    	}
    	
    	// don't allow waypoints too close to each other
    	for (int i = Lightpilot.navigator.getRoute().getNextStopIndex(); i < size; i++)
    	{
        	// Only stops from the next stop index on are checked, so passed stops never block a
        	// nearby waypoint.
        	RouteStop stop = (RouteStop) items.elementAt(i);
			if (waypoint.point.distanceTo(stop.point) < 30)
			{
			    Lightpilot.showMessage(Strings.texts[5], Strings.texts[430], null);
			    return;
			}
    	}
        	
        red.insertItem(waypoint); // inserts at the cheapest position
        red.refreshItems();       // needed to show what we just added
        // If the screen is open, the insertion is shown there. Otherwise a dialog is shown with
        // commands 2, which opens the route sheet, and 7, which runs removeSelected. Command 7
        // removes this waypoint, because insertItem made it selectedItem.
        if (Lightpilot.isOpen(39))
        {
            red.setFocus(red.addButton);
            Lightpilot.showScreen(39, back);
        }
        else
        {
    		red.setFocus(red.list);
    		red.list.setSelectedIndex(0);
            String title = Lightpilot.navigator.isActive() ? 
            				Strings.texts[145] : 
            				Strings.texts[144];
            String msg = StringUtil.format(429, 
                                       waypoint.getName());
    
            Lightpilot.showDialog(new ConfirmDialog(title, msg, Strings.texts[151], Strings.texts[157],
            					   red, (short) 2, (short) 7, (short) 7, null));
        }
    } 

    public static void close()
    {
    	RouteEditScreen red = (RouteEditScreen) Lightpilot.getScreen(39);
    	if (Lightpilot.getCurrentScreenId() == 39) Lightpilot.goBack();
        // Clearing items makes the next loadItems copy the active route again. Clearing
        // cachedResults drops distances computed for the discarded edits.
        red.items = null;
        red.cachedResults = null;
    } 

    // PRIVATE METHODS ------------------------------- 
    private void loadItems()
    {
        if (items == null) 
        {
            items = new Vector();
            Route route = Lightpilot.navigator.getRoute();
            if (route != null)
            {
                // routeStart is sent with every route request and with the route sheet.
                routeStart = route.getStart();
                int size = route.getStops().size();
                for (int i = 0; i < size; i++)
                    items.addElement(route.getStops().elementAt(i));
            }
        }
    }
    
    private void insertItem(RouteStop stop)
    {
        Route route = Lightpilot.navigator.getRoute();
		// Only positions from the next stop on are tried, so a waypoint is never placed among
		// passed stops.
		int insertPos = cheapestInsertPos(Lightpilot.gps.position, items, stop,
		                                  (route != null ? route.getNextStopIndex() : 0));
		items.insertElementAt(stop, insertPos);
		list.setSelectedIndex(insertPos);
		selectedItem = stop;
    	// Makes paintScreen request distances for the new list.
    	cachedResults = null;
    }
    
    /**
     * An unchanged route is referentially identical to the one navigating.
     * @return true if route under edit is referentially identical to
     * the active route, false otherwise
     */
    private boolean isUnchanged()
    {
        // With nothing loaded, the list is loaded from the route and counts as unchanged.
        if (items == null)
        {
            loadItems();
            return true;
        }
        else
        {
            Vector navigating = Lightpilot.navigator.getRoute().getStops();
            int size;
            // The same stops in a different order count as changed, since elements are compared by
            // reference position by position.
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
    public RouteEditScreen(ScreenHost host) 
    {
        super(host, 3, 39);
        setTitle(Strings.texts[67]);
        list = ItemList.create(this);
        addWidget(list);

        addButton = new ActionButton(this, Strings.texts[146], (short) 2);
        addWidget(addButton);
    }

    private int hashItems(Vector items)
    {
    	// The hash is order-sensitive: each step doubles the running sum, so moving a stop changes
    	// it. Equal point sequences give equal hashes.
    	int h = 0;
    	for (int i = 0; i < items.size(); i++)
    	{
    	    RouteStop stop = (RouteStop) items.elementAt(i);
    		h += stop.point.hashCode();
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
        boolean changed = !isUnchanged();
        Route route = Lightpilot.navigator.getRoute();
        for (int i = 0; i < size; i++)
        {
            RouteStop stop = (RouteStop) items.elementAt(i);
            boolean isLast = i == size - 1;
            // Stops not in the active route get the new-flag overlay in paintIcon.
            boolean hasFlag = route.contains(stop);
            viewItems.addElement(new RouteItem(stop, i, isLast, hasFlag, changed));
        }
        
        list.setItems(viewItems);
    } 

    // SCREEN ------------------------------------- 
    public void handleCommand(short command, Object param)
    {
        int selectedIndex = list.getSelectedIndex();
        
        switch (command)
        {
	    	case 2:
			    // Only the stops from the next stop on are sent, so passed stops are not routed
			    // again. An unchanged route just returns to screen 4.
			    if (!isUnchanged())
		    	{
		    	    Vector stops = new Vector();
		    	    Route route = Lightpilot.navigator.getRoute();
		    	    for (int i = route != null ? route.getNextStopIndex() : 0; i < items.size(); i++)
		    	        stops.addElement(items.elementAt(i));
	            	RouteSheet.show(stops, routeStart);
		    	}
		    	else
                    Lightpilot.returnTo(4);
		    	break;
		    	
	        case 7:
	            removeSelected();
	            break;
	            
	        case 0:
                // Leaving with edits asks first. Confirming sends 62, which also discards the
                // edits through close().
                if (!isUnchanged())
                {
                    Lightpilot.showDialog(new ConfirmDialog(Strings.texts[157],
                                         Strings.texts[432],
                                         Strings.texts[151], Strings.texts[157], 
                                         this, (short) 62, (short) -1, (short) -1, null));
                }
                else
                {
                	Lightpilot.goBack();
                }
                break;
                
            case 62:
                Lightpilot.returnTo(4);
                close();
                break;

            case 1:
                Vector menuItems = new Vector();
                // With one stop, the menu is skipped and that stop's details are shown directly.
                if (items.size() == 1)
                {
                    handleCommand((short) 13, param);
                    break;
                }
                
                menuItems.addElement(new MenuEntry(Strings.texts[230], (short) 13));
                
                RouteItem item = (RouteItem) list.getSelectedItem();
                // Reorder and remove are offered only for stops not yet passed. Moving up also
                // requires the previous stop to be unpassed, so passed stops keep their order.
                if (item.getState() == 0)
                {
                    RouteItem prev = selectedIndex == 0 ? null :
                                    (RouteItem) list.getItem(selectedIndex - 1);
                                    
                    if (prev != null && prev.getState() == 0)
                        menuItems.addElement(new MenuEntry(Strings.texts[241], (short) 147));
                        
                    if (selectedIndex != list.getItemCount() - 1)
                        menuItems.addElement(new MenuEntry(Strings.texts[240], (short) 148));
                        
                    if (items.size() > 1)
                        menuItems.addElement(new MenuEntry(Strings.texts[159], (short) 12));
                }
            
                if (menuItems.size() > 0)
                    Lightpilot.showDialog(new OptionsMenu(this, Strings.texts[152], menuItems, 0, false));
                break;

	        case 12:
	            RouteStop stop = (RouteStop) items.elementAt(selectedIndex);
	            Lightpilot.showDialog(new ConfirmDialog(Strings.texts[159],
	                                 StringUtil.format(431, stop.getName()),
	                                 Strings.texts[149], Strings.texts[150], this,
	                                 (short) 38, (short) -1, (short) -1, null));
	            break;
	            
            case 38:
                items.removeElementAt(selectedIndex);
                cachedResults = null;
                refreshItems();
                // Clamping keeps the selection on the new last item when the last item was
                // removed.
                list.setSelectedIndex(Math.min(selectedIndex, list.getItemCount() - 1));
                refresh(false);
                break;

	        case 147:
	            Object o = items.elementAt(selectedIndex);
	            items.removeElementAt(selectedIndex);
	            items.insertElementAt(o, selectedIndex - 1);
                // Dropping cachedResults makes paintScreen send a new route request for the new
                // order.
                cachedResults = null;
                refreshItems();
	            list.setSelectedIndex(selectedIndex - 1);
	            refresh(false);
	            break;
	            
            case 148:
                o = items.elementAt(selectedIndex);
                items.removeElementAt(selectedIndex);
                items.insertElementAt(o, selectedIndex + 1);
                cachedResults = null;
                refreshItems();
                list.setSelectedIndex(selectedIndex + 1);
                refresh(false);
                break;
                
            case 13:
                item = (RouteItem) list.getSelectedItem();
                WaypointInfoScreen.show(item.stop, true, 2, 0, selectedIndex == items.size() - 1, 
                               item.hasDeparture || item.hasArrival, item.index);
                break;

            case 18:
                Lightpilot.showDialog(new OptionsMenu(this, Strings.texts[155], MainMenu.getEntries(), 0, false));
                break;

            case 149:
                Lightpilot.showScreen(39, true);
                break;

    		default:
    		    super.handleCommand(command, param);
        }
    }

	public boolean handleKey( int keyCode, boolean repeated ) 
	{
	    // Opens the same remove confirmation as the menu entry, once per press.
	    if (keyCode == 268435206 && !repeated)
	    {
            handleCommand((short) 12, null);
            return false;
	    }
		return super.handleKey(keyCode, repeated);
	}

    public void paintScreen(Graphics g)
    {
    	scrollMode = getFocusedWidget() == list && list.getItemCount() > 1 ? list.getScrollMode() : 2;
    	
        boolean changed = !isUnchanged();
        
        // At most one request is in flight. None is sent for an unchanged list, or while a result
        // or failure marker is cached.
        if (cachedResults == null && pendingRequest == null && changed)
        {
            pendingRequest = RouteRequest.create(Lightpilot.gps.position,
                      						items, routeStart, itemsHash, this);
        }

    	// Layout is redone only when the button's visibility flips.
    	if (addButton.visible != changed)
		{
    		addButton.visible = changed;
    		layoutWidgets();
		}
    	
	    if (changed)
	        setSoftkeys(Strings.texts[157], (short) 0, 
	        		Strings.texts[153], (short) 66);
	    else
	        setSoftkeys(Strings.texts[147], (short) 0, 
	        		Strings.texts[153], (short) 66);

		super.paintScreen(g);
    }

    public void onRouteResult(RouteRequest request, int type, Object result)
    {
        pendingRequest = null;
        cachedResults = (Object[]) result;
        
        // Element 0 carries the hash sent with the request, so a mismatch means the list changed
        // in the meantime. Leaving cachedResults null lets the next paint request again.
        if (((Integer) cachedResults[0]).intValue() != itemsHash)
        {
            cachedResults = null;
            // result for an outdated list, just ignore
        }
        else
        {
            int size = list.getItemCount();
            for (int i = 0; i < size; i++)
            {
                RouteItem item = (RouteItem) list.getItem(i);
                // Element i+1 holds distance, duration and icon for list item i.
                Object[] stopInfo = (Object[]) cachedResults[i+1];
                item.distance = ((Integer) stopInfo[0]).intValue();
                item.duration = ((Integer) stopInfo[1]).intValue();
                item.setIcon((Icon) stopInfo[2]);
                // Switches the item from the navigator's live figures to these computed ones.
                item.setNumbered(false);
            }
        }
        
        refresh(false);
    }
    
    public void onRouteFailed(RouteRequest request, int type, int errorCode, Object errorString)
    {
        // A non-null marker stops paintScreen from requesting again until an edit clears
        // cachedResults. Items keep showing "...".
        cachedResults = new Object[] {""};
        pendingRequest = null;
        refresh(false);
    }
    
    public Vector getMenuItems()
    {
        Vector items = new Vector();
        items.addElement(MenuEntry.create(defaultCommand));
        return items;
    }

    public boolean layoutWidgets()
    {
        int scrWidth = getContentWidth();
        int top = titleHeight + 1;
        int listHeight = screenHeight - softkeyHeight - top;
        
        if (addButton.visible)
        {
            // The button sits 4 px above the softkeys, and the list ends 5 px above the button.
            int buttonY = screenHeight - softkeyHeight - (UiState.buttonHeight + 4);
            int buttonWidth = addButton.getPreferredWidth(scrWidth / 3);
            listHeight = buttonY - top - 1 - 4;

            addButton.setBounds((scrWidth - buttonWidth) / 2, buttonY, buttonWidth, UiState.buttonHeight);
            list.hasButton = true;
        }
        else
        {
            list.hasButton = false;
        }
        list.setBounds(0, top, scrWidth, listHeight);
        
        return false;
    }
	
    private class RouteItem implements ListItem
    {
        private RouteStop stop = null;
        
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
        
        private RouteItem(RouteStop stop, int index, boolean last, boolean hasFlag, boolean changed)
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
            // Only passed stops show a time. Arrival takes precedence over departure.
            if (index < Lightpilot.navigator.getRoute().getNextStopIndex())
            {
                if (Lightpilot.navigator.getRoute().arrivalTimes.containsKey(stop))
                {
                    time = Calendar.getInstance();
                    time.setTime(new Date(((Long) Lightpilot.navigator.getRoute().arrivalTimes.get(stop)).longValue()));
                    hasArrival = true;
                }
                else if (Lightpilot.navigator.getRoute().departureTimes.containsKey(stop))
                {
                    time = Calendar.getInstance();
                    time.setTime(new Date(((Long) Lightpilot.navigator.getRoute().departureTimes.get(stop)).longValue()));
                    hasDeparture = true;
                }
            }
        }
        
        public void setIcon(Icon icon)
        {
            // The stop object is shared with the active route, so the icon and name change there
            // too. An existing icon is never replaced.
            if (stop.icon == null && icon != null)
            {
                stop.icon = icon;
                // replace the placeholder name with the icon's label
                if (Strings.texts[33].equals(stop.getName()))
                    stop.setName(icon.getLabel());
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
        	// Returns 0 for stops still ahead and 2 for passed ones.
        	return index >= Lightpilot.navigator.getRoute().getNextStopIndex() ? 0 : 2;
        }
        
        public short getIconId()
        {
            return stop.getIconId();
        }

        public String getDetailText()
        {
            if (hasArrival)
                return StringUtil.format(497, StringUtil.formatTime(time));
            else if (hasDeparture)
                return StringUtil.format(498, StringUtil.formatTime(time));
            
            String s = Strings.texts[19] + ": ";
            // Unedited lists show the navigator's live distance. Edited lists show the routed
            // value, or "..." until both distance and duration have arrived.
            if (numbered && !changed)
            {
                s += StringUtil.formatDistance(Math.abs(Lightpilot.navigator.getDistanceTo(index)), false);
            }
            else
            {
                if (distance == -1 || duration == -1)
                    s += "...";
                else
                    s += StringUtil.formatDistance(distance, false) + " ";
            }
            return s;
        }
        
        public String getSecondaryText()
        {
            if (hasArrival || hasDeparture)
                return null;
            
            String s = Strings.texts[18] + ": ";
            if (numbered && !changed)
            {
                s += StringUtil.formatDuration(Math.abs(Lightpilot.navigator.getDurationTo(index)), false,
                                    1);
            }
            else
            {
                if (distance == -1 || duration == -1)
                    s += "...";
                else
                    s += StringUtil.formatDuration(duration, false, 0);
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

        public void paintIcon(Graphics g, int x, int y, int itemHeight)
        {
            RouteIcons.drawStopIcon(g, x, y, !last, hasArrival || hasDeparture, index, itemHeight);
            if (!hasFlag)
                StringUtil.drawImage(g, x, y, "newFlagOverlay_22x22", itemHeight);
        }
    }

	public int getMode()
	{
		return 0;
	}
	
    /**
     * Returns the index before which inserting waypoint adds the least detour, p1-w + w-p2 -
     * p1-p2. For example, legs of 4 and 8 around a 10 leg cost 2. Position 0 measures from origin.
     * Ties keep the earlier index, and appending after the last stop is never tried. Returns -1
     * when startAfter is not below size.
     */
    private int cheapestInsertPos(GeoPoint origin, Vector points, RouteStop waypoint, int startAfter)
    {
		int bestPos = -1;
        int bestDistance = Integer.MAX_VALUE;
        int size = points.size();
        GeoPoint pos = waypoint.point;

		for (int i = startAfter; i < size; i++)
		{
			GeoPoint p1 = i == 0 ? origin : ((RouteStop) points.elementAt(i - 1)).point;
			GeoPoint p2 = ((RouteStop) points.elementAt(i)).point;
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
