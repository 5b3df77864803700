package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ContentWidget;

/**
 * Screen shown when navigation ends, either by reaching the destination or by stopping early.
 * start() copies the trip figures into static fields, so the instance only lays them out.
 */
public class ArrivalScreen extends BottomBarScreen {

	// State parameters
	private static boolean returnToMap; // Switch to map after close/done
	private static boolean reached; // Destination reached or current nav
									// discontinued

	// Trip report
	private static int distance; // Distance of nav/route
	private static int rideTime; // Combined trip time
	private static Destination destination; // Last destination of nav/route
	private static String routeType; // Type of route/routes
	private static int maxSpeed; // Trip speed
	private static int avgSpeed; // Trip speed

	/**
	 * All figures are read before the trip may be stopped below. The route must have a destination
	 * here, because its name is read without a null check when trip reporting is on.
	 */
	public static void start(boolean reached, boolean returnToMap) {
		ArrivalScreen.reached = reached;
		ArrivalScreen.returnToMap = returnToMap;

		Route route = Lightpilot.navigator.getRoute();

		destination = Lightpilot.navigator.getRoute().getDestination();

		avgSpeed = Gps.getAverageSpeed();
		maxSpeed = Gps.maxSpeed;

		routeType = Route.getTypeName(route.type);
		rideTime = Gps.getRideTime();
		distance = route.distance;
		// When stopped early, only the part already driven counts: a 12000 route with 4500 left
		// reports 7500.
		if (!reached)
			distance -= Lightpilot.navigator.getDistanceLeft();

		// The branch below follows the setting as read on entry, not as it is after
		// Gps.stopTrip().
		boolean tripDefault = Settings.tripReporting;
		if (Settings.tripReporting && Settings.stopTripOnArrival)
			Gps.stopTrip();

		// With trip reporting on, the report screen opens with the destination name filled in.
		// Otherwise screen 17 is shown if reached, or state 0 if not.
		if (tripDefault) {
			TripReportScreen trs = (TripReportScreen) Lightpilot
					.getScreen(21);
			trs.prefillDescription(destination.getName());
			TripReportScreen.setRunning(true, false);
		} else {
			if (reached)
				Lightpilot.showScreen(17, false);
			else
				Lightpilot.setState(0);
		}
	}

	private ContentWidget textPanel = null;

	private boolean showSpeeds = true;
	private Button optionsButton = null;
	private TextRenderer labelFont = ListScreen.scrollUnits;

	public ArrivalScreen(ScreenHost host) {
		super(host, 2, 17);

		visible = false;

		textPanel = new ContentWidget(this);
		addWidget(textPanel);

		showSpeeds = !"nl".equals("de");

		setTitle("", "destinationReached_28x28");

		setLeftCommand("OK", (short) 0, "Opties", (short) 66);
	}

	public boolean layoutContent() {
		// The options button sits 10 px above the bottom margin and the text panel ends 5 px above
		// it. Example: viewHeight 300, bottomMargin 40, headerHeight 30 puts the button at y 220
		// and the panel's bottom at 215.
		int h = viewHeight - bottomMargin;

		if (optionsButton != null) {
			int bw = optionsButton.preferredWidth(width / 3);
			h -= 10 + ListScreen.headerHeight;
			optionsButton.setBounds((width - bw) / 2, h, bw, ListScreen.headerHeight);
			h -= 5;
		}

		textPanel.setBounds(0, topMargin, width, h - topMargin);

		return true;
	}

	@Override
	public void onShow() {
		// paint(null) only rebuilds the text panel, so the content is ready before the first real
		// paint.
		title = reached ? "Bestemming bereikt" : "Navigatie be\u00ebindigen";

		paint(null);
		selectFirstFocusable();
	}

	public Vector getExtraCommands() {
		Vector cmds = new Vector();
		if (Settings.tripReporting)
			cmds.addElement(new MenuCommand("Reisrapport beëindigen", (short) 87));
		else if (Gps.getTripPointCount() > 0)
			cmds.addElement(new MenuCommand("Reisrapport opslaan", (short) 88));
		return cmds;
	}

	public void paint(Graphics g) {
		int routeTypeWidth = 0;
		boolean showRouteType = false;
		if (labelFont.textWidth("Routetype:")
				+ ListScreen.scrollUnits.textWidth(routeType) < width - 10) {
			showRouteType = true;
			routeTypeWidth = Math.max(labelFont.textWidth("Routetype"),
					routeTypeWidth);
		}
		int labelWidth = Math.max(labelFont.textWidth("Rijtijd"),
				routeTypeWidth);
		labelWidth = Math.max(labelFont.textWidth("Afstand"), labelWidth);
		labelWidth = Math.max(labelFont.textWidth("Bestemming"), labelWidth);
		if (showSpeeds) {
			labelWidth = Math
					.max(labelFont.textWidth("Gemiddeld"), labelWidth);
			labelWidth = Math.max(labelFont.textWidth("Max"), labelWidth);
		}
		// The value column starts 20 px past the widest label. For width 240 and a widest label of
		// 70, labelWidth is 90 and valueWidth is 144.
		labelWidth += 20;
		TextLayout tl = new TextLayout(ListScreen.scrollUnits, width - 20);
		int valueWidth = width - labelWidth - 5 - 1;

		if (reached) {
			tl.addHeading("U hebt uw bestemming bereikt.",
					ListScreen.font, Colors.palette[4], 0);
			tl.addSpace(5);
		}

		if (destination != null) {
			String name = destination.getName();
			// A name narrower than the value column goes in that column; a longer one starts at x
			// 20.
			final boolean fullWidth = ListScreen.scrollUnits.textWidth(name) < valueWidth;
			tl.addText("Bestemming:", labelFont, 10, !fullWidth);
			tl.addText(name, ListScreen.scrollUnits, (fullWidth ? labelWidth : 20),
					true);
		}

		final boolean fullWidth = ListScreen.scrollUnits.textWidth(routeType) < valueWidth;

		tl.addText("Routetype:", labelFont, 10, !showRouteType);
		tl.addText(routeType, ListScreen.scrollUnits, (fullWidth ? labelWidth : 15),
				true);

		tl.addText("Rijtijd:", labelFont, 10, false);
		tl.addText(Formatter.formatDuration(rideTime, false, 2), ListScreen.scrollUnits,
				labelWidth, true);
		tl.addText("Afstand:", labelFont, 10, false);
		tl.addText(Formatter.formatDistance(distance, false), ListScreen.scrollUnits, labelWidth,
				true);

		if (showSpeeds) {
			// newSec puts the "Snelheid:" heading once, above whichever speed line comes first. An
			// avgSpeed below 0 and a maxSpeed of 0 or less are left out.
			boolean newSec = true;
			if (avgSpeed > -1) {
				if (newSec) {
					newSec = false;
					tl.addSpace(5);
					tl.addHeading("Snelheid:", ListScreen.font, Colors.palette[4], 0);
				}
				tl.addText("Gemiddeld:", labelFont, 10, false);
				tl.addText(Formatter.formatSpeed(avgSpeed, true, true),
						ListScreen.scrollUnits, labelWidth, true);
			}
			if (maxSpeed > 0) {
				if (newSec) {
					newSec = false;
					tl.addSpace(5);
					tl.addHeading("Snelheid:", ListScreen.font, Colors.palette[4], 0);
				}
				tl.addText("Max:", labelFont, 10, false);
				tl.addText(Formatter.formatSpeed(maxSpeed, true, true),
						ListScreen.scrollUnits, labelWidth, true);
			}
		}

		if (Settings.tripReporting || Settings.tripStartTime != 0L)
			GpsInfoScreen.drawRouteReport(tl);

		textPanel.setText(tl, false);

		if (g != null)
			super.paint(g);
	}

	/**
	 * Command 7 is ignored. 87 stops the trip before the report screen closes, 88 only closes it,
	 * and any other command acts like key 8.
	 */
	public void handleCommand(short commandId) {
		switch (commandId) {
		case 7:
			break;

		case 87:
			Gps.stopTrip();
			TripReportScreen.setRunning(false, true);
			break;
		case 88:
			TripReportScreen.setRunning(false, true);
			break;

		default:
			handleKey(8, false);
			break;
		}
	}

	public boolean handleKey(int key, boolean repeated) {
		switch (key) {
		case 8:
		case 48:
			if (returnToMap) {
				Lightpilot.setState(0);
			} else {
				// If going back lands on state 5, go back once more so that state is skipped.
				Lightpilot.goBack();
				if (Lightpilot.getState() == 5)
					Lightpilot.goBack();
			}
			return false;
		}
		return super.handleKey(key, repeated);
	}
}
