/*
 * GPS status screen: a dropdown lists found devices, Sök starts a device scan, and choosing a
 * non-string entry connects to that device. paintWidgets draws the receiver state and, while a fix
 * or simulation is running, the coordinates, speed, heading and precision. Each paint first calls
 * updateCommands, which keeps the menu actions in step with the open widget and the receiver's
 * driving state. setDevices receives scan results and setConnecting the connection state; the
 * connecting flag they and handleCommand set selects the "Ansluter" text until the receiver
 * reports a state other than 2.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lightpilot.PositionSource;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.DropDown;

public class GpsScreen extends BaseScreen {

    private DropDown gpsList = null;

    /**
     * labelWidth is the left edge of the dropdown, 6 pixels plus the width of "Gps-enhet:".
     */
    private int labelWidth = 0;
    private int valueColumn = 0;
    private int selectedIndex = -1;
    private boolean connecting = false;

    public GpsScreen(MapCanvas map) {
        super(map, 3, 8);
        title = "GPS-information";

        actions = new MenuCommand[4];
        actions[3] = MenuCommand.createFull("Avbryt", (short) 17, 2, false, 8);
        actions[2] = MenuCommand.createFull("Simulera", (short) 16, 2, false, 8);

        labelWidth = 6 + boldFont.textWidth("Gps-enhet:");
        valueColumn = boldFont.textWidth("Hastighet:");
        valueColumn = Math.max(valueColumn, boldFont.textWidth("Riktning:"));
        valueColumn = Math.max(valueColumn, boldFont.textWidth("Precision:"));
        // valueColumn is the widest of the three value labels plus 12; widths 50, 45 and 55 give
        // 67.
        valueColumn += 12;

        actions[0] = MenuCommand.create("Sök", (short) 18, 1);
        actions[1] = MenuCommand.createFull("Välj", (short) 22, 1, false, 8);

        gpsList = new DropDown(this, null, false);
        Vector items = new Vector();
        gpsList.setOptions(items, -1, (short) 1);
        gpsList.setValue(Settings.homeAddress == null ? "Ingen enhet funnen." : Settings.workAddress);
        addWidget(gpsList);
    }

    public void layout() {
        if (gpsList != null) {
            // The dropdown sits below two body text lines; with ascent 12 it starts at y = 13 + 24
            // + 3 = 40.
            int y = 13 + 2 * bodyFont.ascent + 3;
            gpsList.setBounds(labelWidth, y, width - labelWidth - 3, margin);
        }
    }

    private void updateCommands() {
        boolean changed = false;
        PositionSource gps = Lightpilot.gpsReceiver;
        boolean isDriving = gps.isDriving();

        // Välj is enabled only while a widget is open, and Sök is always set to the opposite.
        if (actions[1] != null) {
            boolean active = activeWidget != null;

            if (active != actions[1].enabled) {
                actions[1].enabled = active;
                actions[0].enabled = !active;
                changed = true;
            }
        }

        // With the receiver stopped, or idle without a route, both Simulera and Avbryt are
        // disabled.
        if (!gps.isRunning() || (!isDriving && Lightpilot.navigator.getRoute() == null)) {
            if (actions[2].enabled || actions[3].enabled) {
                actions[2].enabled = false;
                actions[3].enabled = false;
                changed = true;
            }
        } else if (actions[2].enabled == isDriving || actions[3].enabled == !isDriving) {
            actions[2].enabled = !isDriving;
            actions[3].enabled = isDriving;
            changed = true;
        }

        // updateCommands runs on every paint, so the display is refreshed only when a flag really
        // changed.
        if (changed)
            display.refresh();
    }

    public void paintWidgets(Graphics g) {
        CompassArrow gps = Lightpilot.gpsReceiver.position;
        int x = 9;
        int y = 0;

        updateCommands();

        g.setColor(Skin.colors[3]);
        // Detail rows start below the dropdown, at y = 13 + 2 * ascent + margin + 6.
        y = 13 + 2 * bodyFont.ascent + margin + 6;
        boldFont.drawText(g, "Gps-enhet:", 3, gpsList.y + 4);

        String line1 = null;

        // State 2 means no connected receiver, state 1 connected without coverage, and any other
        // state has a position to show: 0 a live fix, otherwise simulation along the route.
        if (gps.state == 2) {
            line1 = connecting ? "Ansluter till gps..." : "Ingen GPS är ansluten.";
        } else if (gps.state == 1) {
            connecting = false;
            line1 = "Ingen GPS-täckning.";
        } else {
            connecting = false;
            line1 = gps.state == 0 ? "GPS är aktiv." : "Simulerar positioner längs rutten";
            TextFont font = boldFont;
            String coord = gps.getLatitudeText() + ", " + gps.getLongitudeText();
            font.drawText(g, coord, x, y);
            y += boldFont.ascent + 3;

            String speed = NavUtils.formatSpeed(gps.count, true);
            font.drawText(g, "Hastighet:", x, y);
            font.drawText(g, speed, valueColumn, y);
            y += font.ascent;

            String heading = Integer.toString(gps.reverseBearing()) + "\u00B0";
            font.drawText(g, "Riktning:", x, y);
            font.drawText(g, heading, valueColumn, y);

            int accuracy = gps.getLevel();
            int numSats = gps.getWeight();

            // The precision row appears only if accuracy or satellite count is nonzero; accuracy
            // 12 with 7 satellites reads "12 m (7 sat.)", and accuracy 0 with 5 satellites reads
            // "-- (5 sat.)".
            if (accuracy != 0 || numSats != 0) {
                y += font.ascent;
                font.drawText(g, "Precision:", x, y);

                StringBuffer buffer = new StringBuffer(25);

                buffer.append(accuracy == 0 ? "--" : Integer.toString(accuracy) + " m");

                if (numSats != 0) {
                    buffer.append(" (");
                    buffer.append(numSats);
                    buffer.append(" sat.)");
                }

                font.drawText(g, buffer.toString(), valueColumn, y);
            }
        }

        // The status line goes at the top, above the dropdown, after the detail rows have been
        // drawn.
        MessageBuilder msg = new MessageBuilder(line1, bodyFont, width - 6);
        msg.draw(g, 3, 15);

        super.paintWidgets(g);
    }

    public void setDevices(Vector items, int selected) {
        boolean addedNew = false;

        // An empty result is replaced by a one-item placeholder list, and addedNew stays false so
        // a "not found" dialog is shown.
        if (items.size() == 0) {
            items = new Vector();
            items.addElement("Ingen enhet funnen.");
            selected = 0;
        } else {
            // A header string is inserted when the first entry is a device; the incoming index is
            // then moved by one, -1 becoming 0.
            if (!(items.elementAt(0) instanceof String))
                items.insertElementAt("Välj enhet", 0);

            if (selected == -1)
                selected = 0;
            else
                selected++;

            addedNew = true;
        }

        gpsList.setOptions(items, selected, (short) 1);
        selectedIndex = selected;
        // The dialog and overlay handling below apply only while screen 8 is current.
        boolean showing = Lightpilot.getCurrentScreenId() == 8;

        if (showing) {
            if (!addedNew)
                Lightpilot.showDialog("Information", "Ingen GPS hittades. Kontrollera att Bluetooth är påslaget", null);
            else
                Lightpilot.clearOverlay();
        }

        if (addedNew) {
            setFocus(0);

            if (showing)
                gpsList.handleKey(8, false);
        }
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:
                if (activeWidget != null) {
                    activeWidget = null;
                    updateView(false);
                } else
                    Lightpilot.goBack();

                break;

            case 1: {
                Object value = gpsList.getValue();

                // String entries are the header or placeholder; picking one restores the last
                // connected index instead of connecting.
                if (!(value instanceof String)) {
                    Lightpilot.gpsReceiver.connect(value);
                    connecting = true;
                    updateView(false);

                    selectedIndex = gpsList.getSelectedIndex();
                } else
                    gpsList.selectIndex(selectedIndex);
            } break;

            case 18: {
                boolean found = false;

                // The searching prompt is shown only when startSearch reports that a scan began.
                if (Lightpilot.gpsReceiver.startSearch()) {
                    connecting = false;
                    Lightpilot.showDevicePrompt("Söker", (ServerRequest) null);
                    Lightpilot.forwardKey(0, 1);
                    updateView(false);
                }
            } break;

            case 17:
                Lightpilot.gpsReceiver.stopDriving();
                Lightpilot.goBack();
                break;

            case 16:
                Lightpilot.goBack();
                // serviceRepaints makes the previous screen paint before simulated driving starts.
                Canvas canvas = (Canvas)display;
                canvas.serviceRepaints();
                Lightpilot.gpsReceiver.startDriving();
                break;

            case 22:
                if (activeWidget != null)
                    activeWidget.handleKey(8, false);

                break;
        }
    }

    /**
     * A repaint happens only when the flag changes and screen 8 is current.
     */
    public void setConnecting(boolean connected) {
        if (connecting != connected) {
            connecting = connected;

            if (Lightpilot.getCurrentScreenId() == 8)
                updateView(false);
        }
    }
}
