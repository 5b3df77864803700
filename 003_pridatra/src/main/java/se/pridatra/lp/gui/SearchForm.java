/*
 * Shows a dialog with two free-text fields, longitude/X and latitude/Y, and sends their text
 * unparsed to the server as a position search. The request takes this form as its listener, so the
 * reply arrives in onNotify as a GeoPoint, which is wrapped in a Place and selected on map screen
 * 4, switching to it. Command 0 closes the overlay and command 19 empties both fields.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.DropDown;

public class SearchForm extends MessageScreen {
    private DropDown longitudeField = null;
    private DropDown latitudeField = null;

    
    public SearchForm(int width) {
        super(4, "Sök position");
        
        this.width = width - 20;
        // height is a running y position: it starts below the title plus one bold line for the
        // first field's label, and grows as each field is placed under the previous one.
        height = titleHeight + WidgetScreen.boldFont.lineHeight + 3;

        longitudeField = new DropDown(this, "Longitud / X", true, 0);
        longitudeField.setBounds(6, height, this.width - 12, WidgetScreen.margin);
        addWidget(longitudeField);
        height += WidgetScreen.margin + WidgetScreen.boldFont.lineHeight + 3;

        latitudeField = new DropDown(this, "Latitud / Y", true, 0);
        latitudeField.setBounds(6, height, this.width - 12, WidgetScreen.margin);
        addWidget(latitudeField);
        height += WidgetScreen.margin + 3;

        actions = new MenuCommand[2];
        if (Lightpilot.isBusy())
            addButtons("Avbryt", (short) 0, "Sök", (short) 18);
        else
            actions[0] = MenuCommand.create("Sök", (short) 18, 1);
        actions[1] = MenuCommand.create("Rensa", (short) 19, 2);
    }
    
    
    public void handleCommand(short commandId) {
        switch (commandId) {
        case 0:  // cancel
            Lightpilot.clearOverlay();
            break;
        case 18:  // search
            Lightpilot.showDevicePrompt("Hämtar data", ServerRequest.requestSearch(longitudeField.getText(), latitudeField.getText(), this));
            break;
        case 19:  // clear
            longitudeField.setValue("");
            latitudeField.setValue("");
            break;
        }
    }
    
    
    public void onNotify(int code, Object data) {
        // The notify code is ignored; data must be a GeoPoint or this cast fails.
        Place place = new Place("Kartposition", null, (GeoPoint)data);
        ((MapView2)Lightpilot.getScreen(4)).select(place, true);
    }

    
    public void paintExtra(Graphics g) {
        int bottomY = originY + height - WidgetScreen.margin - 6 - 1;

        g.setColor(Skin.colors[16]);
    }
}
