/*
 * Builds a map-settings dialog of checkboxes stacked downward. Each box is placed at the dialog's
 * current height, which then grows by one row. Two rows appear only when route items exist, or
 * when camera POIs exist and category 1000 is found. The boxes start from Settings.trafficFlags,
 * Settings.showFavourites and the map view's flags. Command 6 writes them back and then falls into
 * command 0, so both end by clearing the dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

public class SettingsMapScreen extends DialogScreen {

	private CheckBox trafficInfo, roadWorks, trafficConditions, favorites, location, poi;
	private MapScreen settings;

	public SettingsMapScreen() {
		super(8, "Instellingen kaart");

		int itemWidth = width - 9;

		// The map view read here is the same object whose showRouteItems and showOverlays onCode
		// later writes.
		settings = (MapScreen)Lightpilot.getView(3);

		growHeight(ListScreen.titleStyle.lineHeight);

		trafficInfo = new CheckBox(this, "Verkeersinformatie", false, itemWidth);
		trafficInfo.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
		// every traffic bit except road works (2) and congestion (0x10)
		trafficInfo.setChecked((Settings.trafficFlags & 0xffed) != 0);
		addItem(trafficInfo);

		growHeight(ListScreen.checkBoxHeight + 3);

		roadWorks = new CheckBox(this, "Wegwerkzaamheden", false, itemWidth);
		roadWorks.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
		roadWorks.setChecked((Settings.trafficFlags & 2) != 0);
		addItem(roadWorks);

		growHeight(ListScreen.checkBoxHeight + 3);

		trafficConditions = new CheckBox(this, "Verkeersomstandigheden", false, itemWidth);
		trafficConditions.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
		trafficConditions.setChecked((Settings.trafficFlags & 0x10) != 0);
		addItem(trafficConditions);	

		growHeight(ListScreen.checkBoxHeight + 3);

		favorites = new CheckBox(this, "Favorieten", false, itemWidth);
		favorites.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
		favorites.setChecked(Settings.showFavourites);
		addItem(favorites);

		growHeight(ListScreen.checkBoxHeight + 3);

		PoiGroup locationList = settings.routeItems;

		if (locationList != null) {
			location = new CheckBox(this, locationList.getTypeName(), false, itemWidth);
			location.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
			location.setChecked(settings.showRouteItems);
			addItem(location);

			growHeight(ListScreen.checkBoxHeight + 3);
		}

		if (RouteNavigator.cameraPois != null) {
			PoiCategory data = PoiCategory.findById(1000);
			if (data != null) {
				poi = new CheckBox(this, data.getSearchName(), false, itemWidth);
				poi.setBounds(6, height, itemWidth, ListScreen.checkBoxHeight);
				poi.setChecked(settings.showOverlays);
				addItem(poi);

				growHeight(ListScreen.checkBoxHeight + 3);
			}
		}

		if (Lightpilot.touchMode) {
			addButtons("OK", (short) 6, "Annuleren", (short) 0);
		} else {
			// Only slot 1 is filled, and handleKey maps a key code to command 0 for cancel.
			menuItems = new ActionCommand[2];
			menuItems[1] = ActionCommand.create("OK", (short) 6, 2, true, Command.OK);
		}
	}

	public void paintExtra(Graphics g) {
		g.setColor(Skin.palette[3]);
		ListScreen.titleStyle.drawText(g, "Instellingen kaart:",
				originX + 3, originY + titleHeight + 3);
	}

	public boolean handleKey(int keyCode, boolean allowDoublePress) {
		switch (keyCode) {
			// These two key codes act as the OK and cancel commands and are handled here without
			// reaching super.handleKey.
			case 268435203:
				onCode((short) 6);
				return false;

			case 268435204:
				onCode((short) 0);
				return false;
		}
		return super.handleKey(keyCode, allowDoublePress);
	}

	public void onCode(short commandId) {
		switch (commandId) {
			case 6:
				// The general box sets every bit in 0xffed, not just those set before. For
				// example, all three boxes give 0xffed | 2 | 0x10 = 0xffff, and general plus
				// congestion gives 0xfffd. A stored value holding only some of those bits
				// therefore differs and is rewritten on OK.
				int trafficFlag = trafficInfo.isChecked() ? 0xffed : 0;
				if (roadWorks.isChecked())
					trafficFlag |= 2;
				if (trafficConditions.isChecked())
					trafficFlag |= 0x10;
				boolean requestRestart = false;
				// Only traffic and favourites changes lead to saveSettings, and toggling the
				// route-item or overlay rows alone does not.
				if (Settings.trafficFlags != trafficFlag) {
					Settings.trafficFlags = trafficFlag;
					requestRestart = true;
				}
				// The optional rows are null when their data was absent at construction, so they
				// are written only if they were shown.
				if (location != null) {
					settings.showRouteItems = location.isChecked();
				}
				if (poi != null) {
					settings.showOverlays = poi.isChecked();
				}
				if (favorites != null) {
					if (Settings.showFavourites != favorites.isChecked()) {
						Settings.showFavourites = favorites.isChecked();
						requestRestart = true;
					}
				}
				if (requestRestart) {
					Lightpilot.saveSettings();
				}
				// falls through to close the dialog

			case 0:
				Lightpilot.clearDialog();
		}
	}
}
