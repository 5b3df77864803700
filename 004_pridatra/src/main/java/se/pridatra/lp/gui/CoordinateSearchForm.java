package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Popup that searches a position by coordinates. The GeoPoint in the reply is selected and centred
 * on the map screen.
 */
public class CoordinateSearchForm extends TitledForm implements CommandListener2 {

	/** Longitude / X input */
	private ChoiceField longitudeField = null;
	
	/** Latitude / Y input */
	private ChoiceField latitudeField = null;
	
	public CoordinateSearchForm(int formWidth) {
		super(2, "Sök position");
		commands = new Command2[2];
		commands[0] = Command2.create("Sök", (short) 18, 1);
		commands[1] = Command2.create("Rensa", (short) 19, 2);
		// The form is 20 pixels narrower than the screen, and fields are inset 6 pixels on each
		// side.
		width = formWidth - 20;
		// height grows during layout (title bar, label, 3-pixel gap, then each field) and ends as
		// the total form height.
		height = titleBarHeight + labelFont.height + 3;
		
		// Create input for longitude or X
		longitudeField = new ChoiceField(this, "Longitud / X", true, 0);
		longitudeField.setBounds(6, height, width - 12, fieldHeight);
		addWidget(longitudeField);
		height += fieldHeight + labelFont.height + 3;

		// Create input for latitude or Y
		latitudeField = new ChoiceField(this, "Latitud / Y", true, 0);
		latitudeField.setBounds(6, height, width - 12, fieldHeight);
		addWidget(latitudeField);
		height += fieldHeight + 3;
	}

	public void onCommand(short id) {
		switch(id) {
		case 0:
			Lightpilot.back();
			break;
		case 18:
			Lightpilot.startRequest(
				"Hämtar data", 
				ServerRequest.coordRequest(
					longitudeField.getValue(), 
					latitudeField.getValue(),
					this
				)
			);
			break;
		case 19:
			longitudeField.setValue("");
			latitudeField.setValue("");
			break;
		}
	}
	
	public void onResult(int type, Object result) {
		// Screen 4 is the MapScreen. Selecting with center true opens it and moves the cursor or
		// downloads a map.
		Constants entry = new Constants("Kartposition", null, (GeoPoint) result);
		((MapScreen) Lightpilot.getScreen(4)).selectEntry(entry, true);
	}
	
	public void onError(int type, int errorCode, Object details) {
		Lightpilot.showError(errorCode, details);
	}

	public void paintExtra(Graphics g) {
		int y = top + height - fieldHeight - 6 - 1;
		g.setColor(Skin.colors[16]);
	}
}
