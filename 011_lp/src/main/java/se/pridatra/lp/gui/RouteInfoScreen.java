package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.ScrollableContent;

/**
 * Shows a snapshot of the route: name, destination, time, distance and optional extras.
 */
public class RouteInfoScreen
extends TitleBarScreen
{
	private ScrollableContent infoView;
	/**
	 * These fields are static so showRouteInfo can fill them before the screen is shown. They are
	 * not refreshed on ticks.
	 */
	private static boolean fromMap;
	private static boolean guided;
	private static Place route;
	private static String destination;
	private static int distance;
	private static int speed;
	private static int bearing;
	private static int altitude;
	private boolean showExtras;
	private TextRenderer labelFont;
	private LabelItem actionButton;
	
	
	public static void showRouteInfo(boolean guided, boolean fromMap)
	{
		RouteInfoScreen.guided = guided;
		RouteInfoScreen.fromMap = fromMap;
		// A route must be present. A null route throws here or at formatDestination.
		Route r = Lightpilot.navigator.getRoute();
		route = Lightpilot.navigator.getRoute().getPlace();
		altitude = Gps.getAltitude();
		bearing = Gps.bearing;
		destination = Route.formatDestination(r.destination);
		speed = Gps.getSpeed();
		distance = r.length;
		// When not guided, shows the remaining distance: length minus the distance travelled.
		if(!guided)
			distance -= Lightpilot.navigator.getTravelledDistance();
		boolean gpsActive = Settings.gpsActive;
		// Connects only when GPS is active and autoConnect is set.
		boolean haveLocator = Settings.gpsActive && Settings.autoConnect;
		if(haveLocator)
			Gps.connect();
		if(guided)
			Lightpilot.showScreen(17, false);
		else
			Lightpilot.returnToScreen(0);
	}

	public RouteInfoScreen(Display display)
	{
		super(display, 2, 17);
		infoView = null;
		showExtras = true;
		labelFont = ListScreen.styleMetrics;
		actionButton = null;
		showTitle = false;
		infoView = new ScrollableContent(this);
		addWidget(infoView);
		// For "de" the extras section is hidden, and its labels are also left out of the column
		// width.
		showExtras = !Settings.getLanguage().equals("de");
		setTitle("");
		setCommands(Strings.texts[141], (short)0, Strings.texts[143], (short)66);
	}

	public boolean isDirty()
	{
		// Laid out again on every call. The info view spans from leftPad down to height -
		// rightPad, less the button row if there is one.
		int dy = height - rightPad;
		if(actionButton != null)
		{
			int bw = actionButton.getPreferredWidth(width / 3);
			dy -= 8 + ListScreen.gapWidth;
			actionButton.setBounds((width - bw) / 2, dy, bw, ListScreen.gapWidth);
			dy -= 4;
		}
		infoView.setBounds(0, leftPad, width, dy - leftPad);
		return true;
	}

	public void onTick(int millisSinceLastTick)
	{
		title = guided ? Strings.texts[51] : Strings.texts[165];
		// A null Graphics only rebuilds the text content without drawing.
		paint(null);
		focusFirstFocusable();
	}

	public Vector collectMenuItems()
	{
		Vector ret = new Vector();
		// Offers at most one GPS command. The list is empty when GPS is off and no devices are
		// known.
		if(Settings.gpsActive)
			ret.addElement(new MenuCommand(Strings.texts[198], (short)87));
		else
		if(Gps.getDeviceCount() > 0)
			ret.addElement(new MenuCommand(Strings.texts[201], (short)88));
		return ret;
	}

	public void paint(Graphics g)
	{
		int valueOffset = 0;
		int minValueOffset = 0;
		// The destination shares the label's line only when both fit within width - 8. Only then
		// does its label count toward the value column.
		boolean routeAndDestOnSameLine = labelFont.getTextWidth((new StringBuffer()).append(Strings.texts[15]).append(":").toString()) + ListScreen.styleMetrics.getTextWidth(destination) < width - 8;
		if(routeAndDestOnSameLine)
			minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[15]), minValueOffset);
		minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[16]), minValueOffset);
		minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[17]), minValueOffset);
		minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[6]), minValueOffset);
		if(showExtras)
		{
			minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[40]), minValueOffset);
			minValueOffset = Math.max(labelFont.getTextWidth(Strings.texts[26]), minValueOffset);
		}
		// Values start 16 px right of the widest label. For example, label 60 gives a column at 76
		// and available width width - 81.
		valueOffset = minValueOffset + 16;
		TextBlock tb = new TextBlock(ListScreen.styleMetrics, width - 16);
		int availableValueWidth = (width - valueOffset - 4) - 1;
		if(guided)
		{
			tb.addHeading(Strings.texts[303], ListScreen.hintStyle, Colors.palette[4], 0);
			tb.addSpace(4);
		}
		if(route != null)
		{
			String routeName = route.getName();
			// A route name too wide for the value column is indented 16 instead.
			boolean goodBreak = ListScreen.styleMetrics.getTextWidth(routeName) < availableValueWidth;
			tb.addText((new StringBuffer()).append(Strings.texts[6]).append(":").toString(), labelFont, 8, !goodBreak);
			tb.addText(routeName, ListScreen.styleMetrics, goodBreak ? valueOffset : 16, true);
		}
		boolean goodBreakDest = ListScreen.styleMetrics.getTextWidth(destination) < availableValueWidth;
		tb.addText((new StringBuffer()).append(Strings.texts[15]).append(":").toString(), labelFont, 8, !routeAndDestOnSameLine);
		tb.addText(destination, ListScreen.styleMetrics, goodBreakDest ? valueOffset : 12, true);
		tb.addText((new StringBuffer()).append(Strings.texts[16]).append(":").toString(), labelFont, 8, false);
		tb.addText(UiUtil.formatDuration(speed, false, 2), ListScreen.styleMetrics, valueOffset, true);
		tb.addText((new StringBuffer()).append(Strings.texts[17]).append(":").toString(), labelFont, 8, false);
		tb.addText(UiUtil.formatDistanceShort(distance, false), ListScreen.styleMetrics, valueOffset, true);
		if(showExtras)
		{
			// The heading is added once, before the first extra shown. An altitude of -1 or less
			// and a bearing of 0 or less are each omitted.
			boolean first = true;
			if(altitude > -1)
			{
				if(first)
				{
					first = false;
					tb.addSpace(4);
					tb.addHeading((new StringBuffer()).append(Strings.texts[24]).append(":").toString(), ListScreen.hintStyle, Colors.palette[4], 0);
				}
				tb.addText((new StringBuffer()).append(Strings.texts[40]).append(":").toString(), labelFont, 8, false);
				tb.addText(UiUtil.formatSpeed(altitude, true, true), ListScreen.styleMetrics, valueOffset, true);
			}
			if(bearing > 0)
			{
				if(first)
				{
					first = false;
					tb.addSpace(4);
					tb.addHeading((new StringBuffer()).append(Strings.texts[24]).append(":").toString(), ListScreen.hintStyle, Colors.palette[4], 0);
				}
				tb.addText((new StringBuffer()).append(Strings.texts[26]).append(":").toString(), labelFont, 8, false);
				tb.addText(UiUtil.formatSpeed(bearing, true, true), ListScreen.styleMetrics, valueOffset, true);
			}
		}
		// The GPS status block also appears when GPS is off but a device address is stored.
		if(Settings.gpsActive || Settings.gpsDeviceAddress != 0L)
			GpsStatusScreen.drawGpsStatus(tb);
		infoView.setContent(tb, false);
		if(g != null)
			super.paint(g);
	}

	public void handleEvent(short eventType, Object arg)
	{
		switch(eventType)
		{
		case 7:
			break;

		case 87:
			Gps.connect();
			GpsSettingsForm.show(false, true);
			break;

		case 88:
			GpsSettingsForm.show(false, true);
			break;

		// Unlisted events leave the screen the same way key 8 does.
		default:
			onKey(8, false);
			break;
		}
	}

	public boolean onKey(int keyCode, boolean pointerEvent)
	{
		if(keyCode == 8 || keyCode == 48)
		{
			if(fromMap)
				Lightpilot.returnToScreen(0);
			else
			{
				Lightpilot.goBack();
				// Screen 5 is skipped when going back.
				if(Lightpilot.getCurrentScreenId() == 5)
					Lightpilot.goBack();
			}
		} else
		{
			return super.onKey(keyCode, pointerEvent);
		}
		return false;
	}
}
