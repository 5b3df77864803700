/*
 * Starts route calculation to the last point of a list, waiting for a usable GPS position when
 * needed. The static entry points build the dialog and either calculate at once or ask whether to
 * use the last known position. While the dialog is shown, each repaint checks the position; once
 * it is usable the route request is queued with callSerially, and the Continue command requests it
 * right away from the last known position. The requested flag limits this to one request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;

/**
 * Route start screen
 */
public class RouteStartScreen extends DialogScreen implements Runnable {
	private Vector points = null;
	private int travelMode = 0;
	private Button statusWidget = null;
	private boolean requested = false;
	private long lastFixTime = 0;
	private int dotFrame = 0;
	private int dotSize = 10;
	private int textHeight = 0;
	private int statusY = 0;
	
	
	/**
	 * Start route to a destination
	 */
	public static void startRouteFromPoint(RouteItem dest, int mode) {
		Vector list = new Vector();
		list.addElement(dest);
		startRouteFromList(list, mode);
	}
	
	
	/**
	 * Start route to a list of destinations
	 */
	public static void startRouteFromList(Vector list, int mode) {
		RouteStartScreen routeStartScreen = new RouteStartScreen(list, mode);
		// A valid fix, or any state other than 2, is enough to calculate now; otherwise the user
		// chooses, OK sending 2 and cancel sending 7, which this class does not handle.
		if (Lightpilot.locator.hasValidFix() || Lightpilot.locator.position.state != 2) {
			routeStartScreen.onCode((short) 2);
		}
		else {
			// GPS position not available => Ask user if route should be calculated using last known position
			String title = mode == 7 ? "Hierheen lopen" : "Hierheen rijden";
			String text = "Geen GPS-positie beschikbaar.\n\n" + "Wilt u een route berekenen met uw laatst bekende positie als startpositie?";
			Lightpilot.showDialog(new ConfirmPopup(title, text, "OK", "Annuleren", routeStartScreen, (short) 2, (short) 7, (short) 7, null));
		}
	}
	
	
	/**
	 * Constructor
	 */
	public RouteStartScreen(Vector points, int travelMode) {
		super(3, travelMode == 7 ? "Hierheen lopen" : "Hierheen rijden");
		this.points = points;
		this.travelMode = travelMode;
		closable = false;
		isModal();
		
		// Cancel sends 0 and Continue sends 130.
		menuItems = new ActionCommand[] { ActionCommand.create("Annuleren", (short) 0, 1), ActionCommand.create("Doorgaan", (short) 130, 2) };
	}
	
	
	/**
	 * Get status text
	 */
	private String buildStatusText(boolean lowQuality) {
		return (lowQuality ? "GPS-positie met lage nauwkeurigheid. Wacht op betere positie..." : "Geen GPS-positie beschikbaar. Wacht op geldige positie...") + "\n\n" + 
				NavigationUtils.fillFirstArg("Selecteer %1 om de route vanaf de laatst bekende positie te berekenen.", "Doorgaan");
	}
	
	
	/**
	 * Lay out content
	 */
	public boolean isModal() {
		width = defaultWidth();
		int pos = titleHeight;

		// The text area is as tall as the longer of the two status texts, so the dialog keeps its
		// size when the text switches.
		textHeight = Math.max(new TextBlock(buildStatusText(true), ListScreen.scrollMetrics, width - 10).getHeight(), new TextBlock(buildStatusText(false), ListScreen.scrollMetrics, width - 10).getHeight());
		// The dot row is drawn at titleHeight + textHeight + 15, 5 pixels below the text that
		// starts at titleHeight + 10, and ends 15 pixels above statusY.
		statusY = pos + textHeight + 30 + dotSize;
		pos = statusY;
		
		if (statusWidget != null) {
			int buttonWidth = Math.max(ListScreen.scrollMetrics.measureWidth(statusWidget.label) + 6, width / 3);
			statusWidget.setBounds((width - buttonWidth) / 2, pos, buttonWidth, ListScreen.lineHeight);
			pos += ListScreen.lineHeight + 5;
		}
		
		height = pos;
		return true;
	}
	
	
	/**
	 * Paint extra stuff
	 */
	public void paintExtra(Graphics g) {
		// Status text
		CompassBar pos = Lightpilot.locator.position;
		g.setColor(Colors.palette[7]);
		TextBlock layout = new TextBlock(buildStatusText(pos.isReady()), ListScreen.scrollMetrics, width - 10);
		layout.centered = true;
		layout.paintItems(g, originX + 5, originY + titleHeight + 10 + (textHeight - layout.getHeight()) / 2);
		
		// Animate progress dots
		if (pos.timestamp != lastFixTime) {
			// Dots advance only when a new fix timestamp arrives, showing 0 to 5 dots and then
			// starting over.
			lastFixTime = pos.timestamp;
			dotFrame = dotFrame == 5 ? 0 : dotFrame + 1;
		}
		
		int dotY = originY + statusY - 15 - dotSize;
		// With dotSize 10 the spacing is 15 and five dots span 5 × 25 − 15 = 110 pixels, centred
		// in the dialog.
		int spacing = 3*dotSize / 2;
		int dotWidth = (dotSize + spacing) * 5 - spacing;
		
		for (int i = 0; i < dotFrame; i++) {
			int dotX = originX + (width - dotWidth) / 2 + i * (dotSize + spacing);
			g.setColor(Colors.palette[35]);
			g.fillRect(dotX, dotY, dotSize, dotSize);
			g.setColor(Colors.palette[39]);
			g.drawRect(dotX, dotY, dotSize, dotSize);
		}
		
		// Request route
		if (pos.isVisible() && pos.state != 2 && !requested) {
			// Queued with callSerially so the route request runs after painting; requested stops
			// later repaints from queueing it again.
			Lightpilot.instance.display.callSerially(this);
			requested = true;
		}
	}


	/**
	 * Do it: the navigator routes through the list's points, the last one being the destination.
	 */
	public void run() {
		// All points become stops, and the last one is also the destination given to requestRoute.
		Lightpilot.navigation.stops = points;
		Lightpilot.navigation.requestRoute((RouteItem) points.elementAt(points.size() - 1), travelMode, false);
	}
	

	/**
	 * Handle command
	 */
	public void onCode(short c) {
		CompassBar pos;
		switch (c) {
		case 0:
			// Go back
			Lightpilot.clearDialog();
			break;
			
		case 130:
			// Continue calculates from the last known position unless the route was already
			// requested.
			if (!requested) {
				run();
				requested = true;
			}
			break;

		// Mode -1 only shows the target; other modes check the distance, stop any running route,
		// then route at once if the position is usable or show this dialog to wait.
		case 2:
			// Calculate route
			if (travelMode == -1) {
				// Show the last point on the navigation page
				NavigationPage.setTarget((RouteItem) points.elementAt(points.size() - 1));
				break;
			}

			// Check if destination is already reached
			pos = Lightpilot.locator.position;
			// Within 50 units of the destination, as measured by distanceTo, nothing is
			// calculated.
			if (pos.distanceTo(((RouteItem) points.elementAt(points.size() - 1)).location) < 50) {
				Lightpilot.showMessage("Informatie", "U hebt uw bestemming al bereikt.", null);
				return;
			}
			
			// Cancel current route
			if (Lightpilot.navigation != null && Lightpilot.navigation.getRoute() != null)
				Lightpilot.navigation.stop(false);
			
			// Start route
			if (pos.isVisible())
				run();
			else
				Lightpilot.showDialog(this);			
			break;
		}
	}
	
	
	/**
	 * Handle key event
	 */
	public boolean handleKey(int key, boolean down) {
		// This key code acts as Continue.
		if (key == 268435203) {
			onCode((short) 130);
			return false;
		}
		
		return super.handleKey(key, down);
	}
}
