package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.TextArea;

/**
 * Summary shown when navigation ends or the destination is reached. show() copies every value into
 * statics before the screen is displayed, so paint() always draws that snapshot.
 */
public class RouteSummaryScreen extends Page
{
	private static boolean fromMenu;
	private static boolean arrived;
	
	private static String     routeTypeName;
	private static int        remainingDistance;
	private static int        travelTime;
	private static Destination destination;
	private static int        avgSpeed;
	private static int        maxSpeed;
	
	private boolean showSpeeds = true;
	
	private TextArea textArea = null;
	
	private Font font = ItemListScreen.regularFont;

	public static void show(boolean arrived, boolean fromMenu)
	{
		RouteSummaryScreen.arrived  = arrived;
		RouteSummaryScreen.fromMenu = fromMenu;
		
		Route route = Lightpilot.navigator.currentRoute();
		destination = Lightpilot.navigator.currentRoute().destination;
		avgSpeed = Gps.averageSpeed();
		maxSpeed = Gps.maxSpeed;
		routeTypeName     = Route.nameFor(route.typeId);
		travelTime        = Gps.travelTime();
		remainingDistance = route.remainingDistance;
		// When not arrived, this shows the part of the route already driven. For example, a route
		// value of 12000 with 3000 still left shows 9000. On arrival the full route value is
		// shown.
		if (!arrived)
		{
			remainingDistance -= Lightpilot.navigator.distanceLeft();
		}

		// Must stay after the speed and travel time reads above. Otherwise the summary would show
		// values taken after the trip reset.
		if (Settings.active && Settings.showSpeedInfo)
		{
			Gps.resetTrip();
		}
		
		Lightpilot.showScreen(21, false);
	}
	
	public RouteSummaryScreen(MainCanvas m)
	{
		super(m, 2, 21);
		showHeader = false;
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("OK", (short) 0, 1, true, 2);
		textArea = new TextArea(this);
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
		if (Settings.active)
		{
			menuItems[1] = ActionCommand.create("Be\u00ebindig", (short) 87, 2);
		}
		else if (Gps.tripDistance() > 0)
		{
			menuItems[1] = ActionCommand.create("Bewaar reis", (short) 88, 2);
		}
		else
		{
			menuItems[1] = null;
		}
		// A null Graphics only rebuilds the text area content, because super.paint() is skipped.
		paint((Graphics) null);
		updateMenu();
	}
	
	public void paint(Graphics g)
	{
		// Determine the widest label to be displayed.
		int headerWidth = 0;
		boolean inlineType = false;
		// The route type shares a line with its label only if both fit in the width minus the 6 px
		// margin. Otherwise the label gets its own line and does not count toward the label column
		// width.
		if (font.stringWidth("Routetype:") + ItemListScreen.regularFont.stringWidth(routeTypeName) < width - 6)
		{
			inlineType = true;
			headerWidth = Math.max(font.stringWidth("Routetype"), headerWidth);
		}
		headerWidth = Math.max(font.stringWidth("Rijtijd"), headerWidth);
		headerWidth = Math.max(font.stringWidth("Afstand"), headerWidth);
		headerWidth = Math.max(font.stringWidth("Bestemming"), headerWidth);
		if (showSpeeds)
		{
			headerWidth = Math.max(font.stringWidth("Gem. snelheid"), headerWidth);
			headerWidth = Math.max(font.stringWidth("Max. snelheid"), headerWidth);
		}
		// Leaves a 6 px gap between the label column and the values.
		headerWidth += 6;
		
		TextBlock block = new TextBlock(ItemListScreen.regularFont, width - 6 - ItemListScreen.itemPadding);
		int valueWidth = width - headerWidth - 3 - 1;
		if (arrived)
		{
			block.addText("U hebt uw bestemming bereikt.", ItemListScreen.bodyFont);
			block.addSpacing(5);
		}
		if (destination != null)
		{
			String destDescr = destination.getName();
			// A value at least as wide as the value column is moved to the next line and indented
			// 9 px instead.
			boolean breakValue = (ItemListScreen.regularFont.stringWidth(destDescr) >= valueWidth);
			block.addLine("Bestemming:", font, 0, breakValue);
			block.addLine(destDescr, ItemListScreen.regularFont, breakValue ? 9 : headerWidth, true);
		}
		block.addSpacing(5);
		{
			boolean breakValue = (ItemListScreen.regularFont.stringWidth(routeTypeName) >= valueWidth);
			block.addLine("Routetype:", font, 0, !inlineType);
			block.addLine(routeTypeName, ItemListScreen.regularFont, breakValue ? 9 : headerWidth, true);
		}
		block.addLine("Rijtijd:", font, 0, false);
		block.addLine(NavUtils.formatDuration(travelTime, false), ItemListScreen.regularFont, headerWidth, true);
		block.addLine("Afstand:", font, 0, false);
		block.addLine(NavUtils.formatDistanceWithUnits(remainingDistance, false), ItemListScreen.regularFont, headerWidth, true);
		if (showSpeeds)
		{
			block.addSpacing(5);
			// A negative average speed leaves out the whole row.
			if (avgSpeed > -1)
			{
				block.addLine("Gem. snelheid:", font, 0, false);
				block.addLine(NavUtils.formatSpeed(avgSpeed, true), ItemListScreen.regularFont, headerWidth, true);
			}
			block.addLine("Max. snelheid:", font, 0, false);
			block.addLine(NavUtils.formatSpeed(maxSpeed, true), ItemListScreen.regularFont, headerWidth, true);
		}
		if (Settings.active || Settings.savedTrip != 0L)
		{
			GpsInfoScreen.addReportLines(block);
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
		case 7:
			break;
		case 87:
			Gps.resetTrip();
			Lightpilot.showScreen(25, true);
			break;
		case 88:
			Lightpilot.showScreen(25, true);
			break;
		default:
			// Any command not listed above acts like key 8 and leaves the screen.
			handleKeyPress(8, false);
			break;
		}
	}
	
	public boolean handleKey(int key, boolean repeated)
	{
		if (key == 8 || key == 48)
		{
			if (fromMenu)
			{
				Lightpilot.popToScreen(0);
			}
			else
			{
				Lightpilot.goBack();
				// Takes one more step back if that lands on screen 6, so screen 6 is never left on
				// top.
				if (Lightpilot.currentScreenId() == 6)
				{
					Lightpilot.goBack();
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
