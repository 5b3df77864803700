/*
 * Builds a scrolling settings page for routing: a selector for route type, a selector for the
 * instruction mode and a column of check boxes. onShow copies the current Settings values into the
 * widgets, and layout stacks them vertically, adding a label bar before the lower group. onCode
 * with command 0 or 8 writes the widgets back to Settings, saves and leaves the page. It may first
 * ask once for confirmation of route type 2, or afterwards offer a recalculation that arrives as
 * command 600.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;

public class RouteOptionsForm extends Page {

	private SelectBox routeChoice;
	private SelectBox modeChoice;
	private CheckBox autoRecalcBox;
	private CheckBox autoNightBox;
	private CheckBox tripReportBox;
	private CheckBox trafficInfoBox;
	private CheckBox poiBox;
	private CheckBox fuelBox;
	private CheckBox currentSpeedBox;
	private CheckBox map3dBox;
	private CheckBox streetNamesBox;
	
	private int hintY = -1;
	private TextBlock hintBlock;
	private int scrollY;
	
	public RouteOptionsForm(MainCanvas app){
		super(app, 12, 31);
		scrolling = true;
		
		// Items are the names for route options 0 to 5; selecting one raises command 1, which
		// repaints.
		routeChoice = new SelectBox(this, TextTable.texts[17], true);
		{
			Vector routeTypes = new Vector();
			routeTypes.addElement(Route.getOptionName(0));
			routeTypes.addElement(Route.getOptionName(1));
			routeTypes.addElement(Route.getOptionName(2));
			routeTypes.addElement(Route.getOptionName(3));
			routeTypes.addElement(Route.getOptionName(4));
			routeTypes.addElement(Route.getOptionName(5));
			routeChoice.setItems(routeTypes, 0, (short)1);
		}
		addItem(routeChoice);
		
		modeChoice = new SelectBox(this, TextTable.texts[563], true);
		{
			Vector modeItems = new Vector();
			modeItems.addElement(TextTable.texts[564]);
			modeItems.addElement(TextTable.texts[565]);
			
			// Index 1 stands for beepInstructions being on, matching how onCode reads it back.
			modeChoice.setItems(modeItems, Settings.beepInstructions ? 1 : 0, (short)1);
		}
		addItem(modeChoice);
		
		autoRecalcBox = new CheckBox(this, TextTable.texts[573], true, width - 20);
		addItem(autoRecalcBox);
		
		autoNightBox = new CheckBox(this, TextTable.texts[577], true, width - 20);
		addItem(autoNightBox);

		tripReportBox = new CheckBox(this, TextTable.texts[578], true, width - 20);
		addItem(tripReportBox);

        trafficInfoBox = new CheckBox(this, TextTable.texts[575], true, width - 20);
        addItem(trafficInfoBox);
        
		poiBox = new CheckBox(this, TextTable.texts[579], true, width - 20);
		addItem(poiBox);
		
		currentSpeedBox = new CheckBox(this, TextTable.texts[574], true, width - 20);
		addItem(currentSpeedBox);
		
		map3dBox = new CheckBox(this, TextTable.texts[248], true, width - 20);
		addItem(map3dBox);
		
		streetNamesBox = new CheckBox(this, TextTable.texts[580], true, width - 20);
		addItem(streetNamesBox);
		
		// Command 0 from this menu entry saves and closes the page.
		menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[157], (short) 0, 1) };
		title = TextTable.texts[556];
	}
	
	public void onShow(){
		autoRecalcBox.setChecked(Settings.autoReroute);
		if (trafficInfoBox != null) trafficInfoBox.setChecked(Settings.trafficInfo);
		if (fuelBox != null) fuelBox.setChecked(Settings.routeOption);
		if (autoNightBox != null) autoNightBox.setChecked(Settings.autoNightMode);
		
		if (tripReportBox != null) tripReportBox.setChecked(Settings.autoTripReport);
		currentSpeedBox.setChecked(Settings.showCurrentSpeed);
		
		if (map3dBox != null) map3dBox.setChecked(Settings.map3d);
		if (streetNamesBox != null) streetNamesBox.setChecked(Settings.showRoadName);
		
		// Checked only while a POI category is shown along the route (Settings.routePoiCategory, -1 for
		// none).
		poiBox.setChecked(Settings.routePoiCategory != -1);
		
		// Finds the list entry matching the saved route type's name; if none matches, the first
		// entry is selected.
		String currentType = Route.getOptionName(Settings.routeType);
		int i = 0;
		while (true){
			if (i >= routeChoice.list.getCount()) break;
			if (routeChoice.list.getItem(i).equals(currentType)){
				break;
			}
			i++;
		}
		if (i >= routeChoice.list.getCount()){
			i = 0;
		}
		routeChoice.selectItem(i);
		modeChoice.selectItem(Settings.beepInstructions ? 1 : 0);
	}
	
	public void layout(){
		// Content starts 36 pixels from the top, and each select box gets one text line above it
		// for its label.
		int y = 26 + 10;
		int contentStart = width - 20;

		int CHOICE_SPACE = 3;

		hintY = -1;

		// On screens more than twice as wide as high, e.g. 480 by 200, the current speed box is
		// hidden and left out of the layout.
		currentSpeedBox.visible = !(width > height * 2);
		
		y += ListScreen.scrollMetrics.lineHeight;
		routeChoice.setBounds(10, y, contentStart, ListScreen.spacing);
		
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + CHOICE_SPACE + 5;
		modeChoice.setBounds(10, y, contentStart, ListScreen.spacing);
		
		y += ListScreen.spacing + 10;
		autoRecalcBox.setBounds(10, y, contentStart, autoRecalcBox.height);
		
		y += autoRecalcBox.height + 1;
		if (autoNightBox != null){
			autoNightBox.setBounds(10, y, contentStart, autoNightBox.height);
			y += autoNightBox.height + 1;
		}
		if (tripReportBox != null){
			tripReportBox.setBounds(10, y, contentStart, tripReportBox.height);
			y += tripReportBox.height + 1;
		}

		// hintY marks where paint draws the label bar before the lower group; it stays -1 when
		// none of those boxes is shown.
		if (((trafficInfoBox != null) || (poiBox != null) || (fuelBox != null) || (currentSpeedBox.visible) || (map3dBox != null) || (streetNamesBox != null))){
			y += 5;
			hintY = y;
			y += DrawUtil.getBarHeight() + 5;
		}
		if (trafficInfoBox != null){
			trafficInfoBox.setBounds(10, y, contentStart, trafficInfoBox.height);
			y += trafficInfoBox.height + 1;
		}

		if (poiBox != null){
			poiBox.setBounds(10, y, contentStart, poiBox.height);
			y += poiBox.height + 1;
		}

		if (fuelBox != null){
			fuelBox.setBounds(10, y, contentStart, fuelBox.height);
			y += fuelBox.height + 1;
		}

		if (currentSpeedBox.visible){
			currentSpeedBox.setBounds(10, y, contentStart, currentSpeedBox.height);
			y += currentSpeedBox.height + 1;
		}
			
		if (map3dBox != null){
			map3dBox.setBounds(10, y, contentStart, map3dBox.height);
			y += map3dBox.height + 1;
		}
		if (streetNamesBox != null){
			streetNamesBox.setBounds(10, y, contentStart, streetNamesBox.height);
			y += streetNamesBox.height + 1;
		}

		// Total scrollable height, with a 10-pixel bottom margin after the last box.
		contentHeight = y - 1 + 10;
	}
	
	private int findRouteIndex(){
		// Maps the selected name back to a route type by trying indices -1 to 9 with
		// Route.getOptionName, falling back to 0 when nothing matches.
		String currentType = (String)routeChoice.getValue();
		int i = -1;
		while (true){
			if (i >= 10) break;
			if (Route.getOptionName(i).equals(currentType)){
				return i;
			}
			i++;
		}
		return 0;
	}
	
	private int selectedPoiMode(){
		return poiBox.isChecked() ? 5200 : 5100;
	}
	
	public boolean handleKey(int actionId, boolean fromRepeat){
		return super.handleKey(actionId, fromRepeat); 
	}
	
	public void paint(Graphics g){
		if (hintY != -1){
			// Drawn shifted by scrollOffset so the bar scrolls with the check boxes.
			DrawUtil.drawLabelBar(g, TextTable.texts[560] + ":", 0, hintY - scrollOffset, width);
		}
		if (hintBlock != null){
			g.setColor(Colors.palette[3]);
			hintBlock.paintItems(g, 10, scrollY - scrollOffset);
		}
		super.paint(g);
	}
	
	public void onCode(short commandId){
		switch (commandId){
		case 1:
			updateDisplay(false);
			break;
		case 22:
			// Command 22 is handled as key 8 through the normal key path.
			dispatchKey(8, false);
			break;

		case 0:
		case 8:
			// An open overlay is dismissed first; saving needs a second confirm.
			if (overlay != null){
				overlay = null;
				updateDisplay(false);
				return;
			}
			// invalidate is computed before Settings.routeType is overwritten, because the
			// recalculation offer below depends on it.
			int newRouteType = findRouteIndex();
			boolean invalidate = (Settings.routeType != newRouteType);
			if (newRouteType == 2 && !Settings.shortestRouteWarned) {				
				// warn once before this route type is used for the first time
				Settings.shortestRouteWarned = true;
				Lightpilot.saveSettings();
				Lightpilot.showDialog(new ConfirmDialog(TextTable.texts[5], TextTable.texts[389],
					TextTable.texts[161], TextTable.texts[167], this, (short)8, (short)7, (short)7, null));
				return;
			}
			Settings.routeType = newRouteType;
			Settings.autoReroute = autoRecalcBox.isChecked();
			Settings.beepInstructions =  modeChoice.getSelectedIndex() == 1; 
			
			if (trafficInfoBox != null){
				Settings.trafficInfo = trafficInfoBox.isChecked();
			}
			if (fuelBox != null){
				Settings.routeOption = fuelBox.isChecked();
			}
			if (autoNightBox != null){
				boolean checked = autoNightBox.isChecked();
				// Only a real change zeroes locator.lastUpdate.
				if (Settings.autoNightMode != checked){
					Settings.autoNightMode = checked;
					Lightpilot.locator.lastUpdate = 0L;
				}
			}
			if (tripReportBox != null){
				Settings.autoTripReport = tripReportBox.isChecked();
			}
			if (map3dBox != null){
				if (Settings.map3d != map3dBox.isChecked()){
					Settings.map3d = map3dBox.isChecked();
					// Screen 5 must be a GuidanceScreen for this cast. The map is redrawn only
					// when the value changed.
					GuidanceScreen kiosk = (GuidanceScreen)Lightpilot.getView(5);
					kiosk.dispose();
				}
			}
			if (streetNamesBox != null){
				Settings.showRoadName = streetNamesBox.isChecked();
			}
			Settings.showCurrentSpeed = currentSpeedBox.isChecked();
			// Turning the POIs on shows all categories (0).
			if ((Settings.routePoiCategory != -1) != (selectedPoiMode() == 5200)) Settings.routePoiCategory = selectedPoiMode() == 5200 ? 0 : -1;
			Lightpilot.saveSettings();
			// The page is popped before the dialog so that the dialog appears over the previous
			// screen.
			Lightpilot.popHistory();
			// Recalculation is offered only if the route type changed, a route exists and the
			// navigation state is not 1; accepting sends command 600.
			if (invalidate && Lightpilot.navigation.getRoute() != null && Settings.routeType != -1 && Lightpilot.navigation.getState() != 1){
				Lightpilot.showDialog(new ConfirmDialog(TextTable.texts[156], TextTable.texts[431],
					TextTable.texts[159], TextTable.texts[160], this, (short)600, (short)-1, (short)-1, Lightpilot.currentDialog));
			}
			break;
		case 600:
			// Recalculates through the current route's stops not yet reached with the newly saved type,
			// then pops screens until the main menu, the map or guidance (0, 3 or 5) shows.
			if (Lightpilot.navigation.getRoute() != null){
				Route route = Lightpilot.navigation.getRoute();
				Lightpilot.navigation.requestRoute(route.destination, Settings.routeType, true);
				int i;
				do {
					Lightpilot.popHistory();
					i = Lightpilot.getViewType();
				} while (i != 0 && i != 5 && i != 3);
			}
			break;
		default:
			break;
		}
	}
}
