package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.RoutePlan;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.TextWidget;

/** Shows the destination reached screen and offers to go directly back to the main screen */
public class DestinationReachedScreen extends BaseScreen {
	
	/**
	 * Static because show() captures the trip data before this screen exists; paint() and
	 * handleKey() read it later.
	 */
	private static boolean backToMain, arrived;
	private static Destination destination;
	private static String routeType;
	private static int routeDistance, routeTime;
	private static int maxSpeed, avgSpeed;
	
	private TextWidget content = null;
	private boolean showSpeed = true;
	private Font labelFont = WidgetListScreen.scrollMetrics;
	private Button button = null;
	
	/**
	 * All statistics are copied before tracking is stopped further down, so the screen reflects
	 * the trip as it stood at this call.
	 */
	public static void show(boolean arrived, boolean backToMain) {
		DestinationReachedScreen.arrived = arrived;
		DestinationReachedScreen.backToMain = backToMain;
		RoutePlan route = Lightpilot.navigator.getRoute();
		destination = Lightpilot.navigator.getRoute().getDestination();
		avgSpeed = GpsManager.getAverageSpeed();
		maxSpeed = GpsManager.maxSpeed;
		routeType = RoutePlan.getTypeName(route.type);
		routeTime = GpsManager.getElapsedTime();
		routeDistance = route.distance;
		// A cancelled trip shows only the part of the route covered, e.g. distance 12000 with
		// offset 4500 gives 7500.
		if (!arrived) routeDistance -= Lightpilot.navigator.getRouteOffset();
		
		// Read before stopTracking() so the branch below follows the state at entry.
		boolean wasNavigating = Settings.navigating;
		if (Settings.navigating && Settings.trackingEnabled) GpsManager.stopTracking();
		
		if (wasNavigating) {
			((NavigationScreen)Lightpilot.getScreen(21)).setDestinationName(destination.getName());
			NavigationScreen.show(true, false);
		} else
		if (arrived) {
			// 17 is the id this screen passes to its base constructor.
			Lightpilot.showScreenById(17, false);
		} else {
			Lightpilot.navigateTo(0);
		}
	}
	
	public DestinationReachedScreen(HostScreen host) {
		super(host, 2, 17);
		wrapAround = false;
		content = new TextWidget(this);
		addWidget(content);
		// speed rows are not shown for the German locale
		showSpeed = !"sv".equals("de");
		setHeader("", "destinationReached");
		setSoftKey("Ok", (short)0, "Val", (short)66);
	}
	
	/**
	 * When a button exists it takes a strip above the footer (gap plus 15 pixels of margin), and
	 * the content fills the rest.
	 */
	public boolean layoutItems() {
		int bottom = visibleHeight - footerHeight;
		if (button != null) {
			int bw = button.getPreferredWidth(screenHeight / 3);
			bottom -= 10 + WidgetListScreen.gap;
			button.setBounds((screenHeight - bw) / 2, bottom, bw, WidgetListScreen.gap);
			bottom -= 5;
		}
		content.setBounds(0, leftMargin, screenHeight, bottom - leftMargin);
		return true;
	}
	
	public void updateTitle() {
		title = arrived ? "Destinationen n\u00e5dd" : "Avbryt navigation";
		// A null Graphics only rebuilds the text block without drawing.
		paint(null);
		focusSelectable();
	}
	
	public Vector getMenuItems() {
		Vector items = new Vector();
		// At most one of the two report commands is offered.
		if (Settings.navigating)
			items.addElement(new MenuCommand("Avsluta reserapport", (short)87));
		else
		if (GpsManager.getUnsentCount() > 0)
			items.addElement(new MenuCommand("Spara reserapport", (short)88));
		
		return items;
	}
	
	public void paint(Graphics g) {
		int lw = 0, fitsRow = 0, f = 0;
		// The route type label only widens the label column when label and value fit together on
		// one row.
		if (labelFont.stringWidth("Typ av rutt:") + WidgetListScreen.scrollMetrics.stringWidth(routeType) < screenHeight - 10) {
			fitsRow = 1;
			lw = Math.max(labelFont.stringWidth("Typ av rutt"), lw);
		}
		lw = Math.max(labelFont.stringWidth("Tid"), lw);
		lw = Math.max(labelFont.stringWidth("Str\u00e4cka"), lw);
		lw = Math.max(labelFont.stringWidth("Destination"), lw);
		if (showSpeed) {
			lw = Math.max(labelFont.stringWidth("Medel"), lw);
			lw = Math.max(labelFont.stringWidth("Max"), lw);
		}
		// Values start 20 pixels past the widest label.
		lw += 20;
		TextBlock text = new TextBlock(WidgetListScreen.scrollMetrics, screenHeight - 20);
		// Width left for a value beside the labels, e.g. screenHeight 240 and lw 80 give 154.
		int w = (screenHeight - lw - 5) - 1;
		if (arrived) {
			text.addLine("Du har n\u00e5tt din destination.", WidgetListScreen.font, Palette.colors[4], 0);
			text.addGap(5);
		}
		if (destination != null) {
			String name = destination.getName();
			// A name narrower than w goes at column lw; otherwise it uses indent 20 and the
			// label's last argument is true.
			f = WidgetListScreen.scrollMetrics.stringWidth(name) < w ? 1 : 0;
			text.addColumn("Destination:", labelFont, 10, f == 0);
			text.addColumn(name, WidgetListScreen.scrollMetrics, f != 0 ? lw : 20, true);
		}
		f = WidgetListScreen.scrollMetrics.stringWidth(routeType) < w ? 1 : 0;
		text.addColumn("Typ av rutt:", labelFont, 10, fitsRow == 0);
		text.addColumn(routeType, WidgetListScreen.scrollMetrics, f != 0 ? lw : 15, true);
		text.addColumn("Tid:", labelFont, 10, false);
		text.addColumn(Format.formatTime(routeTime, false, 2), WidgetListScreen.scrollMetrics, lw, true);
		text.addColumn("Str\u00e4cka:", labelFont, 10, false);
		text.addColumn(Format.formatDistance(routeDistance, false), WidgetListScreen.scrollMetrics, lw, true);
		if (showSpeed) {
			// The "Hastighet:" heading is added once, before whichever speed row comes first.
			boolean missing = true;
			// An average of -1 means none is available; a maximum of 0 is not shown.
			if (avgSpeed > -1) {
				if (missing) {
					missing = false;
					text.addGap(5);
					text.addLine("Hastighet:", WidgetListScreen.font, Palette.colors[4], 0);
				}
				text.addColumn("Medel:", labelFont, 10, false);
				text.addColumn(Format.formatSpeed(avgSpeed, true, true), WidgetListScreen.scrollMetrics, lw, true);
			}
			if (maxSpeed > 0) {
				if (missing) {
					missing = false;
					text.addGap(5);
					text.addLine("Hastighet:", WidgetListScreen.font, Palette.colors[4], 0);
				}
				text.addColumn("Max:", labelFont, 10, false);
				text.addColumn(Format.formatSpeed(maxSpeed, true, true), WidgetListScreen.scrollMetrics, lw, true);
			}
		}
		if (Settings.navigating || Settings.reportId != 0L) {
			GpsInfoScreen.drawStatistics(text);
		}
		
		content.setBlock(text, false);
		if (g != null) super.paint(g);
	}
	
	public void onCommand(short command) {
		switch (command) {
			case 7:
				break;
			case 87:
				GpsManager.stopTracking();
				NavigationScreen.show(false, true);
				break;
			case 88:
				NavigationScreen.show(false, true);
				break;
			default:
				// Any other command acts like the select key.
				handleKey(8, false);
				break;
		}
	}
	
	public boolean handleKey(int keyCode, boolean polling) {
		switch (keyCode) {
			case 8:
			case 48:
				if (backToMain) {
					Lightpilot.navigateTo(0);
					
				} else {
				
					Lightpilot.goBack();
					// A second step back skips a screen in state 5 instead of returning to it.
					if (Lightpilot.currentState() == 5) {
						Lightpilot.goBack();
					}
				}
				return false;
		}
		return super.handleKey(keyCode, polling);
	}
	
}
