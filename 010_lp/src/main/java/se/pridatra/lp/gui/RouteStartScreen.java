package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.TextLayout;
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
	public static void startRouteFromPoint(Destination dest, int mode) {
		Vector list = new Vector();
		list.addElement(dest);
		startRouteFromList(list, mode);
	}
	
	
	/**
	 * Start route to a list of destinations
	 */
	public static void startRouteFromList(Vector list, int mode) {
		RouteStartScreen routeStartScreen = new RouteStartScreen(list, mode);
		if (Lightpilot.gps.isReady() || Lightpilot.gps.position.fixState != 2) {
			routeStartScreen.handleCommand((short) 2);
		}
		else {
			// GPS position not available => Ask user if route should be calculated using last known position
			String title = mode == 7 ? "Hierheen lopen" : "Hierheen rijden";
			String text = "Geen GPS-positie beschikbaar.\n\n" + "Wilt u een route berekenen met uw laatst bekende positie als startpositie?";
			Lightpilot.show(new ConfirmPopup(title, text, "OK", "Annuleren", routeStartScreen, (short) 2, (short) 7, (short) 7, null));
		}
	}
	
	
	/**
	 * Constructor
	 */
	public RouteStartScreen(Vector points, int travelMode) {
		super(3, travelMode == 7 ? "Hierheen lopen" : "Hierheen rijden");
		this.points = points;
		this.travelMode = travelMode;
		handlesClosing = true;
		isModal();
		
		setLeftCommand("Annuleren", (short) 0, "Doorgaan", (short) 130);
	}
	
	
	/**
	 * Get status text
	 */
	private String buildStatusText(boolean lowQuality) {
		return (lowQuality ? "GPS-positie met lage nauwkeurigheid. Wacht op betere positie..." : "Geen GPS-positie beschikbaar. Wacht op geldige positie...") + "\n\n" + 
				Formatter.format("Selecteer %1 om de route vanaf de laatst bekende positie te berekenen.", "Doorgaan");
	}
	
	
	/**
	 * Lay out content
	 */
	public boolean isModal() {
		width = availableWidth();
		int pos = headerHeight2;

		textHeight = Math.max(new TextLayout(buildStatusText(true), Theme.scrollUnits, width - 10).getHeight(), new TextLayout(buildStatusText(false), Theme.scrollUnits, width - 10).getHeight());
		statusY = pos + textHeight + 30 + dotSize;
		pos = statusY;
		
		if (statusWidget != null) {
			int buttonWidth = statusWidget.preferredWidth(width / 3);
			statusWidget.setBounds((width - buttonWidth) / 2, pos, buttonWidth, Theme.headerHeight);
			pos += Theme.headerHeight + 5;
		}
		
		viewHeight = pos;
		return true;
	}
	
	
	/**
	 * Paint extra stuff
	 */
	public void paintExtra(Graphics g) {
		// Status text
		GpsPosition pos = Lightpilot.gps.position;
		g.setColor(Colors.palette[7]);
		TextLayout layout = new TextLayout(buildStatusText(pos.isLowAccuracy()), Theme.scrollUnits, width - 10);
		layout.centered = true;
		layout.paint(g, originX + 5, originY + headerHeight2 + 10 + (textHeight - layout.getHeight()) / 2);
		
		// Animate progress dots
		if (pos.fixTime != lastFixTime) {
			lastFixTime = pos.fixTime;
			dotFrame = dotFrame == 5 ? 0 : dotFrame + 1;
		}
		
		int dotY = originY + statusY - 15 - dotSize;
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
		if (pos.hasFix() && pos.fixState != 2 && !requested) {
			Lightpilot.instance.display.callSerially(this);
			requested = true;
		}
	}


	/**
	 * Do it
	 */
	public void run() {
		Lightpilot.router.calculate(points, travelMode, false);
	}
	

	/**
	 * Handle command
	 */
	public void handleCommand(short c) {
		GpsPosition pos;
		switch (c) {
		case 0:
			// Go back
			Lightpilot.back();
			break;
			
		case 130:
			if (!requested) {
				Lightpilot.router.calculate(points, travelMode, false);
				requested = true;
			}
			break;

		case 2:
			// Calculate route
			if (travelMode == -1) {
				// Show the last point on the navigation page
				if (Lightpilot.gps.state == 0)
					Lightpilot.gps.state = 1;
				
				NavigationPage.setTarget((Destination) points.elementAt(points.size() - 1));
				break;
			}

			// Check if destination is already reached
			pos = Lightpilot.gps.position;
			if (pos.distanceTo(((Destination) points.elementAt(0)).coordinates) < 50) {
				Lightpilot.showMessage("Informatie", "U hebt uw bestemming al bereikt.", null);
				return;
			}
			
			// Cancel current route
			if (Lightpilot.router != null && Lightpilot.router.getRoute() != null)
				Lightpilot.router.getRoute().cancel();
			
			// Start route
			if (pos.hasFix())
				Lightpilot.router.calculate(points, travelMode, false);
			else
				Lightpilot.show(this);			
			break;
		}
	}
	
	
	/**
	 * Handle key event
	 */
	public boolean handleKey(int key, boolean down) {
		if (key == 268435203) {
			handleCommand((short) 130);
			return false;
		}
		
		return super.handleKey(key, down);
	}
}
