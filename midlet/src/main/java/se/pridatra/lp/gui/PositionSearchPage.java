/*
 * A form with text fields for longitude and latitude and a search button. Search (command 18)
 * sends both trimmed texts to the server with ServerRequest.createCoordRequest. The GeoPoint that
 * comes back arrives in onData and opens as a destination named "Kaartpositie". Clear (command 19)
 * empties both fields. layout stacks the fields and places the button near the bottom, switching
 * on scrolling when the content does not fit.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class PositionSearchPage extends Page {
    private SelectBox longitudeField;
    private SelectBox latitudeField;
    private Button searchButton;

    public PositionSearchPage(MainCanvas screenHost) {
        super(screenHost, 7, 35);
        this.longitudeField = null;
        this.latitudeField = null;
        scrolling = true;
        String longitudeLabel = "Lengtegraad";
        String latitudeLabel = "Breedtegraad";
        // The hints show the expected form: a hemisphere letter, whole degrees, then decimal
        // minutes.
        this.longitudeField = SelectBox.create(this, longitudeLabel, true, SelectBox.MODE_COMPACT);
        this.longitudeField.hint = "B.v. E 11 57.740";
        super.addItem(this.longitudeField);
        this.latitudeField = SelectBox.create(this, latitudeLabel, true, SelectBox.MODE_COMPACT);
        this.latitudeField.hint = "B.v. N 57 42.223";
        super.addItem(this.latitudeField);
        this.searchButton = new Button(this, "Zoeken", (short) 18);
        super.addItem(this.searchButton);
        title = "Positie zoeken";
        // Item 0 is the longitude field, so it starts with focus.
        setFocus(0);
        menuItems = new ActionCommand[] { ActionCommand.create("Zoeken", (short) 18, 1), ActionCommand.create("Wissen", (short) 19, 2) };
    }

    /**
     * With spacing 30, scroll line height 16, selected line height 14, line height 24 and height
     * 300: the longitude field sits at 54 and the latitude field at 122. The fields end at 171,
     * the button goes to max(226, 171) = 226, and nothing scrolls because 226 + 24 + 5 = 255 fits
     * in 300.
     */
    public void layout() {
        int w = width;
        int bh = ListScreen.spacing;
        int w2 = w - 20;
        int y = 28 + ListScreen.scrollMetrics.lineHeight + 10;
        this.longitudeField.setBounds(10, y, w2, bh);
        y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 5 + 3;
        this.latitudeField.setBounds(10, y, w2, bh);
        y += ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 5;
        // The button is a third of the width, or its label width plus 6 if that is larger.
        int fw = Math.max(w / 3, ListScreen.scrollMetrics.measureWidth(this.searchButton.label) + 6);
        int buttonY = Math.max(height - ListScreen.lineHeight - 50, y);
        this.scrolling = buttonY + ListScreen.lineHeight + 5 > height;
        // Stays -1 unless the button would end below the screen, in which case the height is set
        // to its bottom edge plus 10.
        this.contentHeight = -1;
        this.searchButton.setBounds((w - fw) / 2, buttonY, fw, ListScreen.lineHeight);
        int top2 = this.searchButton.posY + this.searchButton.height + 10;
        if (top2 > height) {
            this.scrolling = true;
            this.contentHeight = top2;
        }
    }

    public void onCode(short cmd) {
        switch (cmd) {
        case 0:
            // Back closes an open overlay first, and only then leaves the page.
            if (this.overlay != null) {
                this.overlay = null;
                updateDisplay(false);
                return;
            } else {
                Lightpilot.popHistory();
                return;
            }
        case 18:
            String lonInfo = this.longitudeField.getText().trim();
            String latInfo = this.latitudeField.getText().trim();
            // Only empty fields are caught here; any other text is sent exactly as typed.
            if (lonInfo.length() == 0 || latInfo.length() == 0) {
                Lightpilot.showMessage("Informatie", "De positie is niet aangegeven in een bekend formaat.", null);
                return;
            } else {
                Lightpilot.showRequest("Zoekt positie", ServerRequest.createCoordRequest(lonInfo, latInfo, this));
                return;
            }
        case 19:
            this.longitudeField.setValue("");
            this.latitudeField.setValue("");
            updateDisplay(false);
            return;
        default:
            return;
        }
    }

    /**
     * arg is the GeoPoint from the coordinate request, wrapped as a RouteItem of type 3 and shown
     * as a destination.
     */
    public void onData(int idx, Object arg) {
        RouteItem poi = new RouteItem((byte) 3, "Kaartpositie", null, (GeoPoint) arg);
        DestinationScreen.showDestination(poi, true);
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Focus goes back to the longitude field each time the page is shown.
     */
    public void onShow() {
        super.setFocus(0);
    }
}
