/*
 * Form with two text fields, longitude and latitude. Command 18 sends both through
 * ServerRequest.createCoordRequest with this page as receiver, and onData turns the GeoPoint
 * response into a RouteItem shown as a destination. Command 19 clears both fields, and command 0
 * closes an open overlay or otherwise may pop the history.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * Longitude and latitude form. A found position responds with a GeoPoint, which is shown as a
 * place.
 */
public class LoginScreen extends Page {
    private SelectBox longitudeField = null;
    private SelectBox latitudeField = null;
    private Button messageField;

    public static void open(int destId) {
        Lightpilot.navigateTo(35, true);
    }

    public LoginScreen(MainCanvas parent) {
        super(parent, 7, 35);
        scrolling = true;

        String lonLabel = StringTable.strings[7];
        String latLabel = StringTable.strings[6];

        longitudeField = SelectBox.create(this, lonLabel, true, SelectBox.MODE_COMPACT);
        longitudeField.hint = StringTable.strings[495];
        addItem(longitudeField);

        latitudeField = SelectBox.create(this, latLabel, true, SelectBox.MODE_COMPACT);
        latitudeField.hint = StringTable.strings[494];
        addItem(latitudeField);

        // The two menu entries issue commands 0 and 18, which onCode handles.
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2), ActionCommand.create(StringTable.strings[155], (short) 18, 1) };
        title = StringTable.strings[114];
        // Once shown, onShow moves focus to the longitude field.
    }

    /**
     * Fields are stacked below a fixed 26-pixel top; each gap includes the label line heights so
     * that labels fit between the fields.
     */
    public void layout() {
        int w = width;
        int pad = 4;
        int x = 8;
        int y = 26 + ListScreen.scrollMetrics.lineHeight + pad * 2;
        int tw = w - 2 * x;
        longitudeField.setBounds(x, y, tw, ListScreen.lineHeight);
        y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + pad + 3;

        latitudeField.setBounds(x, y, tw, ListScreen.lineHeight);

        y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + pad;
        if (messageField != null) {
            // The message button is at least a third of the width, and wider when its label needs
            // the room.
            int mw = Math.max(w / 3, ListScreen.titleStyle.measureWidth(messageField.label) + 6);
            y = Math.max(height - ListScreen.spacing - 40, y);
            messageField.setBounds((w - mw) / 2, y, mw, ListScreen.spacing);
            y = messageField.posY + messageField.height + pad * 2;
        }

        contentHeight = y;
        scrolling = contentHeight > height;
    }

    public void onCode(short type) {
        switch (type) {
        case 0:
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
            } else if (!isClosable()) {
                Lightpilot.popHistory();
            }
            break;
        case 18:
            String lonText = longitudeField.getText().trim();
            String latText = latitudeField.getText().trim();
            // Both trimmed fields must be non-empty, or a message is shown and no request is sent;
            // the number format is not checked here.
            if (lonText.length() == 0 || latText.length() == 0) {
                Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[378], null);
            } else {
                ServerRequest r = ServerRequest.createCoordRequest(lonText, latText, this);
                Lightpilot.showRequest(StringTable.strings[269], r);
            }
            break;
        case 19:
            longitudeField.setValue("");
            latitudeField.setValue("");
            updateDisplay(false);
            break;
        }
    }

    public void onData(int requestId, Object response) {
        // The response must be a GeoPoint.
        RouteItem poi = new RouteItem((byte) 3, StringTable.strings[33], null, (GeoPoint) response);
        DestinationScreen.showDestination(poi, true);
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void onShow() {
        setFocus(0);
    }
}
