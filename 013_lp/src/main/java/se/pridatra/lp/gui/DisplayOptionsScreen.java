package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.widget.CheckBox;

/**
 * Popup with check boxes for map display options; settings are written back only when Ok is
 * chosen.
 */
public class DisplayOptionsScreen extends PopupPanel {

	private CheckBox trafficInfoBox;
	private CheckBox roadworkBox;
	private CheckBox laneBox;
	private CheckBox favouritesBox;
	private CheckBox mapItemBox;
	private CheckBox poiBox;
	private BaseFrame mapSettings;

	public DisplayOptionsScreen() {
		super(8, "Visa");
		
		int w = screenWidth - 9;
		
		mapSettings = (BaseFrame) Lightpilot.getScreen(3);
		
		// Leaves room above the boxes for the heading that paintContent draws.
		addHeight(Fonts.font.height);
		
		trafficInfoBox = new CheckBox(this, "Trafikinfo", false, w);
		trafficInfoBox.setBounds(6, contentX, w, Fonts.rowHeight);
		// Mask 0xFFED takes every low bit except 0x02 and 0x10, which belong to the next two
		// boxes, so any other set bit turns this box on.
		trafficInfoBox.setChecked((Settings.displayFlags & 0xFFED) != 0);
		addWidget(trafficInfoBox);
		addHeight(Fonts.rowHeight + 3);
		
		roadworkBox = new CheckBox(this, "Vägarbete", false, w);
		roadworkBox.setBounds(6, contentX, w, Fonts.rowHeight);
		roadworkBox.setChecked((Settings.displayFlags & 2) != 0);
		addWidget(roadworkBox);
		addHeight(Fonts.rowHeight + 3);
		
		laneBox = new CheckBox(this, "Väglag", false, w);
		laneBox.setBounds(6, contentX, w, Fonts.rowHeight);
		laneBox.setChecked((Settings.displayFlags & 0x10) != 0);
		addWidget(laneBox);
		addHeight(Fonts.rowHeight + 3);
		
		favouritesBox = new CheckBox(this, "Favoriter", false, w);
		favouritesBox.setBounds(6, contentX, w, Fonts.rowHeight);
		favouritesBox.setChecked(Settings.showFavourites);
		addWidget(favouritesBox);
		addHeight(Fonts.rowHeight + 3);
		
		BaseItem mapItem = mapSettings.mapItem;
		// This row and the camera row appear only when their source exists; otherwise the field
		// stays null, which onCommand checks.
		if (mapItem != null) {
			mapItemBox = new CheckBox(this, mapItem.getTitle(), false, w);
			mapItemBox.setBounds(6, contentX, w, Fonts.rowHeight);
			mapItemBox.setChecked(mapSettings.mapItemOn);
			addWidget(mapItemBox);
			addHeight(Fonts.rowHeight + 3);
		}
		
		if (RouteNavigator.cameraData != null) {
			PoiCategory category = PoiCategory.find(1000);
			if (category != null) {
				poiBox = new CheckBox(this, category.getName(), false, w);
				poiBox.setBounds(6, contentX, w, Fonts.rowHeight);
				poiBox.setChecked(Settings.showPoi);
				addWidget(poiBox);
				addHeight(Fonts.rowHeight + 3);
			}
		}

		if (Lightpilot.isTouchScreen())
		{
			addButtonPair("Ok", (short) 6, "Avbryt", (short) 0);
			
		} else {
			// Only slot 1 is filled; slot 0 stays null.
			commands = new MenuCommand[2];
			commands[1] = MenuCommand.create("Ok", (short) 6, 2, true, Command.OK);
		}
	}
	
	public void paintContent(Graphics g) {
		g.setColor(Palette.colors[0x03]);
		Fonts.font.draw(g, "Visa:", posX + 3, posY + titleBarHeight + 3);
	}

	public boolean handleKey(int keyCode, boolean repeated) {
		switch (keyCode) {
		// Both keys run the same path as the Ok and Avbryt commands instead of the default
		// handling.
		case 268435203:
			onCommand((short) 6);
			return false;
		case 268435204:
			onCommand((short) 0);
			return false;
		}
		
		return super.handleKey(keyCode, repeated);
	}

	public void onCommand(short commandId) {
		
		switch (commandId) {
		case 6:
			boolean redraw = false;
			// The three masks share no bits, so adding equals OR-ing: all checked gives 0xFFFF,
			// only roadwork gives 0x02.
			int newFlags = 
				(trafficInfoBox.isChecked() ? 0xFFED : 0) + 
				(roadworkBox.isChecked() ? 2 : 0) + 
				(laneBox.isChecked() ? 0x10 : 0);
			
			if (Settings.displayFlags != newFlags) {
				Settings.displayFlags = newFlags;
				redraw = true;
			}
			
			// Copied whether or not it changed, and it does not set redraw.
			if (mapItemBox != null) {
				mapSettings.mapItemOn = mapItemBox.isChecked();
			}
			
			if (poiBox != null && (Settings.showPoi != poiBox.isChecked())) {
				Settings.showPoi = poiBox.isChecked();
				redraw = true;
			}
			
			if (favouritesBox != null && (Settings.showFavourites != favouritesBox.isChecked())) {
				Settings.showFavourites = favouritesBox.isChecked();
				redraw = true;
			}
			
			// One settings notification covers every option that changed.
			if (redraw) Lightpilot.onSettingsChanged();
			
			// fall through
		case 0:
			// Reached by Avbryt, and by Ok through the fall-through after saving.
			Lightpilot.closePopup();
			break;

		}
	}
}
