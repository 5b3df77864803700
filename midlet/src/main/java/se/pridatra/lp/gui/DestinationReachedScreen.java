/*
 * Shows an end-of-navigation summary that the static show() prepares before any instance paints
 * it. show() reads the route, destination and speed and time figures from the navigation and
 * PositionTracker into static fields, may end a route-started trip report, and then navigates
 * depending on the state. The page instance turns those statics into label and value rows in a
 * TextBlock held by a Scrollbar. onShow fills the title and the second menu slot. onCode handles
 * the report commands, and FIRE or key 0 leaves the page.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;

/** Shows the destination reached screen and offers to go directly back to the main screen */
public class DestinationReachedScreen extends Page {
	
	/**
	 * Shared between show() and the page instance, so they hold the figures of the most recent
	 * show() call.
	 */
	private static boolean backToMain, arrived;
	private static RouteItem destination;
	private static String routeType;
	private static int routeDistance, routeTime;
	private static int maxSpeed, avgSpeed;
	
	private Scrollbar content = null;
	private boolean showSpeed = true;
	private TextPainter labelFont = ListScreen.scrollMetrics;
	private Button button = null;
	
	public static void show(boolean arrived, boolean backToMain) {
		DestinationReachedScreen.arrived = arrived;
		DestinationReachedScreen.backToMain = backToMain;
		Route route = Lightpilot.navigation.getRoute();
		destination = Lightpilot.navigation.getRoute().destination;
		avgSpeed = PositionTracker.getAverageSpeed();
		maxSpeed = PositionTracker.maxSpeed;
		routeType = Route.getOptionName(route.routeId);
		routeTime = PositionTracker.getDriveSeconds();
		routeDistance = route.distance;
		// A cancelled trip shows only the part of the route covered, e.g. distance 12000 with
		// 4500 remaining gives 7500.
		if (!arrived) routeDistance -= Lightpilot.navigation.getRemainingRoute();
		
		// Read before startTrip() (which ends the running report) so the branch below follows the state at entry.
		boolean wasNavigating = Settings.tripActive;
		// Only a trip that is active and was started by a route is handed to startTrip here.
		if (Settings.tripActive && Settings.tripStartedByRoute) PositionTracker.startTrip();
		
		// An active trip records the destination and goes to view 25, a plain arrival goes to view
		// 17, and a cancelled route without a trip returns to view 0.
		if (wasNavigating) {
			Settings.tripDestination = destination;
			Lightpilot.navigateTo(25, false);
		} else
		if (arrived) {
			Lightpilot.navigateTo(17, false);
		} else {
			Lightpilot.openView(0);
		}
	}
	
	public DestinationReachedScreen(MainCanvas host) {
		super(host, 2, 17);
		content = new Scrollbar(this);
		addItem(content);
		// speed rows are not shown for the German locale
		showSpeed = !"sv".equals("de");
		// The second slot is filled in onShow from getMenuItems.
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Ok", (short)0, 1, true, 2);
	}
	
	public void layout() {
		int bottom = height - MainCanvas.getCornerHeight();
		if (button != null) {
			// The button is at least a third of the width, so at width 240 a 50 pixel label gives
			// 80 pixels, centred at x 80.
			int bw = Math.max(ListScreen.scrollMetrics.measureWidth(button.label) + 6, width / 3);
			bottom -= 10 + ListScreen.lineHeight;
			button.setBounds((width - bw) / 2, bottom, bw, ListScreen.lineHeight);
			bottom -= 5;
		}
		// The scrollable content fills the area below the 26 pixel header down to the button or
		// the corner.
		content.setBounds(0, 26, width, bottom - 26);
	}
	
	public void onShow() {
		title = arrived ? "Destinationen n\u00e5dd" : "Avbryt navigation";
		Vector items = getMenuItems();
		// Becomes null when neither report action applies.
		menuItems[1] = items.size() > 0 ? (ActionCommand) items.elementAt(0) : null;
		// A null Graphics only rebuilds the text content without drawing.
		paint(null);
		focusFirst();
	}
	
	public Vector getMenuItems() {
		Vector items = new Vector();
		// An active trip offers ending the report (87), otherwise a recorded route length above 0
		// offers saving it (88), and otherwise nothing is offered.
		if (Settings.tripActive)
			items.addElement(ActionCommand.create("Avsluta reserapport", (short)87, 2));
		else
		if (PositionTracker.getRouteLength() > 0)
			items.addElement(ActionCommand.create("Spara reserapport", (short)88, 2));
		
		return items;
	}
	
	public void paint(Graphics g) {
		int lw = 0, fitsRow = 0, f = 0;
		// fitsRow records whether the route type label and its value together fit within the width
		// less 10.
		if (labelFont.measureWidth("Typ av rutt:") + ListScreen.scrollMetrics.measureWidth(routeType) < width - 10) {
			fitsRow = 1;
			lw = Math.max(labelFont.measureWidth("Typ av rutt"), lw);
		}
		lw = Math.max(labelFont.measureWidth("Tid"), lw);
		lw = Math.max(labelFont.measureWidth("Str\u00e4cka"), lw);
		lw = Math.max(labelFont.measureWidth("Destination"), lw);
		if (showSpeed) {
			lw = Math.max(labelFont.measureWidth("Medel"), lw);
			lw = Math.max(labelFont.measureWidth("Max"), lw);
		}
		// lw becomes the widest label plus 20 and is the position given to values placed beside
		// their labels.
		lw += 20;
		TextBlock text = new TextBlock(ListScreen.scrollMetrics, width - 20);
		// Width left for a value beside the labels, e.g. width 240 and lw 80 give 154.
		int w = (width - lw - 5) - 1;
		if (arrived) {
			text.layout("Du har n\u00e5tt din destination.", ListScreen.titleStyle);
			text.addSpacing(5);
		}
		if (destination != null) {
			String name = destination.getName();
			// The value is given position lw when it is narrower than w, and 20 otherwise.
			f = ListScreen.scrollMetrics.measureWidth(name) < w ? 1 : 0;
			text.addSegment("Destination:", labelFont, 10, f == 0);
			text.addSegment(name, ListScreen.scrollMetrics, f != 0 ? lw : 20, true);
		}
		f = ListScreen.scrollMetrics.measureWidth(routeType) < w ? 1 : 0;
		// The last argument is true when the route type row does not fit or its value is too wide.
		text.addSegment("Typ av rutt:", labelFont, 10, fitsRow == 0 || f == 0);
		text.addSegment(routeType, ListScreen.scrollMetrics, f != 0 ? lw : 15, true);
		text.addSegment("Tid:", labelFont, 10, false);
		text.addSegment(NavigationUtils.formatDuration(routeTime, false), ListScreen.scrollMetrics, lw, true);
		text.addSegment("Str\u00e4cka:", labelFont, 10, false);
		text.addSegment(NavigationUtils.formatDistanceDetailed(routeDistance, false), ListScreen.scrollMetrics, lw, true);
		if (showSpeed) {
			// missing makes the "Hastighet:" heading appear once, before whichever speed row comes
			// first, and not at all if there is no average (-1 or less) and no maximum (0 or
			// less).
			boolean missing = true;
			if (avgSpeed > -1) {
				if (missing) {
					missing = false;
					text.addSpacing(5);
					text.layout("Hastighet:", ListScreen.titleStyle);
				}
				text.addSegment("Medel:", labelFont, 10, false);
				text.addSegment(NavigationUtils.formatSpeed(avgSpeed, true), ListScreen.scrollMetrics, lw, true);
			}
			if (maxSpeed > 0) {
				if (missing) {
					missing = false;
					text.addSpacing(5);
					text.layout("Hastighet:", ListScreen.titleStyle);
				}
				text.addSegment("Max:", labelFont, 10, false);
				text.addSegment(NavigationUtils.formatSpeed(maxSpeed, true), ListScreen.scrollMetrics, lw, true);
			}
		}
		// Report statistics are added while a trip is active or once a start time has been
		// recorded.
		if (Settings.tripActive || Settings.tripStartTime != 0L) {
			GpsInfoScreen.drawReportStats(text);
		}
		
		content.setContent(text, false);
		if (g != null) super.paint(g);
	}
	
	/**
	 * Command 7 does nothing, 87 ends the report before going to view 25, 88 goes straight there,
	 * and anything else acts as FIRE.
	 */
	public void onCode(short command) {
		switch (command) {
			case 7:
				break;
			case 87:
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
	
	public boolean handleKey(int keyCode, boolean polling) {
		switch (keyCode) {
			case Canvas.FIRE:
			case Canvas.KEY_NUM0:
				// FIRE and 0 either go straight to the main view or step back in history, and both
				// report the key as unhandled.
				if (backToMain) {
					Lightpilot.openView(0);
					
				} else {
				
					Lightpilot.popHistory();
					// A second step back skips the GPS info view (6) instead of returning to it.
					if (Lightpilot.getViewType() == 6) {
						Lightpilot.popHistory();
					}
				}
				return false;
		}
		// Other keys go to the Page.
		return super.handleKey(keyCode, polling);
	}
	
}
