package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.CheckBox;

/**
 * Map-layer dialog. OK writes traffic and favourites to Settings, and the location and POI toggles
 * to the RouteScreen.
 */
public class SettingsMapScreen extends DialogScreen {

	private CheckBox trafficInfo, roadWorks, trafficConditions, favorites, location, poi;
	private RouteScreen settings;

	public SettingsMapScreen() {
		super(8, "Instellingen kaart");

		int itemWidth = width - 9;

		// The location and POI toggle state lives on screen 3, read here as a RouteScreen.
		settings = (RouteScreen)Lightpilot.getView(3);

		addSpace(UiFonts.bodyFont.height);

		trafficInfo = new CheckBox(this, "Verkeersinformatie", false, itemWidth);
		trafficInfo.setBounds(6, top, itemWidth, UiFonts.itemHeight);
		// every traffic bit except road works (2) and congestion (0x10)
		trafficInfo.setChecked((Settings.trafficFlags & 0xffed) != 0);
		addItem(trafficInfo);

		addSpace(UiFonts.itemHeight + 3);

		roadWorks = new CheckBox(this, "Wegwerkzaamheden", false, itemWidth);
		roadWorks.setBounds(6, top, itemWidth, UiFonts.itemHeight);
		roadWorks.setChecked((Settings.trafficFlags & 2) != 0);
		addItem(roadWorks);

		addSpace(UiFonts.itemHeight + 3);

		trafficConditions = new CheckBox(this, "Verkeersomstandigheden", false, itemWidth);
		trafficConditions.setBounds(6, top, itemWidth, UiFonts.itemHeight);
		trafficConditions.setChecked((Settings.trafficFlags & 0x10) != 0);
		addItem(trafficConditions);	

		addSpace(UiFonts.itemHeight + 3);

		favorites = new CheckBox(this, "Favorieten", false, itemWidth);
		favorites.setBounds(6, top, itemWidth, UiFonts.itemHeight);
		favorites.setChecked(Settings.favoritesEnabled);
		addItem(favorites);

		addSpace(UiFonts.itemHeight + 3);

		PoiList locationList = settings.locationList;

		// The location row exists only when the route screen has a location list. Otherwise
		// location stays null and OK skips it.
		if (locationList != null) {
			location = new CheckBox(this, locationList.getName(), false, itemWidth);
			location.setBounds(6, top, itemWidth, UiFonts.itemHeight);
			location.setChecked(settings.locationEnabled);
			addItem(location);

			addSpace(UiFonts.itemHeight + 3);
		}

		// The POI row needs an active route and an entry from Poi.get(1000); poi stays null
		// otherwise.
		if (Navigator.route != null) {
			Poi data = Poi.get(1000);
			if (data != null) {
				poi = new CheckBox(this, data.getName(), false, itemWidth);
				poi.setBounds(6, top, itemWidth, UiFonts.itemHeight);
				poi.setChecked(settings.poiEnabled);
				addItem(poi);

				addSpace(UiFonts.itemHeight + 3);
			}
		}

		if (Lightpilot.hasCommandBar()) {
			addCommands("OK", (short) 6, "Annuleren", (short) 0);
		} else {
			// Without a command bar only slot 1 gets OK. Cancel is reached through the key code
			// handled below.
			menuItems = new ActionCommand[2];
			menuItems[1] = ActionCommand.create("OK", (short) 6, 2, true, 4);
		}
	}

	public void drawTitle(Graphics g) {
		g.setColor(Skin.palette[3]);
		UiFonts.bodyFont.drawString(g, "Instellingen kaart:",
				originX + 3, originY + titleHeight + 3);
	}

	public boolean handleKeyPress(int keyCode, boolean allowDoublePress) {
		switch (keyCode) {
			// These two key codes act as OK and Cancel and are not passed on to the base handler.
			case 268435203:
				onCommand((short) 6);
				return false;

			case 268435204:
				onCommand((short) 0);
				return false;
		}
		return super.handleKeyPress(keyCode, allowDoublePress);
	}

	public void onCode(short commandId) {
		switch (commandId) {
			case 6:
				// Traffic info on sets every bit but 2 and 0x10, so a partly set mask read at open
				// becomes 0xffed on save and counts as a change. Example: traffic and conditions
				// on gives 0xffed | 0x10 = 0xfffd.
				int trafficFlag = trafficInfo.isChecked() ? 0xffed : 0;
				if (roadWorks.isChecked())
					trafficFlag |= 2;
				if (trafficConditions.isChecked())
					trafficFlag |= 0x10;
				// Only traffic or favourites changes call applySettings. Location and POI toggles
				// are just stored.
				boolean requestRestart = false;
				if (Settings.trafficFlags != trafficFlag) {
					Settings.trafficFlags = trafficFlag;
					requestRestart = true;
				}
				if (location != null) {
					settings.locationEnabled = location.isChecked();
				}
				if (poi != null) {
					settings.poiEnabled = poi.isChecked();
				}
				if (favorites != null) {
					if (Settings.favoritesEnabled != favorites.isChecked()) {
						Settings.favoritesEnabled = favorites.isChecked();
						requestRestart = true;
					}
				}
				if (requestRestart) {
					Lightpilot.applySettings();
				}
				// falls through to close the dialog

			case 0:
				Lightpilot.closeDialog();
		}
	}
}
