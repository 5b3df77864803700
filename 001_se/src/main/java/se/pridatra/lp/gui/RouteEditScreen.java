/*
 * Edits the waypoint list of the active route on one shared editor screen, fetched by id 39, whose
 * static entry points load, add, remove and clear waypoints. The editable list starts as a copy of
 * the route's nodes. It is compared to the route by object identity to decide whether anything
 * changed. Each edit resets savedState, refreshList rebuilds the rows and hashes the list, and
 * paintContent then sends one route-info request whose reply is accepted only if its hash still
 * matches. Committing either leaves the editor or hands the points from the route's start index
 * onward to ProgressScreen2 for recalculation.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ScrollableList;
import se.pridatra.lp.widget.TextButton;

public class RouteEditScreen extends BaseScreen
{
	/**
	 * Editable copy of the route's nodes; null until loadWaypoints runs and again after
	 * clearRoute, so the next load starts over from the route.
	 */
	private Vector waypoints = null;
	private ScrollableList list = null;
	/**
	 * Hash of the list at the last refreshList; server replies carrying a different hash are
	 * dropped in onEvent.
	 */
	private int routeHash = 0;
	private TextButton addButton = null;
	/**
	 * Filled from the route's getType and passed unchanged to the route-info request and to
	 * ProgressScreen2.
	 */
	private int routeStart = 0;
	/**
	 * Set only by insertWaypoint; removeSelected removes this item.
	 */
	private MapItem selectedWaypoint = null;
	/**
	 * Non-null while a route-info request is outstanding, so paintContent does not send a second
	 * one.
	 */
	private ServerRequest pendingRequest = null;
	/**
	 * Last route-info reply; null means the current list has no reply yet, and every edit resets
	 * it so the next paint requests fresh data.
	 */
	private Object[] savedState = null;	
	
	// SHOW
	
	public static void showScreen(boolean animate)
	{
		RouteEditScreen screen = (RouteEditScreen) Lightpilot.getScreen(39);
		// Loading must come before refreshing, because refreshList does nothing while waypoints is
		// null.
		screen.loadWaypoints();
		screen.refreshList();
		screen.selectWidget(screen.list);
		screen.list.setSelectedIndex(0);
		Lightpilot.navigateTo(39, animate);
	}
	
	public static void addWaypoint(boolean animate, MapItem w, boolean append)
	{
		// Check min distance from gps
		if(w.location.roundedDistanceTo(Lightpilot.locator.position) < 30)
		{
			Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[367], null);
		}
		else
		{
			RouteEditScreen screen = (RouteEditScreen) Lightpilot.getScreen(39);
			screen.loadWaypoints();
			Vector waypoints = screen.waypoints;	
			int n = waypoints.size();
			// With ten or more waypoints already in the list a new one is refused.
			if(n > 9)
			{
				Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[509], null);
			}
			else
			{
				// Only waypoints from the route's start index onward are checked for closeness, so
				// passed ones may lie near the new point.
				int startIndex = Lightpilot.navigation.getRoute().getStartIndex();
				// Check distance / other waypoints
				for(int i = startIndex; i < n; i++)
				{
					MapItem other = (MapItem)waypoints.elementAt(i);
					if(w.location.roundedDistanceTo(other.location) < 30)
					{
						Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[440], null);
						return;
					}
				}				
				screen.insertWaypoint(w, append);
				screen.refreshList();
				if(Lightpilot.isInHistory(39))
				{
					// Editor already open: focus the button and show the editor
					screen.selectWidget(screen.addButton);
					Lightpilot.navigateTo(39, animate);
				}
				else
				{
					// Editor not open: select first item and run the route command directly
					screen.selectWidget(screen.list);
					screen.list.setSelectedIndex(0);
					// After the insert the list differs from the route, so command 2 goes straight
					// to recalculation instead of showing the editor.
					screen.handleCommand((short) 2, screen);
				}
			}
		}
	}
	
	public static void clearRoute()
	{
		RouteEditScreen s = (RouteEditScreen) Lightpilot.getScreen(39);
		// Pops the editor only if it is the view shown; dropping waypoints and savedState makes
		// the next load copy the route again.
		if(Lightpilot.getViewType() == 39)
		{
			Lightpilot.popHistory();
		}		
		s.waypoints = null;
		s.savedState = null;
	}

	public static void removeWaypoint(MapItem w)
	{
		RouteEditScreen s = (RouteEditScreen) Lightpilot.getScreen(39);
		s.removeEntry(w);
	}
	
	public static int getWaypointCount()
	{
		RouteEditScreen s = (RouteEditScreen) Lightpilot.getScreen(39);
		// Returns 0 when no editor exists or its list has not been loaded.
		return s == null ? 0 : s.countWaypoints();
	}
	
	private void removeEntry(MapItem w)
	{
		if(waypoints != null)
		{
			// Vector.indexOf matches with equals; a waypoint not in the list leaves everything
			// unchanged.
			int index = waypoints.indexOf(w);
			if(index != -1)
			{
				waypoints.removeElementAt(index);
				savedState = null;
				refreshList();
			}
		}
	}

	private int countWaypoints()
	{
		return waypoints == null ? 0 : waypoints.size();
	}
	
	// Load waypoints from current route (if not loaded yet)
	private void loadWaypoints()
	{
		if(waypoints == null)
		{
			// The new Vector holds the same node objects as the route, so edits leave the route's
			// list alone while sameAsRoute can still compare entries by identity.
			waypoints = new Vector();
			Route r = Lightpilot.navigation.getRoute();
			if(r != null)
			{
				routeStart = r.getType();
				int size = r.getAllNodes().size();
				for(int i = 0; i < size; i++)
				{
					MapItem n = (MapItem) r.getAllNodes().elementAt(i);
					waypoints.addElement(n);
				}				
			}			
		}		
	}
	
	// Insert waypoint in editor
	private void insertWaypoint(MapItem w, boolean append)
	{
		Route r = Lightpilot.navigation.getRoute();
		int index;
		if(append)
		{
			// Add at end of route
			index = waypoints.size();
		}
		else
		{
			// Add between waypoints where the distance pwd is minimal			
			index = findInsertIndex(Lightpilot.locator.position, waypoints, w, r != null ? r.getStartIndex() : 0);
			// -1 comes back when no slot from the start index onward exists, such as with an empty
			// list, and the waypoint is then appended.
			if(index == -1)
			{
				index = waypoints.size();
			}
		}	
		waypoints.insertElementAt(w, index);
		list.setSelectedIndex(index);		
		selectedWaypoint = w;
		savedState = null;
	}

	private boolean sameAsRoute()
	{
		boolean same = false;
		// Calling this with an unloaded list loads it as a side effect and reports no change.
		if(waypoints == null)
		{
			loadWaypoints();
			// Freshly loaded from the route => unchanged
			same = true;
		}		
		else
		{
			// Compare nodes in route with waypoints list
			Vector nodes = Lightpilot.navigation.getRoute().getAllNodes();
			int length = nodes.size();
			if(length == waypoints.size())
			{
				same = true;
				for(int i = 0; i < length; i++)
				{
					// == compares references, so an equal but distinct node counts as a change;
					// lists of different length are never the same.
					same = same && (nodes.elementAt(i) == waypoints.elementAt(i)); 
				}
			}	 
		}
		return same;
	}
	
	private void removeSelected()
	{
		if(selectedWaypoint != null)
		{
			// removeElement removes only the first occurrence.
			waypoints.removeElement(selectedWaypoint);
			savedState = null;
			refreshList();
		}
	}
	
	// NON-STATIC
	
	public RouteEditScreen(GameView view)
	{
		super(view, 3, 39);
		setTitle(TextTable.texts[67]);
		
		// List widget
		list = ScrollableList.create(this);
		addWidget(list);
		
		// Add button
		addButton = new TextButton(this, TextTable.texts[156], (short) 2);
		addWidget(addButton);
	}

	private int computeHash(Vector points)
	{
		int checksum = 0;
		// Each step adds the location hash and then doubles, so order matters: hashes 3 then 5
		// give ((0+3)·2+5)·2 = 22, while 5 then 3 give 26; int overflow wraps.
		for(int i = 0; i < points.size(); i++)
		{
			MapItem item = (MapItem) points.elementAt(i);
			GeoPoint gp = item.location;
			checksum += gp.hashCode();
			checksum *= 2;
		}
		return checksum;
	}
	
	public void refreshList()
	{
		if(waypoints == null)
		{
			return;
		}
		// The hash is taken before rows are built, so a reply for an older list fails the check in
		// onEvent.
		routeHash = computeHash(waypoints);
		int n = waypoints.size();
		Vector list = new Vector();
		
		// Passed to each row as its changed flag; rows of an edited list show server times instead
		// of live distances.
		boolean returnTrip = !sameAsRoute();
		Route route = Lightpilot.navigation.getRoute();
		for(int i = 0; i < n; i++)
		{
			MapItem item = (MapItem)waypoints.elementAt(i);
			boolean isLast = i == n-1;
			// Rows whose node is not yet in the route get an overlay icon.
			boolean isReachable = route.hasNode(item);
			list.addElement(new WaypointItem(this, item, i, isLast, isReachable, returnTrip));
		}
		this.list.setItems(list);
	}

	public void handleCommand(short command, Object source)
	{
		int itemIndex = list.getSelectedIndex();
		switch(command)
		{
			case 0:
				// An edited list asks for confirmation through a dialog whose command 62 leaves
				// the editor and clears the list; an unchanged list simply goes back.
				if(!sameAsRoute())
				{
					// New route
					Lightpilot.setScreen(new MessageDialog(TextTable.texts[167], TextTable.texts[442], TextTable.texts[161], TextTable.texts[167], this, (short) 62, (short) -1, (short) -1, null));
				}
				else
				{					
					// Same route
					Lightpilot.popHistory();
				}
				break;
			
			case 1:
				WaypointItem wp = (WaypointItem)list.getSelectedItem();
				// Passes whether the item is the last row and whether it has a recorded or
				// scheduled time, along with its row index.
				ItemDetailScreen.showSingleItem(wp.getWaypoint(), true, 2, 0, itemIndex == waypoints.size()-1, wp.isScheduled() || wp.isArrived(), wp.index);
				break;

			case 2:
				if(sameAsRoute())
				{
					// Current route
					Lightpilot.backTo(4); // quit editing
				}
				else
				{
					// New route => recalculate
					Vector points = new Vector();
					Route route = Lightpilot.navigation.getRoute();
					int startIndex = route != null ? route.getStartIndex() : 0; // Remain on current route if possible
					// Waypoints before the start index are left out of the recalculation.
					for(int i = startIndex; i < waypoints.size(); i++)
					{
						points.addElement(waypoints.elementAt(i));
					}
					ProgressScreen2.show(points, routeStart, false);
				}
				break;
			
			case 7:
				removeSelected();
				break;
			
			case 12:
				MapItem waypoint = (MapItem)waypoints.elementAt(itemIndex);
				// The dialog's confirm command 38 removes the row at the selected index.
				Lightpilot.setScreen(new MessageDialog(TextTable.texts[169], DrawUtil.formatMessage(441, waypoint.getName()), TextTable.texts[159], TextTable.texts[160], this, (short) 38, (short) -1, (short) -1, null));
				break;
			
			case 18:
				Lightpilot.setScreen(new MenuScreen(this, TextTable.texts[165], GuidanceScreen.buildNavOptions(), 0, false));
				break;
				
			case 149:
				Lightpilot.navigateTo(39, true);
				break;
				
			case 38:
				waypoints.removeElementAt(itemIndex);
				savedState = null;
				refreshList();
				// Keeps the selection in range: removing index 2 of 3 rows leaves 2 rows and
				// selects min(2, 1) = 1.
				list.setSelectedIndex(Math.min(itemIndex, list.getItemCount()-1));
				repaint2(false);
				break;
			
			case 62:
				Lightpilot.backTo(4);
				clearRoute();
				break;
			
			default:
				super.handleCommand(command, source);
				break;
		}
	}

	public boolean handleAction(int code, boolean pushed)
	{
		switch(code)
		{
			case 268435206:
				// On release this key opens the remove confirmation and stops; on press it falls
				// through to the base handling.
				if(!pushed)
				{
					handleCommand((short) 12, null);
					return false;
				}
		}
		return super.handleAction(code, pushed);
	}
	
	public void paintContent(Graphics g)
	{		
		boolean route = !sameAsRoute();
		// A request goes out at most once per list version: every edit resets savedState, and an
		// error reply stores a non-null placeholder.
		if(savedState == null && pendingRequest == null && route)
		{
			// Request route info from server (changes when route/waypoints changes)
			pendingRequest = ServerRequest.createRouteInfoRequest(Lightpilot.locator.position, waypoints, routeStart, routeHash, this);
		}
		// Relayout happens only when the button's visibility flips; the button shows only while
		// the list differs from the route.
		if(addButton.visible != route)
		{
			addButton.visible = route;
			layoutContent();
		}
		// Update header message
		if(route)
		{
			setMessage(TextTable.texts[167], (short) 0, TextTable.texts[163], (short) 66);
		}
		else
		{
			setMessage(TextTable.texts[157], (short) 0, TextTable.texts[163], (short) 66);
		}
		super.paintContent(g);
	}

	public void onEvent(ServerRequest source, int eventID, Object data)
	{
		pendingRequest = null;
		savedState = (Object[])data;
		// Slot 0 holds the hash the request was built with, and slot i+1 holds eta, etd and an
		// Address for row i, so the reply needs one slot per row after the first.
		int hash = ((Integer)savedState[0]).intValue();
		if(hash != routeHash)
		{
			// A discarded reply leaves savedState and pendingRequest null, so the next paint asks
			// again for the current list.
			savedState = null;
		}
		else
		{
			int rows = list.getItemCount();
			for(int i = 0; i < rows; i++)
			{
				WaypointItem wp = (WaypointItem) list.getItem(i);
				Object data1[] = (Object[])savedState[i+1];
				wp.eta = ((Integer)data1[0]).intValue();
				wp.etd = ((Integer)data1[1]).intValue();
				wp.applyStatus((Address)data1[2]);
				// Rows switch from live distances to the server values.
				wp.setShowDistance(false);				
			}
		}
		repaint2(false);
	}
	
	public void onEventWithCode(ServerRequest source, int eventID, int errorCode, Object data)
	{
		// A non-null one-slot placeholder stops paintContent from retrying until the next edit
		// resets savedState.
		savedState = new Object[1];
		savedState[0] = "";
		pendingRequest = null;
		repaint2(false);
	}

	public Vector collectMenuItems()
	{
		Vector commands = new Vector();
		// Removal is offered only when isBusy holds, the selected row is at or after the route's
		// start index (style 0) and more than one waypoint remains.
		if(isBusy() && ((WaypointItem)list.getSelectedItem()).getStyle() == 0)
		{
			if(waypoints.size() > 1)
				commands.addElement(new MenuCommand(TextTable.texts[169], (short) 12));
		}
		if(addButton.visible)
		{
			commands.addElement(new MenuCommand(addButton.getText(), addButton.command));
		}
		commands.addElement(MenuCommand.createDefault(cacheMode));
		return commands;
	}
	
	public int getMenuId()
	{
		return 0;
	}

	public boolean layoutContent()
	{
		int width = getContentEnd();
		int y = padding + 1;
		int scrollLength = viewHeight - y - bottomMargin;
		// Add button
		if(addButton.visible)
		{
			int lineHeight = WidgetPanel.lineHeight;
			// Worked layout: viewHeight 300, bottomMargin 20, lineHeight 20 and padding 4 give y
			// 5, addY 255 and a list height of 255 - 5 - 6 = 244, with the button centred below.
			int addY = viewHeight - bottomMargin - (lineHeight + 5);
			int butWidth = addButton.getPreferredWidth(width/3);
			scrollLength = addY - y - 1 - 5;
			addButton.setBounds((width - butWidth)/2, addY, butWidth, lineHeight);
			list.showBottomLine = true;
		}
		else
		{
			list.showBottomLine = false;
		}
		list.setBounds(0, y, width, scrollLength);
		return false;
	}	

	private int findInsertIndex(GeoPoint current, Vector waypoints, MapItem newItem, int startIndex)
	{
		int length = waypoints.size();
		int bestLength = Integer.MAX_VALUE;
		GeoPoint newGeoPoint = newItem.location;
		int bestIndex = -1;
		// Try to insert the new waypoint in different positions (loop-insert)
		for(int i = startIndex; i < length; i++)
		{
			GeoPoint current1 = i == 0 ? current : ((MapItem)waypoints.elementAt(i-1)).location;
			GeoPoint next1 = ((MapItem)waypoints.elementAt(i)).location;
			// Detour cost of placing the new point between the previous point (the GPS position
			// for slot 0) and point i: with previous-to-next 100, previous-to-new 40 and
			// new-to-next 70 the cost is 10.
			int pwd = current1.roundedDistanceTo(newGeoPoint) + newGeoPoint.roundedDistanceTo(next1) - current1.roundedDistanceTo(next1);
			if(pwd < bestLength)
			{
				bestLength = pwd;
				bestIndex = i;
			}
		}
		return bestIndex;
	}	
}
