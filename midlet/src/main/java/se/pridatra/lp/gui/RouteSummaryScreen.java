/*
 * Shows a summary after navigation ends, listing destination, route type, drive time, distance and
 * speeds, with optional trip statistics. show() copies the route and tracker figures into static
 * fields and then navigates to view 21, where the shared screen instance reads them. onShow sets
 * the title and the second menu command from the trip state, and calls paint(null) to build the
 * text without drawing it. Leaving with FIRE or 0 returns to view 0 when opened from the menu.
 * Otherwise it pops history, and pops once more if the revealed view has type 6.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Scrollbar;

public class RouteSummaryScreen extends Page
{
	/**
	 * Static so that show() can set them before the screen instance is displayed.
	 */
	private static boolean fromMenu;
	private static boolean arrived;
	
	private static String     routeTypeName;
	private static int        remainingDistance;
	private static int        travelTime;
	private static RouteItem destination;
	private static int        avgSpeed;
	private static int        maxSpeed;
	
	private boolean showSpeeds = true;
	
	private Scrollbar textArea = null;
	
	private TextPainter font = ListScreen.scrollMetrics;

	public static void show(boolean arrived, boolean fromMenu)
	{
		RouteSummaryScreen.arrived  = arrived;
		RouteSummaryScreen.fromMenu = fromMenu;
		
		Route route = Lightpilot.navigation.getRoute();
		destination = Lightpilot.navigation.getRoute().destination;
		avgSpeed = PositionTracker.getAverageSpeed();
		maxSpeed = PositionTracker.maxSpeed;
		routeTypeName     = Route.getOptionName(route.routeId);
		travelTime        = PositionTracker.getDriveSeconds();
		// Arrived: the full route distance. Otherwise the distance covered so far, for example
		// 12000 route minus 4500 remaining gives 7500.
		remainingDistance = route.distance;
		if (!arrived)
		{
			remainingDistance -= Lightpilot.navigation.getRemainingRoute();
		}

		if (Settings.tripActive && Settings.tripStartedByRoute)
		{
			PositionTracker.startTrip();
		}
		
		// Must come after the fields above are set, because onShow and paint read them.
		Lightpilot.navigateTo(21, false);
	}
	
	public RouteSummaryScreen(MainCanvas m)
	{
		super(m, 2, 21);
		// The screen can only be left through its commands and keys.
		closable = false;
		// Slot 1 is filled or cleared in onShow depending on the trip state.
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("OK", (short) 0, 1, true, Command.BACK);
		textArea = new Scrollbar(this);
		addItem(textArea);
		
		showSpeeds = !"nl".equals("de");
	}
	
	public void layout()
	{
		textArea.setBounds(0, 26, width, height - 26 - 0);
	}
	
	public void onShow()
	{
		title = arrived ? "Bestemming bereikt" : "Navigatie be\u00ebindigen";
		if (Settings.tripActive)
		{
			menuItems[1] = ActionCommand.create("Be\u00ebindig", (short) 87, 2);
		}
		else if (PositionTracker.getRouteLength() > 0)
		{
			menuItems[1] = ActionCommand.create("Bewaar reis", (short) 88, 2);
		}
		else
		{
			menuItems[1] = null;
		}
		// A null Graphics builds the text content and skips drawing, so the scrollbar has content
		// before the first real paint.
		paint((Graphics) null);
		focusFirst();
	}
	
	public void paint(Graphics g)
	{
		// Determine the widest label to be displayed.
		int headerWidth = 0;
		boolean inlineType = false;
		// The route type label only sets the column width when the label and name fit on one line.
		if (font.measureWidth("Routetype:") + ListScreen.scrollMetrics.measureWidth(routeTypeName) < width - 6)
		{
			inlineType = true;
			headerWidth = Math.max(font.measureWidth("Routetype"), headerWidth);
		}
		headerWidth = Math.max(font.measureWidth("Rijtijd"), headerWidth);
		headerWidth = Math.max(font.measureWidth("Afstand"), headerWidth);
		headerWidth = Math.max(font.measureWidth("Bestemming"), headerWidth);
		if (showSpeeds)
		{
			headerWidth = Math.max(font.measureWidth("Gem. snelheid"), headerWidth);
			headerWidth = Math.max(font.measureWidth("Max. snelheid"), headerWidth);
		}
		// The 6 px gap separates the label column from the values.
		headerWidth += 6;
		
		TextBlock block = new TextBlock(ListScreen.scrollMetrics, width - 6 - ListScreen.stripeWidth);
		// A value at least this wide is placed at x 9 instead of at the label column.
		int valueWidth = width - headerWidth - 3 - 1;
		if (arrived)
		{
			block.layout("U hebt uw bestemming bereikt.", ListScreen.titleStyle);
			block.addSpacing(5);
		}
		if (destination != null)
		{
			String destDescr = destination.getName();
			boolean breakValue = (ListScreen.scrollMetrics.measureWidth(destDescr) >= valueWidth);
			block.addSegment("Bestemming:", font, 0, breakValue);
			block.addSegment(destDescr, ListScreen.scrollMetrics, breakValue ? 9 : headerWidth, true);
		}
		block.addSpacing(5);
		{
			boolean breakValue = (ListScreen.scrollMetrics.measureWidth(routeTypeName) >= valueWidth);
			block.addSegment("Routetype:", font, 0, !inlineType);
			block.addSegment(routeTypeName, ListScreen.scrollMetrics, breakValue ? 9 : headerWidth, true);
		}
		block.addSegment("Rijtijd:", font, 0, false);
		block.addSegment(NavUtils.formatDuration(travelTime, false), ListScreen.scrollMetrics, headerWidth, true);
		block.addSegment("Afstand:", font, 0, false);
		block.addSegment(NavUtils.formatDistanceWithUnits(remainingDistance, false), ListScreen.scrollMetrics, headerWidth, true);
		if (showSpeeds)
		{
			block.addSpacing(5);
			// A negative average leaves the average row out; the maximum is always listed when
			// speeds are shown.
			if (avgSpeed > -1)
			{
				block.addSegment("Gem. snelheid:", font, 0, false);
				block.addSegment(NavUtils.formatSpeed(avgSpeed, true), ListScreen.scrollMetrics, headerWidth, true);
			}
			block.addSegment("Max. snelheid:", font, 0, false);
			block.addSegment(NavUtils.formatSpeed(maxSpeed, true), ListScreen.scrollMetrics, headerWidth, true);
		}
		// Trip statistics are added while a trip is active or a start time has been recorded.
		if (Settings.tripActive || Settings.tripStartTime != 0L)
		{
			GpsInfoScreen.drawReportStats(block);
		}
		textArea.setContent(block, false);
		if (g != null)
		{
			super.paint(g);
		}
	}
	
	public void onCode(short command)
	{
		switch (command)
		{
		// Command 7 is ignored; every unlisted command, including "OK" (0), acts like FIRE.
		case 7:
			break;
		case 87:
			// "Beëindig" ends by starting the trip afresh before moving to view 25; "Bewaar reis"
			// moves there directly.
			PositionTracker.startTrip();
			Lightpilot.navigateTo(25, true);
			break;
		case 88:
			Lightpilot.navigateTo(25, true);
			break;
		default:
			handleKey(Canvas.FIRE, false);
			break;
		}
	}
	
	public boolean handleKey(int key, boolean repeated)
	{
		if (key == Canvas.FIRE || key == Canvas.KEY_NUM0)
		{
			if (fromMenu)
			{
				Lightpilot.openView(0);
			}
			else
			{
				Lightpilot.popHistory();
				if (Lightpilot.getViewType() == 6)
				{
					// A second pop skips a view of type 6 that would otherwise appear under the
					// summary.
					Lightpilot.popHistory();
				}
			}
			return false;
		}
		else
		{
			return super.handleKey(key, repeated);
		}
	}
}
