/*
 * Shows a settings dialog whose checkboxes mirror the traffic bits in Config.trafficFlags, the
 * favourites flag, and the map screen's location and POI toggles, and writes them back when
 * confirmed. The constructor reads the current values and stacks one row per checkbox. The
 * location and POI rows exist only when their data is present, which is why their fields can stay
 * null. On Ok, executeCommand rebuilds the flag word and stores the toggles. It calls
 * Lightpilot.applySettings only if the traffic flags or the favourites flag changed, and then
 * closes the dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavState;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.widget.CheckBox;

public class DisplayOptionsScreen extends Dialog {
	private CheckBox trafficCheck;
	private CheckBox roadworkCheck;
	private CheckBox roadConditionCheck;
	private CheckBox favoritesCheck;
	private CheckBox locationCheck;
	private CheckBox poiCheck;
	
	private MapScreen settings;

	/**
	 * The map screen is fetched once here and kept in settings, because executeCommand later
	 * writes the location and POI toggles back to that same instance.
	 */
	public DisplayOptionsScreen()
	{
		super(8, "Zeigen");
		int w = width - 9;

		settings = (MapScreen) Lightpilot.getScreen(3);
		
		advance(Fonts.normalFont.height);
		trafficCheck = new CheckBox(this, "TMC-Info", false, w);
		trafficCheck.setBounds(6, left, w, Fonts.lineHeight);
		// The three masks used below share no bits: 0xffed has neither 2 nor 0x10 set. This box is
		// ticked when any bit of 0xffed is set.
		trafficCheck.setChecked((Config.trafficFlags & 0xffed) != 0);
		addWidget(trafficCheck);
		advance(Fonts.lineHeight + 3);

		roadworkCheck = new CheckBox(this, "Baustelle", false, w);
		roadworkCheck.setBounds(6, left, w, Fonts.lineHeight);
		roadworkCheck.setChecked((Config.trafficFlags & 2) != 0);
		addWidget(roadworkCheck);
		advance(Fonts.lineHeight + 3);


		roadConditionCheck = new CheckBox(this, "Straßenzustand", false, w);
		roadConditionCheck.setBounds(6, left, w, Fonts.lineHeight);
		roadConditionCheck.setChecked((Config.trafficFlags & 0x10) != 0);
		addWidget(roadConditionCheck);
		advance(Fonts.lineHeight + 3);

		favoritesCheck = new CheckBox(this, "Favoriten", false, w);
		favoritesCheck.setBounds(6, left, w, Fonts.lineHeight);
		favoritesCheck.setChecked(Config.showFavourites);
		addWidget(favoritesCheck);
		advance(Fonts.lineHeight + 3);
		
		// This row appears only when the map screen has a POI list, and it is labelled with that
		// list's name.
		if (settings.poiList != null) {
			locationCheck = new CheckBox(this, settings.poiList.getName(), false, w);
			locationCheck.setBounds(6, left, w, Fonts.lineHeight);
			locationCheck.setChecked(settings.locationEnabled);
			addWidget(locationCheck);
			advance(Fonts.lineHeight + 3);
		}

		
		if (NavState.poiData != null) {
			Poi poi = Poi.find(0x3e8);
			if (poi != null) {
				poiCheck = new CheckBox(this, poi.getName(), false, w);
				poiCheck.setBounds(6, left, w, Fonts.lineHeight);
				poiCheck.setChecked(settings.poiEnabled);
				addWidget(poiCheck);
				advance(Fonts.lineHeight + 3);
			}
		}


		if (Lightpilot.hasSoftKeys()) {
			addCommands("Ok", (short) 6, "Abbrechen", (short) 0);
		}
		else {
			commands = new Command2[2];
			commands[1] = Command2.create("Ok", (short) 6, 2, true, 4);
		}
	}
	
	
	public void drawTitle(Graphics g) {
		g.setColor(Colors.palette[3]);
		Fonts.normalFont.drawString(g, "Zeigen" + ":", originX + 3, originY + titleHeight + 3);
	}
	
	
	/**
	 * Two fixed key codes act as Ok (6) and Cancel (0) and are consumed by returning false; every
	 * other key goes to the Dialog handling.
	 */
	public boolean handleKeyEvent(final int keyCode, boolean isRepeat)
	{
		switch (keyCode)
		{
		case 268435203:
			executeCommand((short) 6);
			return false;

		case 268435204:
			executeCommand((short) 0);
			return false;
		}

		return super.handleKeyEvent(keyCode, isRepeat);
	}
	
	public void executeCommand(short commandId) {
		
		switch (commandId) {
		case 6: {
			boolean changed = false;
			// Because the masks are disjoint, adding them is the same as OR. Ticking traffic and
			// roadwork gives 0xffed + 2 = 0xffef. A stored value with only some of the 0xffed bits
			// becomes all or none of them here.
			int flags = (trafficCheck.isChecked() ? 0xffed : 0) + (roadworkCheck.isChecked() ? 2 : 0) + (roadConditionCheck.isChecked() ? 0x10 : 0);
			if (Config.trafficFlags != flags) {
				Config.trafficFlags = flags;
				changed = true;;
			}
			// The location and POI toggles are written unconditionally but never set changed, so
			// they alone do not trigger applySettings.
			if (locationCheck != null)
				settings.locationEnabled = locationCheck.isChecked();
			
			if (poiCheck != null)
				settings.poiEnabled = poiCheck.isChecked();
			
			if (favoritesCheck != null && Config.showFavourites != favoritesCheck.isChecked()) {
				Config.showFavourites = favoritesCheck.isChecked();
				changed = true;
			}
			if (changed)
				Lightpilot.applySettings();
		}
		// falls through: the dialog is closed after applying
		case 0:
			Lightpilot.closeDialog();
			break;
		}
	}
}
