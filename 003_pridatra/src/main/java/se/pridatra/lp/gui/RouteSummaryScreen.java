/*
 * Builds the message shown when navigation ends. It lists destination, route type, driving time
 * and distance driven, plus average and top speed when German is set, as label and value rows. A
 * value goes to the right of a label column, or onto its own indented line when too wide. Closing
 * it, by any command or by key 8 or 48, clears the overlay and calls navigateTo(0) if returnToMap
 * was set at construction.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.PositionSource;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.NavUtils;

public class RouteSummaryScreen extends MessageScreen {
	
	private boolean returnToMap;
	
	private TextFont font = Theme.bodyFont;
	

	public RouteSummaryScreen(boolean reachedDestination, boolean returnToMap) {

		super(1, reachedDestination ? "Destinationen n\u00e5dd" : "Avbryt navigation");

		this.returnToMap = returnToMap;

		// Format route data...

		boolean German = !"sv".equals("de");

		final String labelType = "Typ av rutt";
		final String labelDuration = "K\u00f6rtid";
		final String labelDistance = "K\u00f6rstr\u00e4cka";
		final String labelDestination = "Destination";
		final String labelAvg = "Medelhast";
		final String labelMax = "Maxhast";

		int labelPadding = 6;

		int width_type = Math.max(font.textWidth(labelType), 0);
		int width_duration = Math.max(font.textWidth(labelDuration), width_type);
		int width_distance = Math.max(font.textWidth(labelDistance), width_duration);
		int width_destination = Math.max(font.textWidth(labelDestination), width_distance);
		int width_average = German ? Math.max(font.textWidth(labelAvg), width_destination) : width_destination;
		int width_max = German ? Math.max(font.textWidth(labelMax), width_average) : width_destination;

		// Label column width is the widest label counted plus 6 pixels of padding.
		int labelWidth = width_max + labelPadding;

		Route route = Lightpilot.navigator.getRoute();
		PositionSource receiver = Lightpilot.gpsReceiver;
		
		MessageBuilder summary = new MessageBuilder(Theme.boldFont, width - 6);

		// Space left for a value after the label column, a 3 pixel margin and 1 more pixel; with
		// width 176 and labelWidth 70 this is 102.
		int valueWidth = width - labelWidth - 3 - 1;

		if (reachedDestination) {
			summary.addLine("Du har n\u00e5tt din destination.");
			summary.addSpacing(5);
		}
		
		String destinationName = route.context.getDestinationName();
		// A value at least valueWidth wide is wrapped: its label row is passed true and the value
		// is placed at indent 9 instead of labelWidth.
		boolean destinationWrap = Theme.boldFont.textWidth(destinationName) < valueWidth ? false : true;
		
		summary.addField("Destination:", font, 0, destinationWrap);
		
		summary.addField(destinationName, Theme.boldFont, destinationWrap ? 9 : labelWidth, true);
		summary.addSpacing(5);
		
		String routeName = Route.getRouteTypeName(route.option);
		boolean typeWrap = Theme.boldFont.textWidth(routeName) < valueWidth ? false : true;

		summary.addField("Typ av rutt:", font, 0, typeWrap);
		summary.addField(routeName, Theme.boldFont, typeWrap ? 9 : labelWidth, true);
		
		summary.addField("K\u00f6rtid:", font, 0, false);
		summary.addField(NavUtils.formatDuration(receiver.getElapsedSeconds()), Theme.boldFont, labelWidth, true);

		summary.addField("K\u00f6rstr\u00e4cka:", font, 0, false);
		// When the destination was reached, the whole route distance counts as driven; otherwise
		// the distance still left is subtracted.
		int distanceDriven = route.remainingDistance;
		if (!reachedDestination) {
			distanceDriven -= Lightpilot.navigator.getDistanceToEnd();
		}
		summary.addField(NavUtils.formatDistanceLabeled(distanceDriven, false), Theme.boldFont, labelWidth, true);

		if (German) {

			summary.addSpacing(5);
			int avgSpeed = receiver.getAverageSpeed();
			// An average of -1 or below leaves out the average row, while the top speed row is
			// always added.
			if (avgSpeed > -1) {
				summary.addField("Medelhast:", font, 0, false);
				summary.addField(NavUtils.formatSpeed(avgSpeed, true), Theme.boldFont, labelWidth, true);
			}
			summary.addField("Maxhast:", font, 0, false);
			summary.addField(NavUtils.formatSpeed(receiver.getMaxSpeed(), true), Theme.boldFont, labelWidth, true);
			
		}

		setMessage(summary, 0);
		
		// The Ok button, code 0, is added only while Lightpilot reports itself busy.
		if (Lightpilot.isBusy()) {
			addButton("Ok", (short) 0);
		}
		
	}

	/**
	 * Every command is handled like key 8, which closes the screen.
	 */
	public void handleCommand(short command) {
		handleKey(8, false);
	}


	public boolean handleKey(int key, boolean repeated) {

		switch (key) {

		case 8:
		case 48:
			Lightpilot.clearOverlay();
			if (returnToMap) {
				Lightpilot.navigateTo(0);
			}
			return false;

		}
		
		// Other keys get MessageScreen's own handling.
		return super.handleKey(key, repeated);
		
	}

}
