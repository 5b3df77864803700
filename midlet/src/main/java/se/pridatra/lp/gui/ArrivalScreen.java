/*
 * Shows a trip summary when navigation ends. start copies the route's destination, distance, route
 * type, drive time and speeds into static fields, which the screen reads later when painting. It
 * then may restart trip tracking and opens the trip report or another view. paint rebuilds a text
 * block of label/value rows each time and hands it to the scrolling panel; onShow sets the title
 * and the second menu command and calls paint with null only to build that block. FIRE or 0 leaves
 * the screen, either to the map or back through history.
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

public class ArrivalScreen extends Page {

	// State parameters
	private static boolean returnToMap; // Switch to map after close/done
	private static boolean reached; // Destination reached or current nav
									// discontinued

	// Trip report
	private static int distance; // Distance of nav/route
	private static int rideTime; // Combined trip time
	private static RouteItem destination; // Last destination of nav/route
	private static String routeType; // Type of route/routes
	private static int maxSpeed; // Trip speed
	private static int avgSpeed; // Trip speed

	/**
	 * When the destination was not reached, the distance is the route distance minus what remains:
	 * 12000 with 4500 remaining gives 7500.
	 */
	public static void start(boolean reached, boolean returnToMap) {
		ArrivalScreen.reached = reached;
		ArrivalScreen.returnToMap = returnToMap;

		Route route = Lightpilot.navigation.getRoute();

		destination = Lightpilot.navigation.getRoute().destination;

		avgSpeed = PositionTracker.getAverageSpeed();
		maxSpeed = PositionTracker.maxSpeed;

		routeType = Route.getOptionName(route.routeId);
		rideTime = PositionTracker.getDriveSeconds();
		distance = route.distance;
		if (!reached)
			distance -= Lightpilot.navigation.getRemainingRoute();

		// The branch below follows the setting as read on entry, not as it is after
		// PositionTracker.startTrip() (which ends the running report).
		boolean tripDefault = Settings.tripActive;
		if (Settings.tripActive && Settings.tripStartedByRoute)
			PositionTracker.startTrip();

		// With the trip report setting on at entry, the trip report opens with the destination
		// name prefilled. Otherwise view 17 opens when the destination was reached, and view 0
		// when it was not.
		if (tripDefault) {
			TripReportScreen trs = (TripReportScreen) Lightpilot
					.getView(21);
			trs.prefillDescription(destination.getName());
			TripReportScreen.show(true, false);
		} else {
			if (reached)
				Lightpilot.navigateTo(17, false);
			else
				Lightpilot.openView(0);
		}
	}

	private Scrollbar textPanel = null;

	private boolean showSpeeds = true;
	private Button optionsButton = null;
	private TextPainter labelFont = ListScreen.scrollMetrics;

	/**
	 * Slot 0 of menuItems holds OK; slot 1 is filled in onShow.
	 */
	public ArrivalScreen(MainCanvas host) {
		super(host, 2, 17);

		visible = false;

		textPanel = new Scrollbar(this);
		addItem(textPanel);

		showSpeeds = !"nl".equals("de");

		title = "";

		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("OK", (short) 0, 1, true, 2);
	}

	/**
	 * Works from the bottom up. The options button is centered, as wide as its label plus 6 or a
	 * third of the width, whichever is more, and sits 10 pixels above the corner area. The text
	 * panel runs from y 26 down to 5 pixels above the button.
	 */
	public void layout() {
		int h = height - MainCanvas.getCornerHeight();

		if (optionsButton != null) {
			int bw = Math.max(ListScreen.scrollMetrics.measureWidth(optionsButton.label) + 6, width / 3);
			h -= 10 + ListScreen.lineHeight;
			optionsButton.setBounds((width - bw) / 2, h, bw, ListScreen.lineHeight);
			h -= 5;
		}

		textPanel.setBounds(0, 26, width, h - 26);
	}

	@Override
	public void onShow() {
		title = reached ? "Bestemming bereikt" : "Navigatie be\u00ebindigen";
		Vector cmds = getExtraCommands();
		// Only the first extra command is used, and the slot is null when there is none.
		menuItems[1] = cmds.size() > 0 ? (ActionCommand) cmds.elementAt(0) : null;

		// With a null Graphics, paint only rebuilds the text content and draws nothing.
		paint(null);
		focusFirst();
	}

	/**
	 * Returns at most one command: end the trip report when a trip is active, or save it when the
	 * tracked route length is positive.
	 */
	public Vector getExtraCommands() {
		Vector cmds = new Vector();
		if (Settings.tripActive)
			cmds.addElement(ActionCommand.create("Reisrapport beëindigen", (short) 87, 2));
		else if (PositionTracker.getRouteLength() > 0)
			cmds.addElement(ActionCommand.create("Reisrapport opslaan", (short) 88, 2));
		return cmds;
	}

	/**
	 * The label column is the widest label shown plus 20 pixels. The route type label counts
	 * toward that width only when the label and the value fit on one line together.
	 */
	public void paint(Graphics g) {
		int routeTypeWidth = 0;
		boolean showRouteType = false;
		if (labelFont.measureWidth("Routetype:")
				+ ListScreen.scrollMetrics.measureWidth(routeType) < width - 10) {
			showRouteType = true;
			routeTypeWidth = Math.max(labelFont.measureWidth("Routetype"),
					routeTypeWidth);
		}
		int labelWidth = Math.max(labelFont.measureWidth("Rijtijd"),
				routeTypeWidth);
		labelWidth = Math.max(labelFont.measureWidth("Afstand"), labelWidth);
		labelWidth = Math.max(labelFont.measureWidth("Bestemming"), labelWidth);
		if (showSpeeds) {
			labelWidth = Math
					.max(labelFont.measureWidth("Gemiddeld"), labelWidth);
			labelWidth = Math.max(labelFont.measureWidth("Max"), labelWidth);
		}
		labelWidth += 20;
		TextBlock tl = new TextBlock(ListScreen.scrollMetrics, width - 20);
		// Each value that fits within valueWidth is indented to the label column; a longer value
		// is indented 20 or 15 instead.
		int valueWidth = width - labelWidth - 5 - 1;

		if (reached) {
			tl.layout("U hebt uw bestemming bereikt.", ListScreen.titleStyle);
			tl.addSpacing(5);
		}

		if (destination != null) {
			String name = destination.getName();
			final boolean fullWidth = ListScreen.scrollMetrics.measureWidth(name) < valueWidth;
			tl.addSegment("Bestemming:", labelFont, 10, !fullWidth);
			tl.addSegment(name, ListScreen.scrollMetrics, (fullWidth ? labelWidth : 20),
					true);
		}

		final boolean fullWidth = ListScreen.scrollMetrics.measureWidth(routeType) < valueWidth;

		tl.addSegment("Routetype:", labelFont, 10, !showRouteType);
		tl.addSegment(routeType, ListScreen.scrollMetrics, (fullWidth ? labelWidth : 15),
				true);

		tl.addSegment("Rijtijd:", labelFont, 10, false);
		tl.addSegment(NavigationUtils.formatDuration(rideTime, false), ListScreen.scrollMetrics,
				labelWidth, true);
		tl.addSegment("Afstand:", labelFont, 10, false);
		tl.addSegment(NavigationUtils.formatDistanceDetailed(distance, false), ListScreen.scrollMetrics, labelWidth,
				true);

		// The "Snelheid" heading is added once, before the first speed row. The average is shown
		// when above -1 and the maximum when above 0.
		if (showSpeeds) {
			boolean newSec = true;
			if (avgSpeed > -1) {
				if (newSec) {
					newSec = false;
					tl.addSpacing(5);
					tl.layout("Snelheid:", ListScreen.titleStyle);
				}
				tl.addSegment("Gemiddeld:", labelFont, 10, false);
				tl.addSegment(NavigationUtils.formatSpeed(avgSpeed, true),
						ListScreen.scrollMetrics, labelWidth, true);
			}
			if (maxSpeed > 0) {
				if (newSec) {
					newSec = false;
					tl.addSpacing(5);
					tl.layout("Snelheid:", ListScreen.titleStyle);
				}
				tl.addSegment("Max:", labelFont, 10, false);
				tl.addSegment(NavigationUtils.formatSpeed(maxSpeed, true),
						ListScreen.scrollMetrics, labelWidth, true);
			}
		}

		// Trip report statistics are appended while a trip is active or a trip start time is
		// recorded.
		if (Settings.tripActive || Settings.tripStartTime != 0L)
			GpsInfoScreen.drawReportStats(tl);

		textPanel.setContent(tl, false);

		if (g != null)
			super.paint(g);
	}

	/**
	 * 87 calls startTrip and shows the report, and 88 only shows it. 7 is ignored, and any other
	 * id acts as FIRE, which leaves the screen.
	 */
	public void onCode(short commandId) {
		switch (commandId) {
		case 7:
			break;

		case 87:
			PositionTracker.startTrip();
			TripReportScreen.show(false, true);
			break;
		case 88:
			TripReportScreen.show(false, true);
			break;

		default:
			handleKey(Canvas.FIRE, false);
			break;
		}
	}

	/**
	 * Returns false even after leaving the screen for FIRE or 0.
	 */
	public boolean handleKey(int key, boolean repeated) {
		switch (key) {
		case Canvas.FIRE:
		case Canvas.KEY_NUM0:
			if (returnToMap) {
				Lightpilot.openView(0);
			} else {
				// If going back lands on the GPS info view (6), go back once more so it is skipped.
				Lightpilot.popHistory();
				if (Lightpilot.getViewType() == 6)
					Lightpilot.popHistory();
			}
			return false;
		}
		return super.handleKey(key, repeated);
	}
}
