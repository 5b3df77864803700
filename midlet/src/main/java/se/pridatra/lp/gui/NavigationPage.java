/*
 * Draws a GPS readout from Lightpilot.locator.position on each paint: latitude, longitude, speed
 * and heading. When setTarget has supplied a target, it adds a boxed panel with the target's name
 * and distance. Beyond a distance of 10 the panel also shows a compass arrow and the bearing. Menu
 * commands and number keys switch units, ask the server for alternative coordinates, show the
 * route on the map or end navigation. Switching units saves the setting and schedules command 69,
 * which redraws after 200 ms.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;

public class NavigationPage extends Page {
    /**
     * When null, no target panel is drawn and command 603 does nothing.
     */
    private RouteItem target;

    /**
     * Stores the target on view 13 before navigating there, so the first paint already shows it.
     */
    public static void setTarget(RouteItem p) {
        ((NavigationPage) Lightpilot.getView(13)).target = p;
        Lightpilot.navigateTo(13, false);
    }

    public NavigationPage(MainCanvas screenHost) {
        super(screenHost, 2, 13);
        this.target = null;
    }

    public void layout() {
    }

    /**
     * The menu is rebuilt on each show, so the unit entry always offers the other unit.
     */
    public void onShow() {
        Vector cmds = getExtraCommands();
        menuItems = new ActionCommand[cmds.size()];
        cmds.copyInto(menuItems);
    }

    public void paint(Graphics g) {
        super.paint(g);
        CompassBar position = Lightpilot.locator.position;
        TextPainter valueFont = ListScreen.defaultStyle;
        int width = this.width;
        int y = 26 + 10;
        // Speed sits in the left column at a quarter of the width, heading in the right column at
        // three quarters. A width of 240 puts them at 60 and 180, with the centre at 120.
        int leftColumn = width / 4;
        int center = width / 2;
        int rightColumn = width - width / 4;
        int labelHeight = ListScreen.selectedStyle.lineHeight - 1;
        String speedText;
        if (Settings.nauticalUnits) {
            // Knots in tenths, truncated: a speed of 100 gives 100000 / 1852 = 53, printed as "5.3
            // kn".
            int knotsTenths = position.speed * 1000 / 1852;
            speedText = new StringBuffer().append("").append(knotsTenths / 10).append(".").append(knotsTenths % 10).append(" kn").toString();
        } else {
            speedText = NavigationUtils.formatSpeed(position.speed, true);
        }
        g.setColor(Colors.palette[3]);
        valueFont.drawCentered(g, position.formatLatitude(), center, y);
        y += valueFont.lineHeight - 1;
        valueFont.drawCentered(g, position.formatLongitude(), center, y);
        y += valueFont.lineHeight;
        ListScreen.selectedStyle.drawCentered(g, "Snelheid", leftColumn, y);
        ListScreen.selectedStyle.drawCentered(g, "Rijrichting", rightColumn, y);
        y += labelHeight;
        if (speedText != null) {
            valueFont.drawCentered(g, speedText, leftColumn, y);
        }
        valueFont.drawCentered(g, new StringBuffer().append(Integer.toString(position.getNorthDelta())).append("\u00b0").toString(), rightColumn, y);
        y += valueFont.lineHeight;
        if (this.target != null) {
            int bottom = height;
            GeoPoint targetPoint = this.target.location;
            int distance = position.distanceTo(targetPoint);
            String distanceText = NavigationUtils.formatDistanceDetailed(distance, Settings.nauticalUnits);
            int boxX = 10;
            int boxY = y + 4;
            // The box keeps a 10 px margin on each side and ends 10 px above the bottom. Width
            // 240, y 100 and height 320 give a box at (10, 104) measuring 220 by 206.
            int boxWidth = width - boxX * 2;
            int boxHeight = bottom - boxY - 10;
            // The header band is at least 19 px tall, even when the title font is smaller.
            int headerHeight = Math.max(ListScreen.titleStyle.lineHeight + 1, 19);
            g.setColor(Colors.palette[6]);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(Colors.palette[16]);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            // drop shadow on the right and bottom edges
            g.setColor(Colors.palette[31]);
            g.drawLine(boxX + boxWidth + 1, boxY + 1, boxX + boxWidth + 1, boxY + boxHeight + 1);
            g.drawLine(boxX + 1, boxY + boxHeight + 1, boxX + boxWidth + 1, boxY + boxHeight + 1);
            g.setColor(Colors.palette[12]);
            g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, headerHeight - 1);
            g.setColor(Colors.palette[15]);
            NavigationUtils.drawSpriteByName(g, "/icons.png", 6, 16, 0, boxX + 2, boxY + 2, 0);
            // The name is cut to the box width minus 38, leaving room for the icon drawn at the
            // left of the header.
            ListScreen.titleStyle.drawCentered(g, ListScreen.titleStyle.truncateToWidth(this.target.getName(), boxWidth - 38), width / 2, boxY + 2);
            g.setColor(Colors.palette[16]);
            g.drawLine(boxX, boxY + headerHeight, boxX + boxWidth, boxY + headerHeight);
            // The rows start 15 px below the header band, since boxY is y + 4 and the band is
            // headerHeight tall.
            int rowY = y + (headerHeight + 20 - 1);
            String directionText = null;
            // For a distance of 10 or less, no arrow and no direction row are drawn; only the
            // distance is shown.
            if (distance > 10) {
                int bearing = position.bearingTo(targetPoint);
                int relative = position.angleDelta(bearing);
                // The arrow is centred in the space below rowY, and its size is capped by both the
                // column width and the remaining height.
                int arrowY = rowY + (bottom - rowY) / 2 - 10;
                // convert the bearing to compass degrees in the range 0..359
                int compassDegrees = 90 - bearing;
                // For example, a bearing of 180 gives -90, which is wrapped to 270°; a bearing of
                // 0 gives 90°.
                directionText = new StringBuffer().append(Integer.toString(compassDegrees < 0 ? compassDegrees + 360 : compassDegrees)).append("\u00b0").toString();
                NavigationUtils.drawCompassArrow(g, leftColumn + 10, arrowY, Math.min(leftColumn - 20, bottom - arrowY - 20), relative);
            }
            ListScreen.selectedStyle.drawCentered(g, "Afstand", rightColumn, rowY);
            rowY += labelHeight;
            valueFont.drawCentered(g, distanceText, rightColumn, rowY);
            rowY += valueFont.lineHeight;
            if (directionText != null) {
                ListScreen.selectedStyle.drawCentered(g, "Richting", rightColumn, rowY);
                rowY += labelHeight;
                valueFont.drawCentered(g, directionText, rightColumn, rowY);
            }
        }
        super.paint(g);
    }

    /**
     * Each command carries 2 as its last argument. The first entry switches to whichever unit is
     * not active.
     */
    public Vector getExtraCommands() {
        Vector cmds = new Vector();
        if (Settings.nauticalUnits) {
            cmds.addElement(ActionCommand.create("Landeenheden", (short) 53, 2));
        } else {
            cmds.addElement(ActionCommand.create("Nautische eenheden", (short) 54, 2));
        }
        cmds.addElement(ActionCommand.create("Alt. coördinaten", (short) 55, 2));
        cmds.addElement(ActionCommand.create("Route op kaart", (short) 603, 2));
        cmds.addElement(ActionCommand.create("Navigatie beëindigen", (short) 32, 2));
        return cmds;
    }

    public void onCode(short cmd) {
        switch (cmd) {
        case 0:
            Lightpilot.openView(0);
            return;
        case 32:
            Lightpilot.openView(0);
            // Ending navigation opens view 0 as Back does, and also clears any dialog.
            Lightpilot.clearDialog();
            return;
        case 53:
        case 54:
            // Both commands toggle, because the menu offers only the switch to the other unit.
            // Command 69 is the one scheduled here, and its case below calls updateDisplay(false).
            Settings.nauticalUnits = !Settings.nauticalUnits;
            Lightpilot.saveSettings();
            Lightpilot.controller.schedule(200L, (short) 69, this);
            return;
        case 55:
            // This page is the listener, so the server's answer arrives in onData as a string.
            Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createAltPosRequest(Lightpilot.locator.position, this));
            return;
        case 66:
            handleKey(Canvas.UP, false);
            return;
        case 69:
            updateDisplay(false);
            return;
        case 603:
            // Does nothing when no target is set. The map shows the box around the current GPS fix
            // and the target.
            if (this.target == null) {
                return;
            }
            BoundingBox p = new BoundingBox();
            p.includePoint(Lightpilot.locator.position);
            p.includePoint(this.target.location);
            ((MapScreen) Lightpilot.getView(3)).showSelection(p, this.target);
            return;
        default:
            return;
        }
    }

    /**
     * arg must be a String; it is shown as is in a message titled like the menu entry.
     */
    public void onData(int event, Object arg) {
        Lightpilot.showMessage("Alt. coördinaten", (String) arg, null);
    }

    /**
     * Keys 0, 2, 5 and 8 mirror the menu: back, unit switch, alternative coordinates and route on
     * map. Every key reports false, including the ones it handles.
     */
    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
        case Canvas.KEY_NUM0:
            onCode((short) 0);
            return false;
        case Canvas.KEY_NUM2:
            // Sends the command code for the unit not yet active; both codes toggle anyway.
            onCode(Settings.nauticalUnits ? (short) 53 : (short) 54);
            return false;
        case Canvas.KEY_NUM5:
            onCode((short) 55);
            return false;
        case Canvas.KEY_NUM8:
            onCode((short) 603);
            return false;
        case 268435203:
            Lightpilot.showDialog(new ContextMenu(this));
            return false;
        case 268435204:
        case 268435205:
            onCode((short) 0);
            return false;
        default:
            return false;
        }
    }
}
