package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PointList;
import se.pridatra.lp.util.Position;

public class NavigationPage extends BottomBarScreen {
    private Destination target;

    /**
     * Stores the destination on the single screen-13 instance, then shows it. A null target hides
     * the destination box.
     */
    public static void setTarget(Destination p) {
        ((NavigationPage) Lightpilot.getScreen(13)).target = p;
        Lightpilot.showScreen(13, false);
    }

    public NavigationPage(ScreenHost screenHost) {
        super(screenHost, 2, 13);
        this.target = null;
    }

    public boolean layoutContent() {
        return true;
    }

    public void paint(Graphics g) {
        super.paint(g);
        Position position = Lightpilot.gps.position;
        BitmapFont valueFont = ListScreen.titleFont;
        int width = getContentWidth();
        int y = topMargin + 10;
        int leftColumn = width / 4;
        int center = width / 2;
        int rightColumn = width - width / 4;
        int labelHeight = ListScreen.menuFont.lineHeight - 1;
        String speedText;
        if (Settings.nauticalUnits) {
            int knotsTenths = position.knotsTenths;
            // Speed is kept in tenths of a knot: 123 prints as "12.3 kn".
            speedText = new StringBuffer().append("").append(knotsTenths / 10).append(".").append(knotsTenths % 10).append(" kn").toString();
        } else {
            speedText = Formatter.formatSpeed(position.speed, false, true);
        }
        g.setColor(Colors.palette[3]);
        ListScreen.titleFont.drawCentered(g, position.firstCoordinateText(), center, y);
        y += ListScreen.titleFont.lineHeight - 1;
        ListScreen.titleFont.drawCentered(g, position.secondCoordinateText(), center, y);
        y += ListScreen.titleFont.lineHeight;
        ListScreen.menuFont.drawCentered(g, "Snelheid", leftColumn, y);
        ListScreen.menuFont.drawCentered(g, "Rijrichting", rightColumn, y);
        y += labelHeight;
        if (speedText != null) {
            valueFont.drawCentered(g, speedText, leftColumn, y);
        }
        valueFont.drawCentered(g, new StringBuffer().append(Integer.toString(position.getHeading())).append("\u00b0").toString(), rightColumn, y);
        y += valueFont.lineHeight;
        if (this.target != null) {
            int bottom = viewHeight - bottomMargin;
            GeoPoint targetPoint = this.target.coordinates;
            int distance = position.distanceTo(targetPoint);
            String distanceText = Formatter.formatDistance(distance, Settings.nauticalUnits);
            int boxX = 10;
            int boxY = y + 4;
            int boxWidth = width - boxX * 2;
            // The box runs from just under the speed row to 10 px above the bottom margin. Its
            // header is at least 19 px tall.
            int boxHeight = bottom - boxY - 10;
            int headerHeight = Math.max(ListScreen.font.lineHeight + 1, 19);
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
            Formatter.drawIcon(g, boxX + 2, boxY + 2, "compass_22x22", 0);
            // The name is truncated to 38 px less than the box, so the centred text stays clear of
            // the compass icon at the left.
            ListScreen.font.drawCentered(g, ListScreen.font.truncate(this.target.getName(), boxWidth - 38), width / 2, boxY + 2);
            g.setColor(Colors.palette[16]);
            g.drawLine(boxX, boxY + headerHeight, boxX + boxWidth, boxY + headerHeight);
            // Measured from y, not boxY. With headerHeight 19, rowY is y + 38 and the header line
            // sits at y + 23.
            int rowY = y + (headerHeight + 20 - 1);
            String directionText = null;
            // The arrow and direction appear only beyond a distance of 10. Closer than that, only
            // the distance is drawn.
            if (distance > 10) {
                int bearing = position.bearingTo(targetPoint);
                int relative = position.relativeBearing(bearing);
                int arrowY = rowY + (bottom - rowY) / 2 - 10;
                // convert the bearing to compass degrees in the range 0..359
                int compassDegrees = 90 - bearing;
                // Example: bearing 120 gives -30, shown as 330°. Bearing 0 gives 90°.
                directionText = new StringBuffer().append(Integer.toString(compassDegrees < 0 ? compassDegrees + 360 : compassDegrees)).append("\u00b0").toString();
                // Arrow size is capped by both the column width and the space left below it, each
                // less 20 px.
                Formatter.drawArrow(g, leftColumn + 10, arrowY, Math.min(leftColumn - 20, bottom - arrowY - 20), relative);
            }
            ListScreen.menuFont.drawCentered(g, "Afstand", rightColumn, rowY);
            rowY += labelHeight;
            valueFont.drawCentered(g, distanceText, rightColumn, rowY);
            rowY += valueFont.lineHeight;
            if (directionText != null) {
                ListScreen.menuFont.drawCentered(g, "Richting", rightColumn, rowY);
                rowY += labelHeight;
                valueFont.drawCentered(g, directionText, rightColumn, rowY);
            }
        }
        super.paint(g);
    }

    public Vector getExtraCommands() {
        Vector cmds = new Vector();
        if (Settings.nauticalUnits) {
            cmds.addElement(new MenuCommand("Landeenheden", (short) 53));
        } else {
            cmds.addElement(new MenuCommand("Nautische eenheden", (short) 54));
        }
        cmds.addElement(new MenuCommand("Alt. coördinaten", (short) 55));
        cmds.addElement(new MenuCommand("Route op kaart", (short) 603));
        cmds.addElement(new MenuCommand("Navigatie beëindigen", (short) 32));
        return cmds;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
        case 0:
            // Back and end navigation both switch to screen 0 instead of going back. Ending also
            // refreshes.
            Lightpilot.switchToScreen(0);
            return;
        case 32:
            Lightpilot.switchToScreen(0);
            Lightpilot.refresh();
            return;
        case 53:
        case 54:
            // Both commands toggle, because the menu offers only the switch to the other unit.
            // Command 69 is the one scheduled here, and its case below calls setBacklight(false).
            Settings.nauticalUnits = !Settings.nauticalUnits;
            Lightpilot.saveSettings();
            Lightpilot.timer.schedule(200L, (short) 69, this);
            return;
        case 55:
            Lightpilot.showProgress("Gegevens ophalen", RequestTask.requestAltCoordinates(Lightpilot.gps.position, this));
            return;
        case 66:
            handleKey(1, false);
            return;
        case 69:
            setBacklight(false);
            return;
        case 603:
            // Precondition: target is set. The route is a straight two-point list from the current
            // GPS fix to the target.
            PointList p = new PointList();
            p.add(Lightpilot.gps.position);
            p.add(this.target.coordinates);
            ((NavigationScreen) Lightpilot.getScreen(3)).showRoute(p, this.target);
            return;
        default:
            return;
        }
    }

    public void onEvent(RequestTask task, int event, Object arg) {
        // The only request this page starts is the alt-coordinates one, so arg is shown as message
        // text.
        Lightpilot.showMessage("Alt. coördinaten", (String) arg, null);
    }

    /**
     * These keys run the same commands as the menu. Every key returns false.
     */
    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
        case 48:
            handleCommand((short) 0);
            return false;
        case 50:
            handleCommand(Settings.nauticalUnits ? (short) 53 : (short) 54);
            return false;
        case 53:
            handleCommand((short) 55);
            return false;
        case 56:
            handleCommand((short) 603);
            return false;
        case 268435203:
            showMenu();
            return false;
        case 268435204:
        case 268435205:
            handleCommand((short) 0);
            return false;
        default:
            return false;
        }
    }
}
