/*
 * Presents one waypoint as a row of the route editor's list, supplying its flag icon, style and
 * secondary text. Passed waypoints get an arrival or scheduled time from the route's maps at
 * construction. Upcoming ones show either the live distance or the eta and etd that
 * RouteEditScreen.onEvent fills in after a route-info reply.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

// List row for one waypoint in the route editor
class WaypointItem implements ListItem2
{
	// Waypoint
	private MapItem waypoint = null;
	/**
	 * -1 until a route-info reply sets it; the secondary text waits for both eta and etd.
	 */
	public int eta = -1;
	public int etd = -1;
	public int index = -1;
	private boolean isLast = false;
	private boolean showDistance = true;
	private boolean reachable = true;
	private Calendar arrivalTime = null;
	private boolean isScheduled = false;
	private boolean isArrived = false;
	private boolean changed = false;
	private final RouteEditScreen screen;
	
	WaypointItem(RouteEditScreen screen, MapItem waypoint, int index, boolean isLast, boolean isReachable, boolean changed)
	{
		this.screen = screen;
		this.waypoint = waypoint;
		this.index = index;
		this.isLast = isLast;
		this.reachable = isReachable;
		this.changed = changed;
		loadTimes();
	}
	
	private void loadTimes()
	{
		// Only rows before the route's start index look up times. tags is checked first, so an
		// arrival time wins over a scheduled one, and both maps hold Long millisecond values keyed
		// by the waypoint.
		if(index < Lightpilot.navigation.getRoute().getStartIndex())
		{			
			// Waypoints before the start index may have recorded times
			if(Lightpilot.navigation.getRoute().tags.containsKey(waypoint))
			{
				arrivalTime = Calendar.getInstance();
				arrivalTime.setTime(new Date(((Long)Lightpilot.navigation.getRoute().tags.get(waypoint)).longValue()));
				isArrived = true;
			}
			else if(Lightpilot.navigation.getRoute().attributes.containsKey(waypoint))
			{
				arrivalTime = Calendar.getInstance();
				arrivalTime.setTime(new Date(((Long)Lightpilot.navigation.getRoute().attributes.get(waypoint)).longValue()));
				isScheduled = true;
			}
		}
	}
	
	MapItem getWaypoint()
	{
		return waypoint;
	}
	
	boolean isScheduled()
	{
		return isScheduled;
	}
	
	boolean isArrived()
	{
		return isArrived;
	}
		
	public void applyStatus(Address adr)
	{
		// Attach address data downloaded through route info request
		if(waypoint.address == null && adr != null)
		{
			waypoint.address = adr;
			if(TextTable.texts[33].equals(waypoint.getName()))
			{
				waypoint.setName(adr.getDescription());
			}				
		}		
	}
	
	public int getExtraWidth()
	{
		return MenuList.getPreferredHeight(true);
	}
	
	public void paintItem(MenuList parent, Graphics g, boolean selected, 
			int contentOffsetX, int y, int width, int height)
	{
		parent.paintItem(this, g, selected, true, contentOffsetX, y, width, height);
	}

	public String toString()
	{
		return waypoint.toString();
	}

	public boolean hasIcon()
	{
		return waypoint.hasIcon();
	}

	public int getStyle()
	{
		// Style 0 marks upcoming waypoints and 2 passed ones; the editor offers removal only for
		// style 0.
		return index >= Lightpilot.navigation.getRoute().getStartIndex() ? 0 : 2;
	}

	public short getCommand()
	{
		return waypoint.getCommand();
	}	

	public void setShowDistance(boolean show)
	{
		showDistance = show;
	}
	
	public String getSecondaryText()
	{
		String secondary = "";
		if(isArrived)
		{
			return DrawUtil.formatMessage(510, DrawUtil.formatTime(arrivalTime));
		}
		else if(isScheduled)
		{
			return DrawUtil.formatMessage(511, DrawUtil.formatTime(arrivalTime));
		}
		
		secondary = TextTable.texts[19] + ": ";
		// The live distance is used only for an unchanged list, until a reply calls
		// setShowDistance(false). Otherwise an ellipsis shows until both eta and etd are set, and
		// then eta is formatted.
		if(showDistance && !changed)
		{
			secondary += DrawUtil.formatDistanceUnits(Math.abs(Lightpilot.navigation.getDistanceToWaypoint(index)), false);
		}
		else
		{
			if(eta != -1 && etd != -1)
			{
				secondary += DrawUtil.formatDistanceUnits(eta, false) + " ";
			}
			else
			{
				secondary += "...";
			}
		}
		return secondary;
	}
	
	public void drawIcon(Graphics g, int x, int y, int defaultSize)
	{
		TurnInstruction.drawFlagAt(g, x, y, !isLast, isArrived || isScheduled, index, defaultSize);
		if(!reachable)
			DrawUtil.drawIcon(g, x, y, "newFlagOverlay_26x26", defaultSize); // Mark waypoints not yet in the route
	}

	public int getItemType()
	{
		return 0;
	}

	public String getAltText()
	{
		return null;
	}
}
