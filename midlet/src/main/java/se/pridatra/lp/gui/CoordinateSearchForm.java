/*
 * Dialog with two text fields, longitude or X and latitude or Y. The search command, code 18,
 * sends both texts as a coordinate request, and the resulting point is wrapped in a RouteItem and
 * handed to the map screen, screen 4, to select and centre.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.widget.SelectBox;

public class CoordinateSearchForm extends DialogScreen implements Listener {

	/** Longitude / X input */
	private SelectBox longitudeField = null;
	
	/** Latitude / Y input */
	private SelectBox latitudeField = null;
	
	public CoordinateSearchForm(int formWidth) {
		super(2, "Sök position");
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Sök", (short) 18, 1);
		menuItems[1] = ActionCommand.create("Rensa", (short) 19, 2);
		width = formWidth - 20;
		// height serves as a running y position while the fields are placed and ends as the
		// dialog's height.
		height = titleHeight + scrollMetrics.lineHeight + 3;
		
		// Create input for longitude or X
		longitudeField = SelectBox.create(this, "Longitud / X", true, 0);
		longitudeField.setBounds(6, height, width - 12, spacing);
		addItem(longitudeField);
		height += spacing + scrollMetrics.lineHeight + 3;

		// Create input for latitude or Y
		latitudeField = SelectBox.create(this, "Latitud / Y", true, 0);
		latitudeField.setBounds(6, height, width - 12, spacing);
		addItem(latitudeField);
		height += spacing + 3;
	}

	public void onCode(short id) {
		switch(id) {
		case 0:
			Lightpilot.goBack();
			break;
		case 18:
			// The raw field texts are sent unparsed; the answer comes back through onData or
			// onEvent.
			se.pridatra.lp.Lightpilot.showRequest(
				"Hämtar data", 
				ServerRequest.createCoordRequest(
					longitudeField.getText(), 
					latitudeField.getText(),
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
	
	public void onData(int type, Object result) {
		// The result is taken to be a GeoPoint; the type argument is not checked.
		RouteItem entry = new RouteItem((byte) 3, "Kartposition", null, (GeoPoint) result);
		((MapScreen) Lightpilot.getScreen(4)).selectItem(entry, true);
	}
	
	public void onEvent(int type, int errorCode, Object details) {
		// Errors are forwarded with their code and details.
		se.pridatra.lp.Lightpilot.dispatchCommand(errorCode, details);
	}

	public void paintExtra(Graphics g) {
		int y = originY + height - spacing - 6 - 1;
		g.setColor(Skin.colors[16]);
	}
}
