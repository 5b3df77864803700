/*
 * Captures route and trip figures into static fields, opens view 17, and renders them as a
 * label/value text block inside a scroll view with an optional centred button. showRouteInfo must
 * run first, since paint reads only the statics it sets. onShow sets the title from the guided
 * flag, fills the third menu slot from collectMenuItems, and builds the content by calling paint
 * with no Graphics. FIRE or 0 leaves the screen, either to the map or back through history.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;

/**
 * Shows a snapshot of the route: name, route type, time, distance and optional speeds.
 */
public class RouteInfoScreen
extends Page
{
	private Scrollbar infoView;
	/**
	 * Static so the values captured by showRouteInfo carry over into the screen instance that
	 * paint runs on.
	 */
	private static boolean fromMap;
	private static boolean guided;
	private static RouteItem route;
	private static String routeType;
	private static int distance;
	private static int routeTime;
	private static int maxSpeed;
	private static int avgSpeed;
	private boolean showExtras;
	private TextPainter labelFont;
	private Button actionButton;
	
	
	public static void showRouteInfo(boolean guided, boolean fromMap)
	{
		RouteInfoScreen.guided = guided;
		RouteInfoScreen.fromMap = fromMap;
		// A route must be present. A null route throws here.
		Route r = Lightpilot.navigation.getRoute();
		route = Lightpilot.navigation.getRoute().destination;
		avgSpeed = PositionTracker.getAverageSpeed();
		maxSpeed = PositionTracker.maxSpeed;
		routeType = Route.getOptionName(r.routeId);
		routeTime = PositionTracker.getDriveSeconds();
		distance = r.distance;
		// Unguided routes show the distance still to go: the total distance less what has been
		// travelled.
		if(!guided)
			distance -= Lightpilot.navigation.getTravelled();
		boolean gpsActive = Settings.tripActive;
		boolean haveLocator = Settings.tripActive && Settings.tripStartedByRoute;
		// A trip is started here only when one is active and was started by a route.
		if(haveLocator)
			PositionTracker.startTrip();
		Lightpilot.navigateTo(17, false);
	}

	public RouteInfoScreen(MainCanvas display)
	{
		super(display, 2, 17);
		infoView = null;
		showExtras = true;
		labelFont = ListScreen.scrollMetrics;
		actionButton = null;
		infoView = new Scrollbar(this);
		addItem(infoView);
		// For German the speed section is left out, and so are its labels' widths in the value
		// column.
		showExtras = !Settings.language.equals("de");
		title = "";
		// The third slot is left empty here and is filled or cleared by onShow.
		menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[151], (short)0, 1, true, 2), ActionCommand.create(StringTable.strings[143], (short)66, 2), null };
	}

	public void layout()
	{
		// Space is taken from the bottom up: first the corner area, then, if there is a button, a
		// line height plus 8 px for it and 4 px more; the scroll view fills from y 26 to what
		// remains. The button is at least a third of the width, or its label plus 6 px if that is
		// wider.
		int dy = height - MainCanvas.getCornerHeight();
		if(actionButton != null)
		{
			int bw = Math.max(ListScreen.scrollMetrics.measureWidth(actionButton.label) + 6, width / 3);
			dy -= 8 + ListScreen.lineHeight;
			actionButton.setBounds((width - bw) / 2, dy, bw, ListScreen.lineHeight);
			dy -= 4;
		}
		infoView.setBounds(0, 26, width, dy - 26);
	}

	public void onShow()
	{
		title = guided ? StringTable.strings[51] : StringTable.strings[176];
		Vector items = collectMenuItems();
		menuItems[2] = items.size() > 0 ? (ActionCommand) items.elementAt(0) : null;
		// Passing null only rebuilds the text block; nothing is drawn.
		paint(null);
		focusFirst();
	}

	public Vector collectMenuItems()
	{
		Vector ret = new Vector();
		// At most one entry: command 87 while a trip is active, otherwise command 88 when the
		// tracked route has a length above zero.
		if(Settings.tripActive)
			ret.addElement(ActionCommand.create(StringTable.strings[198], (short)87, 2));
		else
		if(PositionTracker.getRouteLength() > 0)
			ret.addElement(ActionCommand.create(StringTable.strings[201], (short)88, 2));
		return ret;
	}

	public void paint(Graphics g)
	{
		int valueOffset = 0;
		int minValueOffset = 0;
		// The route type shares the label's line only when both fit within width - 8. Only then
		// does its label count toward the value column.
		boolean routeAndDestOnSameLine = labelFont.measureWidth((new StringBuffer()).append(StringTable.strings[15]).append(":").toString()) + ListScreen.scrollMetrics.measureWidth(routeType) < width - 8;
		if(routeAndDestOnSameLine)
			minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[15]), minValueOffset);
		minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[16]), minValueOffset);
		minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[17]), minValueOffset);
		minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[6]), minValueOffset);
		if(showExtras)
		{
			minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[40]), minValueOffset);
			minValueOffset = Math.max(labelFont.measureWidth(StringTable.strings[26]), minValueOffset);
		}
		// Values line up 16 px past the widest label; e.g. a widest label of 60 on a 240 px screen
		// puts values at 76 and leaves 240 - 76 - 5 = 159 px for them.
		valueOffset = minValueOffset + 16;
		TextBlock tb = new TextBlock(ListScreen.scrollMetrics, width - 16);
		int availableValueWidth = (width - valueOffset - 4) - 1;
		if(guided)
		{
			tb.layout(StringTable.strings[303], ListScreen.titleStyle);
			tb.addSpacing(4);
		}
		if(route != null)
		{
			String routeName = route.getName();
			// A name narrower than the value space goes in the value column; a longer one is
			// indented 16 px and its label's break flag is set. The route type below falls back to
			// 12 px in the same way.
			boolean goodBreak = ListScreen.scrollMetrics.measureWidth(routeName) < availableValueWidth;
			tb.addSegment((new StringBuffer()).append(StringTable.strings[6]).append(":").toString(), labelFont, 8, !goodBreak);
			tb.addSegment(routeName, ListScreen.scrollMetrics, goodBreak ? valueOffset : 16, true);
		}
		boolean goodBreakDest = ListScreen.scrollMetrics.measureWidth(routeType) < availableValueWidth;
		tb.addSegment((new StringBuffer()).append(StringTable.strings[15]).append(":").toString(), labelFont, 8, !routeAndDestOnSameLine);
		tb.addSegment(routeType, ListScreen.scrollMetrics, goodBreakDest ? valueOffset : 12, true);
		tb.addSegment((new StringBuffer()).append(StringTable.strings[16]).append(":").toString(), labelFont, 8, false);
		tb.addSegment(NavigationUtils.formatDuration(routeTime, false), ListScreen.scrollMetrics, valueOffset, true);
		tb.addSegment((new StringBuffer()).append(StringTable.strings[17]).append(":").toString(), labelFont, 8, false);
		tb.addSegment(NavigationUtils.formatDistanceDetailed(distance, false), ListScreen.scrollMetrics, valueOffset, true);
		if(showExtras)
		{
			// The heading is added once, before the first extra shown. An average speed of -1 or less
			// and a maximum speed of 0 or less are each omitted.
			boolean first = true;
			if(avgSpeed > -1)
			{
				if(first)
				{
					first = false;
					tb.addSpacing(4);
					tb.layout((new StringBuffer()).append(StringTable.strings[24]).append(":").toString(), ListScreen.titleStyle);
				}
				tb.addSegment((new StringBuffer()).append(StringTable.strings[40]).append(":").toString(), labelFont, 8, false);
				tb.addSegment(NavigationUtils.formatSpeed(avgSpeed, true), ListScreen.scrollMetrics, valueOffset, true);
			}
			if(maxSpeed > 0)
			{
				if(first)
				{
					first = false;
					tb.addSpacing(4);
					tb.layout((new StringBuffer()).append(StringTable.strings[24]).append(":").toString(), ListScreen.titleStyle);
				}
				tb.addSegment((new StringBuffer()).append(StringTable.strings[26]).append(":").toString(), labelFont, 8, false);
				tb.addSegment(NavigationUtils.formatSpeed(maxSpeed, true), ListScreen.scrollMetrics, valueOffset, true);
			}
		}
		// Trip statistics are appended while a trip runs, or once a trip has a start time.
		if(Settings.tripActive || Settings.tripStartTime != 0L)
			GpsInfoScreen.drawReportStats(tb);
		infoView.setContent(tb, false);
		// super.paint runs only with a real Graphics; a null one means a content refresh only.
		if(g != null)
			super.paint(g);
	}

	public void onCode(short eventType)
	{
		switch(eventType)
		{
		case 7:
			break;

		case 87:
			// Command 87 starts a trip before opening view 25, command 88 opens it directly, and
			// command 7 is ignored.
			PositionTracker.startTrip();
			Lightpilot.navigateTo(25, true);
			break;

		case 88:
			Lightpilot.navigateTo(25, true);
			break;

		// Unlisted events leave the screen the same way FIRE does.
		default:
			handleKey(Canvas.FIRE, false);
			break;
		}
	}

	public boolean handleKey(int keyCode, boolean pointerEvent)
	{
		if(keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM0)
		{
			// Coming from the map, the map view is opened; otherwise one history step is popped.
			if(fromMap)
				Lightpilot.openView(0);
			else
			{
				Lightpilot.popHistory();
				// The GPS information view is skipped when going back.
				if(Lightpilot.getViewType() == 6)
					Lightpilot.popHistory();
			}
		} else
		{
			return super.handleKey(keyCode, pointerEvent);
		}
		// After leaving, false is returned; all other keys go to the base class.
		return false;
	}
}
