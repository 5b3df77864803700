/*
 * Builds a trip summary page listing drive time, distance and, unless the language is German,
 * speed figures followed by report statistics. startTrip captures the figures from the current
 * route and PositionTracker into static fields and then switches views. On show the page turns
 * those fields into a TextBlock inside a scroll panel. The page must therefore be shown only after
 * startTrip has run. Confirming returns either to view 0 or one step back in the history.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;

/**
 * Dialog for showing data about the trip. Trip data is stored in static fields.
 */
public class TripInfoForm extends Page {
	private static boolean fromMenu;
	private static boolean startingNav;
	private static RouteItem tripData;
	private static String routeName;
	private static int totalDistance;
	private static int averageSpeed;
	private static int topSpeed;
	private static int elapsedTime;
	
	private Scrollbar textPanel = null;
	private boolean showSpeeds = true;
	private TextPainter fontSet = ListScreen.scrollMetrics;
	private Button confirmButton = null;

	public static void startTrip(boolean navigate, boolean menu){
		startingNav = navigate;
		fromMenu = menu;
		
		// A current route is required; getRoute() is dereferenced without a null check.
		Route route = Lightpilot.navigation.getRoute();
		tripData = Lightpilot.navigation.getRoute().destination;
		// paint formats elapsedTime as a speed and averageSpeed as a duration, so each field keeps
		// exactly what is stored into it here.
		elapsedTime = PositionTracker.getAverageSpeed();
		topSpeed = PositionTracker.maxSpeed;
		routeName = Route.getOptionName(route.routeId);
		averageSpeed = PositionTracker.getDriveSeconds();
		totalDistance = route.distance;
		if (!navigate){
			// Without navigation the figure becomes the distance covered, e.g. 10000 minus 3000
			// remaining gives 7000.
			totalDistance -= Lightpilot.navigation.getRemainingRoute();
		}
	
		// Captured before startTrip so that the choice of screen below uses the recording state as
		// it was on entry.
		boolean disconnect = Settings.tripActive;

		if (Settings.tripActive && Settings.tripStartedByRoute){
			PositionTracker.startTrip();
		}

		// While recording, control passes to settings screen 21 with the last node's name.
		// Otherwise it goes to screen 17.
		if (disconnect){
			// The ReportScreen at view 25 receives the destination's name before it is shown.
			ReportScreen settings = (ReportScreen)Lightpilot.getView(25);
			settings.setAddress(tripData.getName());
			Lightpilot.navigateTo(25, false);
		} else {
			Lightpilot.navigateTo(17, false);
		}
	}
	
	public TripInfoForm(MainCanvas app){
		super(app, 2, 17);
		visible = false;
		
		textPanel = new Scrollbar(this); 
		addItem(textPanel);
		
		// The speed rows and their heading are left out when the language setting is "de".
		showSpeeds = !Settings.language.equals("de");
		
		title = "";
		// The second slot is empty until onShow fills it from collectMenuItems.
		menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[161], (short) 0, 1, true, 2), null };
	}

	public void layout(){
		// Space below the title area, less the corner height, is given to the text panel.
		int height = this.height - MainCanvas.getCornerHeight();
		
		if (confirmButton != null){
			int confirmsize = Math.max(ListScreen.scrollMetrics.measureWidth(confirmButton.label) + 6, width / 3);
			height -= 10 + ListScreen.lineHeight;
			confirmButton.setBounds((width - confirmsize) / 2, height, confirmsize, ListScreen.lineHeight);
			height -= 5;
		}
		
		textPanel.setBounds(0, 26, width, height - 26);
	}

	public void onShow(){
		if (startingNav){
			title = TextTable.texts[53];
		} else {
			title = TextTable.texts[186];
		}
		Vector items = collectMenuItems();
		// Only the first collected command is offered, or none.
		menuItems[1] = items.size() > 0 ? (ActionCommand) items.elementAt(0) : null;
		// A null Graphics only rebuilds the text list. paint skips drawing in that case.
		paint(null);
		focusFirst();
	}

	public Vector collectMenuItems(){
		Vector items = new Vector();
		if (Settings.tripActive){
			// Command 87 is offered while a trip is recording; otherwise command 88 is offered
			// once PositionTracker reports a route length above 0.
			items.addElement(ActionCommand.create(TextTable.texts[219], (short)87, 2));
		} else if (PositionTracker.getRouteLength() > 0){
			items.addElement(ActionCommand.create(TextTable.texts[222], (short)88, 2));
		}

		return items;
	}

	public void paint(Graphics g){
		int column1Width = 0;
		{
			// The route label's width counts only when that label plus the route name fits within
			// the page width less 10.
			int width = fontSet.measureWidth(TextTable.texts[17] + ":") + ListScreen.scrollMetrics.measureWidth(routeName);
			if (width < this.width - 10){
				column1Width = Math.max(fontSet.measureWidth(TextTable.texts[17]), column1Width);
			}
		}
		{
			column1Width = Math.max(fontSet.measureWidth(TextTable.texts[18]), column1Width);
			column1Width = Math.max(fontSet.measureWidth(TextTable.texts[19]), column1Width);
			column1Width = Math.max(fontSet.measureWidth(TextTable.texts[8]), column1Width);
			if (showSpeeds){
				column1Width = Math.max(fontSet.measureWidth(TextTable.texts[42]), column1Width);
				column1Width = Math.max(fontSet.measureWidth(TextTable.texts[28]), column1Width);
			}
		}
		// Values start 20 pixels past the widest label, so every value lines up in one column.
		column1Width += 20;

		TextBlock list = new TextBlock(ListScreen.scrollMetrics, width - 20);	
	    if (startingNav){
	    	
		    list.layout(TextTable.texts[331], ListScreen.titleStyle);
		    list.addSpacing(5);
	    }
		list.addSegment(TextTable.texts[18] + ":", fontSet, 10, false);
		list.addSegment(NavigationUtils.formatDuration(averageSpeed, false), ListScreen.scrollMetrics, column1Width, true);
		
		list.addSegment(TextTable.texts[19] + ":", fontSet, 10, false);
		list.addSegment(NavigationUtils.formatDistanceDetailed(totalDistance, false), ListScreen.scrollMetrics, column1Width, true);
		
		if (showSpeeds){
			// first makes sure the speed heading is added only once, before whichever speed row
			// comes first.
			boolean first = true;
			
			// elapsedTime is shown when it is 0 or above, and topSpeed only when it is positive.
			if (elapsedTime > -1){
				if (first){
					first = false;
	
					list.addSpacing(5);
					list.layout(TextTable.texts[26] + ":", ListScreen.titleStyle);
				}
				
				list.addSegment(TextTable.texts[42] + ":", fontSet, 10, false);
				list.addSegment(NavigationUtils.formatSpeed(elapsedTime, true), ListScreen.scrollMetrics, column1Width, true);
			}
			if (topSpeed > 0){
				if (first){
					first = false;
					list.addSpacing(5);
					list.layout(TextTable.texts[26] + ":", ListScreen.titleStyle);
				}
				
				list.addSegment(TextTable.texts[28] + ":", fontSet, 10, false);
				list.addSegment(NavigationUtils.formatSpeed(topSpeed, true), ListScreen.scrollMetrics, column1Width, true);
			}
		}

		// Report statistics are appended while recording or when a trip start time has been
		// stored.
		if (Settings.tripActive || Settings.tripStartTime != 0){
			GpsInfoScreen.drawReportStats(list);
		}
		textPanel.setContent(list, false);
		
		// Called with null from onShow, the method only rebuilds the text.
		if (g != null){
			super.paint(g);
		}
	}

	public void onCode(short commandId){
		switch (commandId){
		case 7:
			// Command 7 is ignored.
			break;
		case 87:
			PositionTracker.startTrip();
			// Starts recording and then opens view 25.
			Lightpilot.navigateTo(25, true);
			break;
		case 88:
			Lightpilot.navigateTo(25, true);
			break;
		default:
			// Any other command acts like FIRE and closes the page.
			handleKey(Canvas.FIRE, false);
			break;
		}
	}

	public boolean handleKey(int actionId, boolean fromRepeat){
		switch (actionId){
		case Canvas.FIRE:
		case Canvas.KEY_NUM0:
			if (fromMenu){
				// When the page came from the menu, view 0 is opened instead of going back.
				Lightpilot.openView(0);
				return false;
			}
			Lightpilot.popHistory();
			// The GPS information view is skipped when returning, so back lands behind it.
			if (Lightpilot.getViewType() == 6){
				Lightpilot.popHistory();
			}
			// Returns false even though the key was handled.
			return false;
		}
		return super.handleKey(actionId, fromRepeat);
	}
}
