package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ScrollBar;
import se.pridatra.lp.widget.TextButton;

/**
 * Dialog for showing data about the trip. Trip data is stored in static fields.
 */
public class TripInfoForm extends BaseScreen {
	/**
	 * Trip snapshot filled by startTrip. Being static, every instance shows the same values.
	 */
	private static boolean fromMenu;
	private static boolean startingNav;
	private static MapItem tripData;
	private static String routeName;
	private static int totalDistance;
	private static int averageSpeed;
	private static int topSpeed;
	private static int elapsedTime;
	
	private ScrollBar textPanel = null;
	private boolean showSpeeds = true;
	private TextStyle fontSet = WidgetPanel.scrollStyle;
	private TextButton confirmButton = null;

	/**
	 * Requires the router to have a route, since getRoute() is dereferenced without a check.
	 */
	public static void startTrip(boolean navigate, boolean menu){
		startingNav = navigate;
		fromMenu = menu;
		
		Route route = Lightpilot.navigation.getRoute();
		tripData = Lightpilot.navigation.getRoute().lastNode();
		elapsedTime = GpsManager.getElapsedTime();
		topSpeed = GpsManager.topSpeed;
		routeName = Route.getTypeName(route.type);
		averageSpeed = GpsManager.getAverageSpeed();
		totalDistance = route.originalLength;
		// Without navigation only the part already driven counts. Example: originalLength 12000
		// with 4500 remaining gives 7500.
		if (!navigate){
			totalDistance -= Lightpilot.navigation.getRemainingDistance();
		}
	
		// Read before stopRecording runs, so the branch below follows the value at entry.
		boolean disconnect = Settings.recordTrip;

		if (Settings.recordTrip && Settings.autoStopRecording){
			GpsManager.stopRecording();
		}

		// While recording, control passes to settings screen 21 with the last node's name.
		// Otherwise it goes to screen 17 or resets to screen 0.
		if (disconnect){
			SettingsScreen settings = (SettingsScreen)Lightpilot.getScreen(21);
			settings.setAddress(tripData.getName());
			SettingsScreen.updateState(true, false);
		} else {
			if (navigate){
				Lightpilot.navigateTo(17, false);
			} else {
				Lightpilot.resetTo(0);
			}
		}
	}
	
	public TripInfoForm(GameView app){
		super(app, 2, 17);
		visible = false;
		
		textPanel = new ScrollBar(this); 
		addWidget(textPanel);
		
		// In German the speed rows are omitted, and so are their labels in the column-width
		// calculation.
		showSpeeds = !Settings.language.equals("de");
		
		setTitle("");
		setMessageText(TextTable.texts[161], (short) 0);
	}

	public boolean layoutContent(){
		int height = viewHeight - bottomMargin;
		int width = getContentEnd();
		
		// The button sits at the bottom and the text panel fills the rest. Example: height 280
		// with lineHeight 30 puts the button at 240 and leaves 235 − padding for the panel.
		if (confirmButton != null){
			int confirmsize = confirmButton.getPreferredWidth(width / 3);
			height -= 10 + WidgetPanel.lineHeight;
			confirmButton.setBounds((width - confirmsize) / 2, height, confirmsize, WidgetPanel.lineHeight);
			height -= 5;
		}
		
		textPanel.setBounds(0, padding, width, height - padding);
		return true;
	}

	public void onIdle(int elapsed){
		if (startingNav){
			text = TextTable.texts[53];
		} else {
			text = TextTable.texts[186];
		}
		// A null Graphics only rebuilds the text list. paintContent skips drawing in that case.
		paintContent(null);
		selectFirstFocusable();
	}

	/**
	 * Offers stop-recording (87) while recording, else command 88 when recorded tracks exist.
	 * Otherwise the list is empty.
	 */
	public Vector collectMenuItems(){
		Vector items = new Vector();
		if (Settings.recordTrip){
			items.addElement(new MenuCommand(TextTable.texts[219], (short)87));
		} else if (GpsManager.getRecordedCount() > 0){
			items.addElement(new MenuCommand(TextTable.texts[222], (short)88));
		}

		return items;
	}

	public void paintContent(Graphics g){
		int column1Width = 0;
		{
			int width = fontSet.getStringWidth(TextTable.texts[17] + ":") + WidgetPanel.scrollStyle.getStringWidth(routeName);
			// The route label counts toward the column width only when label and route name fit on
			// one line.
			if (width < getContentEnd() - 10){
				column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[17]), column1Width);
			}
		}
		{
			column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[18]), column1Width);
			column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[19]), column1Width);
			column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[8]), column1Width);
			if (showSpeeds){
				column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[42]), column1Width);
				column1Width = Math.max(fontSet.getStringWidth(TextTable.texts[28]), column1Width);
			}
		}
		// Labels start at x 10, and values start at this width, which includes a 20px gap.
		column1Width += 20;

		int width = getContentEnd();
		RichText list = new RichText(WidgetPanel.scrollStyle, width - 20);	
	    if (startingNav){
	    	
		    list.layoutText(TextTable.texts[331], WidgetPanel.buttonStyle, Colors.palette[4], 0);
		    list.addSpacer(5);
	    }
		list.addWrapped(TextTable.texts[18] + ":", fontSet, 10, false);
		list.addWrapped(DrawUtil.formatDuration(averageSpeed, false, 2), WidgetPanel.scrollStyle, column1Width, true);
		
		list.addWrapped(TextTable.texts[19] + ":", fontSet, 10, false);
		list.addWrapped(DrawUtil.formatDistanceUnits(totalDistance, false), WidgetPanel.scrollStyle, column1Width, true);
		
		if (showSpeeds){
			// Ensures the section heading is added once, before whichever speed row appears first.
			boolean first = true;
			
			// A value of -1 or below omits this row, just as topSpeed of 0 or less omits the next.
			if (elapsedTime > -1){
				if (first){
					first = false;
	
					list.addSpacer(5);
					list.layoutText(TextTable.texts[26] + ":", WidgetPanel.buttonStyle, Colors.palette[4], 0);
				}
				
				list.addWrapped(TextTable.texts[42] + ":", fontSet, 10, false);
				list.addWrapped(DrawUtil.formatSpeed(elapsedTime, true, true), WidgetPanel.scrollStyle, column1Width, true);
			}
			if (topSpeed > 0){
				if (first){
					first = false;
					list.addSpacer(5);
					list.layoutText(TextTable.texts[26] + ":", WidgetPanel.buttonStyle, Colors.palette[4], 0);
				}
				
				list.addWrapped(TextTable.texts[28] + ":", fontSet, 10, false);
				list.addWrapped(DrawUtil.formatSpeed(topSpeed, true, true), WidgetPanel.scrollStyle, column1Width, true);
			}
		}

		if (Settings.recordTrip || Settings.recordingTime != 0){
			GpsInfoScreen.paintGpsStats(list);
		}
		textPanel.setContent(list, false);
		
		if (g != null){
			super.paintContent(g);
		}
	}

	public void handleCommand(short commandId, Object returnValue){
		switch (commandId){
		case 7:
			break;
		case 87:
			GpsManager.stopRecording();
			SettingsScreen.updateState(false, true);
			break;
		case 88:
			SettingsScreen.updateState(false, true);
			break;
		// Any unrecognised command behaves as back.
		default:
			handleAction(8, false);
			break;
		}
	}

	public boolean handleAction(int actionId, boolean fromRepeat){
		switch (actionId){
		case 8:
		case 48:
			if (fromMenu){
				Lightpilot.resetTo(0);
				return false;
			}
			Lightpilot.popHistory();
			// Screen 5 is skipped when returning, so back lands behind it.
			if (Lightpilot.getViewType() == 5){
				Lightpilot.popHistory();
			}
			return false;
		}
		return super.handleAction(actionId, fromRepeat);
	}
}
