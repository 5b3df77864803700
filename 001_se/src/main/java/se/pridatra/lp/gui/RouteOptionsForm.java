package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;

/**
 * Edits route type, guidance mode and display options. onIdle copies Settings into the widgets,
 * and commands 0 and 8 write them back and save.
 */
public class RouteOptionsForm extends BaseScreen {

	private ChoiceBox routeChoice;
	private ChoiceBox modeChoice;
	private CheckBox distanceBox;
	private CheckBox wantedBox;
	private CheckBox reserveBox;
	private CheckBox warnBox;
	private CheckBox gpsSpeedBox;
	private CheckBox fuelBox;
	private CheckBox avoidBox;
	private CheckBox autoBox;
	private CheckBox tollBox;
	
	private int hintY = -1;
	private RichText hintBlock;
	private int scrollY;
	
	public RouteOptionsForm(GameView app){
		super(app, 12, 31);
		scrollable = true;
		
		routeChoice = new ChoiceBox(this, TextTable.texts[17], true);
		{
			Vector routeTypes = new Vector();
			routeTypes.addElement(Route.getTypeName(0));
			routeTypes.addElement(Route.getTypeName(1));
			routeTypes.addElement(Route.getTypeName(2));
			routeTypes.addElement(Route.getTypeName(3));
			routeTypes.addElement(Route.getTypeName(4));
			routeTypes.addElement(Route.getTypeName(5));
			routeChoice.setItems(routeTypes, 0, (short)1);
		}
		addWidget(routeChoice);
		
		modeChoice = new ChoiceBox(this, TextTable.texts[563], true);
		{
			Vector modeItems = new Vector();
			modeItems.addElement(TextTable.texts[564]);
			modeItems.addElement(TextTable.texts[565]);
			
			// Mode index 1 means alternateMode is true. handleCommand reads it back as
			// getSelectedIndex() == 1.
			modeChoice.setItems(modeItems, Settings.alternateMode ? 1 : 0, (short)1);
		}
		addWidget(modeChoice);
		
		distanceBox = new CheckBox(this, TextTable.texts[573], true);
		addWidget(distanceBox);
		
		wantedBox = new CheckBox(this, TextTable.texts[577], true);
		addWidget(wantedBox);

		reserveBox = new CheckBox(this, TextTable.texts[578], true);
		addWidget(reserveBox);

        warnBox = new CheckBox(this, TextTable.texts[575], true);
        addWidget(warnBox);
        
		gpsSpeedBox = new CheckBox(this, TextTable.texts[579], true);
		addWidget(gpsSpeedBox);
		
		avoidBox = new CheckBox(this, TextTable.texts[574], true);
		addWidget(avoidBox);
		
		autoBox = new CheckBox(this, TextTable.texts[248], true);
		addWidget(autoBox);
		
		tollBox = new CheckBox(this, TextTable.texts[580], true);
		addWidget(tollBox);
		
		setCaption(TextTable.texts[157]);
		setTitle(TextTable.texts[556]);
	}
	
	/**
	 * Each pass reloads every widget from Settings, so a toggle that has not been saved is
	 * overwritten with the stored value.
	 */
	public void onIdle(int elapsed){
		distanceBox.setCheckedState(Settings.showDistance);
		if (warnBox != null) warnBox.setCheckedState(Settings.warnEnabled);
		if (fuelBox != null) fuelBox.setCheckedState(Settings.fuelEnabled);
		if (wantedBox != null) wantedBox.setCheckedState(Settings.wantedEnabled);
		
		if (reserveBox != null) reserveBox.setCheckedState(Settings.reserveEnabled);
		avoidBox.setCheckedState(Settings.avoidEnabled);
		
		if (autoBox != null) autoBox.setCheckedState(Settings.autoEnabled);
		if (tollBox != null) tollBox.setCheckedState(Settings.tollEnabled);
		
		// Checked only when gpsMode is exactly 5200. Any other stored mode shows unchecked, and
		// saving then writes 5100.
		gpsSpeedBox.setCheckedState(Settings.gpsMode == 5200);
		
		// Matches by name rather than position. If the stored type's name is not one of the six
		// items, the first item is selected.
		String currentType = Route.getTypeName(Settings.routeType);
		int i = 0;
		while (true){
			if (i >= routeChoice.optionList.size()) break;
			if (routeChoice.optionList.elementAt(i).equals(currentType)){
				break;
			}
			i++;
		}
		if (i >= routeChoice.optionList.size()){
			i = 0;
		}
		routeChoice.selectIndex(i);
		modeChoice.selectIndex(Settings.alternateMode ? 1 : 0);
	}
	
	public boolean layoutContent(){
		int width = getContentEnd();
		int y = padding + 10;
		int contentStart = width - 20;

		int CHOICE_SPACE = 3;

		hintY = -1;

		// Visibility is set here because the section-header test and the placement below both read
		// it. A hidden box keeps the state onIdle gave it, and that state is still saved.
		avoidBox.visible = !GuidanceScreen.isWideLayout();
		
		y += WidgetPanel.scrollStyle.lineHeight;
		routeChoice.setBounds(10, y, contentStart, WidgetPanel.screenHeight);
		
		// Example: with screenHeight 40 and lineHeight 15, the next widget starts 40 + 15 + 3 + 5
		// = 63 below the route choice.
		y += WidgetPanel.screenHeight + WidgetPanel.scrollStyle.lineHeight + CHOICE_SPACE + 5;
		modeChoice.setBounds(10, y, contentStart, WidgetPanel.screenHeight);
		
		y += WidgetPanel.screenHeight + 10;
		distanceBox.setBounds(10, y, contentStart, distanceBox.height);
		
		y += distanceBox.height + 1;
		if (wantedBox != null){
			wantedBox.setBounds(10, y, contentStart, wantedBox.height);
			y += wantedBox.height + 1;
		}
		if (reserveBox != null){
			reserveBox.setBounds(10, y, contentStart, reserveBox.height);
			y += reserveBox.height + 1;
		}

		// The header band is reserved only if some box below will be placed. Otherwise hintY stays
		// -1 and paintContent skips the title.
		if (((warnBox != null) || (gpsSpeedBox != null) || (fuelBox != null) || (avoidBox.visible) || (autoBox != null) || (tollBox != null))){
			y += 5;
			hintY = y;
			y += DrawUtil.getBarHeight() + 5;
		}
		if (warnBox != null){
			warnBox.setBounds(10, y, contentStart, warnBox.height);
			y += warnBox.height + 1;
		}

		if (gpsSpeedBox != null){
			gpsSpeedBox.setBounds(10, y, contentStart, gpsSpeedBox.height);
			y += gpsSpeedBox.height + 1;
		}

		if (fuelBox != null){
			fuelBox.setBounds(10, y, contentStart, fuelBox.height);
			y += fuelBox.height + 1;
		}

		if (avoidBox.visible){
			avoidBox.setBounds(10, y, contentStart, avoidBox.height);
			y += avoidBox.height + 1;
		}
			
		if (autoBox != null){
			autoBox.setBounds(10, y, contentStart, autoBox.height);
			y += autoBox.height + 1;
		}
		if (tollBox != null){
			tollBox.setBounds(10, y, contentStart, tollBox.height);
			y += tollBox.height + 1;
		}

		// Removes the trailing 1px gap after the last box and adds a 10px bottom margin.
		contentSize = y - 1 + 10;
		return true;
	}
	
	/**
	 * Scans type indexes -1 through 9 for the selected name. The first match wins, and 0 is
	 * returned when none matches.
	 */
	private int findRouteIndex(){
		String currentType = (String)routeChoice.getValue();
		int i = -1;
		while (true){
			if (i >= 10) break;
			if (Route.getTypeName(i).equals(currentType)){
				return i;
			}
			i++;
		}
		return 0;
	}
	
	private int gpsPrecision(){
		return gpsSpeedBox.isChecked() ? 5200 : 5100;
	}
	
	public boolean handleAction(int actionId, boolean fromRepeat){
		return super.handleAction(actionId, fromRepeat); 
	}
	
	public void paintContent(Graphics g){
		// hintY and scrollY are content coordinates, so scrollOffset is subtracted to draw them at
		// the scrolled position.
		if (hintY != -1){
			DrawUtil.drawSectionTitle(g, TextTable.texts[560] + ":", 0, hintY - scrollOffset, getContentEnd());
		}
		if (hintBlock != null){
			g.setColor(Colors.palette[3]);
			hintBlock.paintItems(g, 10, scrollY - scrollOffset);
		}
		super.paintContent(g);
	}
	
	public void handleCommand(short commandId, Object returnValue){
		switch (commandId){
		case 1:
			repaint2(false);
			break;
		case 22:
			handleKey(8, false);
			break;

		case 0:
		case 8:
			// When an extra widget is open, confirm or back only closes it, and nothing is saved.
			if (extraWidget != null){
				extraWidget = null;
				repaint2(false);
				return;
			}
			int newRouteType = findRouteIndex();
			// Must be computed before Settings.routeType is overwritten below.
			boolean invalidate = (Settings.routeType != newRouteType);
			if (newRouteType == 2 && !Settings.routeTypeWarned) {				
				// warn once before this route type is used for the first time
				Settings.routeTypeWarned = true;
				Lightpilot.saveSettings();
				Lightpilot.setScreen(new MessageDialog(TextTable.texts[5], TextTable.texts[389],
					TextTable.texts[161], TextTable.texts[167], this, (short)8, (short)7, (short)7, null));
				return;
			}
			Settings.routeType = newRouteType;
			Settings.showDistance = distanceBox.isChecked();
			Settings.alternateMode =  modeChoice.getSelectedIndex() == 1; 
			
			if (warnBox != null){
				Settings.warnEnabled = warnBox.isChecked();
			}
			if (fuelBox != null){
				Settings.fuelEnabled = fuelBox.isChecked();
			}
			if (wantedBox != null){
				boolean checked = wantedBox.isChecked();
				// Only a real change zeroes mapGroup.lastUpdate.
				if (Settings.wantedEnabled != checked){
					Settings.wantedEnabled = checked;
					Lightpilot.mapGroup.lastUpdate = 0L;
				}
			}
			if (reserveBox != null){
				Settings.reserveEnabled = reserveBox.isChecked();
			}
			if (autoBox != null){
				if (Settings.autoEnabled != autoBox.isChecked()){
					Settings.autoEnabled = autoBox.isChecked();
					// Screen 4 must be a GuidanceScreen for this cast. The map is redrawn only
					// when the value changed.
					GuidanceScreen kiosk = (GuidanceScreen)Lightpilot.getScreen(4);
					kiosk.redrawMap();
				}
			}
			if (tollBox != null){
				Settings.tollEnabled = tollBox.isChecked();
			}
			Settings.avoidEnabled = avoidBox.isChecked();
			Settings.gpsMode = gpsPrecision();
			// Settings are saved and this screen is left before the recalculation dialog opens.
			Lightpilot.saveSettings();
			Lightpilot.popHistory();
			// Recalculation is offered only when the type changed, a route exists and no
			// calculation is running. Its answer arrives as command 600.
			if (invalidate && Lightpilot.navigation.hasRoute() && Settings.routeType != -1 && !Lightpilot.navigation.isCalculating()){
				Lightpilot.setScreen(new MessageDialog(TextTable.texts[156], TextTable.texts[431],
					TextTable.texts[159], TextTable.texts[160], this, (short)600, (short)-1, (short)-1, Lightpilot.dialogIcon));
			}
			break;
		case 600:
			// Recalculates from the current route's own nodes, type and flags, then pops screens
			// until goBack returns 0, 3 or 4.
			if (Lightpilot.navigation.hasRoute()){
				Route route = Lightpilot.navigation.getRoute();
				Lightpilot.navigation.calculate(route.getAllNodes(), route.type, true, route.label, route.isLocal, route.isLoop);
				int i;
				do {
					i = Lightpilot.popHistory();
				} while (i != 0 && i != 4 && i != 3);
			}
			break;
		default:
			super.handleCommand(commandId, returnValue);
			break;
		}
	}
}
