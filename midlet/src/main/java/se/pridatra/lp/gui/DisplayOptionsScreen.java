/*
 * Dialog of check boxes that edits traffic-info flags, favourites and the map view's overlay
 * options. The constructor reads the current values from Settings and the MapScreen at view index
 * 3 into the boxes, stacking each row by growing the dialog height. Ok, as code 6, writes the
 * boxes back and saves settings when the traffic flags, overlays or favourites changed, then
 * closes the dialog. Avbryt, as code 0, only closes it.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

public class DisplayOptionsScreen extends DialogScreen {

	private CheckBox trafficInfoBox;
	private CheckBox roadworkBox;
	private CheckBox laneBox;
	private CheckBox favouritesBox;
	private CheckBox mapItemBox;
	private CheckBox poiBox;
	private MapScreen mapSettings;

	public DisplayOptionsScreen() {
		super(8, "Visa");
		
		// Boxes start at x 6, so this leaves 3 pixels on the right, e.g. width 240 gives w 231
		// spanning 6 to 237.
		int w = width - 9;
		
		mapSettings = (MapScreen) Lightpilot.getView(3);
		
		// Reserves the title line before the first row; each row is then placed at the current
		// height, and the height grows by the row height plus a 3-pixel gap.
		growHeight(ListScreen.titleStyle.lineHeight);
		
		trafficInfoBox = new CheckBox(this, "Trafikinfo", false, w);
		trafficInfoBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
		// Mask 0xFFED has the bits with values 2 and 0x10 cleared, so this box and the next two
		// read disjoint bits of trafficFlags.
		trafficInfoBox.setChecked((Settings.trafficFlags & 0xFFED) != 0);
		addItem(trafficInfoBox);
		growHeight(ListScreen.checkBoxHeight + 3);
		
		roadworkBox = new CheckBox(this, "Vägarbete", false, w);
		roadworkBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
		roadworkBox.setChecked((Settings.trafficFlags & 2) != 0);
		addItem(roadworkBox);
		growHeight(ListScreen.checkBoxHeight + 3);
		
		laneBox = new CheckBox(this, "Väglag", false, w);
		laneBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
		laneBox.setChecked((Settings.trafficFlags & 0x10) != 0);
		addItem(laneBox);
		growHeight(ListScreen.checkBoxHeight + 3);
		
		favouritesBox = new CheckBox(this, "Favoriter", false, w);
		favouritesBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
		favouritesBox.setChecked(Settings.showFavourites);
		addItem(favouritesBox);
		growHeight(ListScreen.checkBoxHeight + 3);
		
		PoiGroup mapItem = mapSettings.routeItems;
		// This row and the camera row appear only when their source exists; otherwise the field
		// stays null, which onCode checks.
		if (mapItem != null) {
			mapItemBox = new CheckBox(this, mapItem.getTypeName(), false, w);
			mapItemBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
			mapItemBox.setChecked(mapSettings.showRouteItems);
			addItem(mapItemBox);
			growHeight(ListScreen.checkBoxHeight + 3);
		}
		
		if (RouteNavigator.cameraPois != null) {
			// The camera row is added only if category 1000 is found, and its label comes from
			// that category's search name.
			PoiCategory category = PoiCategory.findById(1000);
			if (category != null) {
				poiBox = new CheckBox(this, category.getSearchName(), false, w);
				poiBox.setBounds(6, height, w, ListScreen.checkBoxHeight);
				poiBox.setChecked(mapSettings.showOverlays);
				addItem(poiBox);
				growHeight(ListScreen.checkBoxHeight + 3);
			}
		}

		// Touch mode gets on-screen Ok and Avbryt buttons with codes 6 and 0; otherwise only slot
		// 1 of a two-slot menu is filled, with an OK-type command.
		if (Lightpilot.touchMode)
		{
			addButtons("Ok", (short) 6, "Avbryt", (short) 0);
			
		} else {
			menuItems = new ActionCommand[2];
			menuItems[1] = ActionCommand.create("Ok", (short) 6, 2, true, Command.OK);
		}
	}
	
	public void paintExtra(Graphics g) {
		g.setColor(Skin.palette[0x03]);
		ListScreen.titleStyle.drawText(g, "Visa:", originX + 3, originY + DialogScreen.titleHeight + 3);
	}

	public boolean handleKey(int keyCode, boolean repeated) {
		switch (keyCode) {
		// Both keys run the same path as the Ok and Avbryt menuItems instead of the default
		// handling.
		case 268435203:
			onCode((short) 6);
			return false;
		case 268435204:
			onCode((short) 0);
			return false;
		}
		
		return super.handleKey(keyCode, repeated);
	}

	public void onCode(short commandId) {
		
		switch (commandId) {
		case 6:
			boolean redraw = false;
			// The three masks share no bits, so adding acts as a bitwise OR; with all three
			// checked the sum is 0xFFED + 2 + 0x10 = 0xFFFF.
			int newFlags = 
				(trafficInfoBox.isChecked() ? 0xFFED : 0) + 
				(roadworkBox.isChecked() ? 2 : 0) + 
				(laneBox.isChecked() ? 0x10 : 0);
			
			if (Settings.trafficFlags != newFlags) {
				Settings.trafficFlags = newFlags;
				redraw = true;
			}
			
			if (mapItemBox != null) {
				mapSettings.showRouteItems = mapItemBox.isChecked();
			}
			
			if (poiBox != null && (mapSettings.showOverlays != poiBox.isChecked())) {
				mapSettings.showOverlays = poiBox.isChecked();
				redraw = true;
			}
			
			if (favouritesBox != null && (Settings.showFavourites != favouritesBox.isChecked())) {
				Settings.showFavourites = favouritesBox.isChecked();
				redraw = true;
			}
			
			// A single save covers every change marked by redraw.
			if (redraw) Lightpilot.saveSettings();
			
			// fall through
		case 0:
			Lightpilot.clearDialog();
			break;

		}
	}
}
