/*
 * Shows the GPS position, speed and heading, and, when a target is set, a box with its name,
 * distance, bearing and a compass arrow. The single instance is fetched as screen 19:
 * openWithTarget stores the target on it before switching, and paint reads that target plus the
 * receiver's current fix on every repaint. Menu codes toggle land or nautical units, open a map
 * overview, request alternative coordinates from the server and end navigation. The server answer
 * comes back through onData.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;

public class NavigationStatusScreen extends Page {

    /**
     * Destination shown in the lower box. While it is null the box is not drawn, leaving only the
     * position, speed and heading rows.
     */
    private RouteItem target = null;

    public static void openWithTarget(RouteItem target) {
        NavigationStatusScreen screen =
                (NavigationStatusScreen) Lightpilot.getScreen(19);
        screen.target = target;
        Lightpilot.switchScreen(19, false);
    }

    //------------------------------------------------------------------

    public NavigationStatusScreen(MainCanvas display) {
        super(display, 2, 19);

        menuItems = new ActionCommand[] {
            ActionCommand.create("Landenheter", (short) 53, 1),
            ActionCommand.create("Nautiska enheter", (short) 54, 1),
            ActionCommand.create("Visa \u00f6versikt", (short) 403, 2),
            ActionCommand.create("Alt. koordinater", (short) 55, 2),
            ActionCommand.create("Avbryt navigation",
                                   (short) 32, 2, true, Command.BACK),
        };

        // Only the entry that switches to the other unit system is enabled: code 53 while nautical
        // units are on, and code 54 while they are off.
        menuItems[0].enabled = Settings.nauticalUnits;
        menuItems[1].enabled = !Settings.nauticalUnits;

    }

    public void layout() {
    }

    public void paint(Graphics g) {
        super.paint(g);

        // render
        CompassBar fix = Lightpilot.gpsReceiver.position;

        // Three column centres at a quarter, half and three quarters of the width. The left column
        // holds speed and the arrow; the right column holds heading, distance and bearing.
        int x1 = width/4, x2 = width/2, x3 = width - width/4;
        int y = 19;
        int lh = ListScreen.titleStyle.lineHeight - 1;
        final String findya;

        // draw speed and direction
        if (Settings.nauticalUnits) {
            // speedInternal is in tenths of a knot and is split into whole and tenth digits. For
            // example, fix.speed 925 gives 925000 / 1852 = 499, shown as 49.9 kn.
            int speedInternal = fix.speed * 1000 / 1852;
            findya = "" + (speedInternal / 10) + "." + (speedInternal % 10) + " kn";
        } else {
            findya = NavigationUtils.formatSpeed(fix.speed, true);
        }


        g.setColor(Skin.colors[3]);

        ListScreen.titleStyle.drawCentered(g, fix.formatLatitude(), x2, y);

        y += ListScreen.titleStyle.lineHeight - 1;
        ListScreen.titleStyle.drawCentered(g, fix.formatLongitude(), x2, y);

        y += ListScreen.titleStyle.lineHeight;

        ListScreen.titleStyle.drawCentered(g, "Hastighet", x1, y);
        ListScreen.titleStyle.drawCentered(g, "F\u00e4rdriktning", x3, y);

        y += lh;

        if (findya != null)
            ListScreen.titleStyle.drawCentered(g, findya, x1, y);

        ListScreen.titleStyle.drawCentered(g, Integer.toString(fix.getNorthDelta()) + "\u00b0", x3, y);
        y += ListScreen.titleStyle.lineHeight;

        // draw destination fields

        if (target != null) {

            final GeoPoint findyax = target.location;

            int dist = fix.distanceTo(findyax);
            String distString = NavigationUtils.formatDistanceDetailed(dist, Settings.nauticalUnits);
            String dirString = null;

            int barX = 6;
            int barY = y + 4;
            int barW = width - barX * 2;
            // The box runs from 4 pixels below the heading row to 6 pixels above the bottom of the
            // screen.
            int barH = height - barY - 6;

            // The header strip is at least 19 pixels tall, or one scroll line plus 1 if that is
            // taller.
            int headerH = Math.max(ListScreen.scrollMetrics.lineHeight + 1, 19);

            // draw box

            g.setColor(Skin.colors[10]);

            g.fillRect(barX, barY, barW, barH);
            g.setColor(Skin.colors[16]);

            // draw box edges

            g.drawRect(barX, barY, barW, barH);
            g.setColor(Skin.colors[24]);
            // Two lines one pixel outside the right and bottom edges give the box a shadow in a
            // separate skin colour.
            g.drawLine(barX + barW + 1, barY + 1, barX + barW + 1, barY + barH + 1);
            g.drawLine(barX + 1, barY + barH + 1, barX + barW + 1, barY + barH + 1);

            // draw header

            g.setColor(Skin.colors[14]);
            g.fillRect(barX + 1, barY + 1, barW - 1, headerH - 1);
            g.setColor(Skin.colors[15]);
            g.drawImage(Skin.getImage(3), barX + 2, barY + 2, 0);

            // The name is cut to the box width less 38 pixels and centred on the screen.
            ListScreen.scrollMetrics.drawCentered(g,
                    ListScreen.scrollMetrics.truncateToWidth(target.getName(), barW - 38),
                    width/2, barY + 2);

            // draw separator

            y = y + (headerH + 12 - 1);

            g.setColor(Skin.colors[16]);
            g.drawLine(barX, barY + headerH, barX + barW, barY + headerH);

            // draw direction if the target is more than 10 away

            if (dist > 10) {
                int dir = fix.bearingTo(findyax);
                int dist2 = fix.angleDelta(dir);

                int arrowCenterY = y + (height - y) / 2 - 6;
                // The displayed bearing is 90 minus the bearing, brought into range by adding 360
                // once when negative. For example, a bearing of 120 gives -30 and is shown as
                // 330°.
                int arrowCenter = 90 - dir;
                dirString = Integer.toString((arrowCenter < 0 ? arrowCenter + 360 : arrowCenter))
                        + "\u00b0";
                // The arrow is drawn at x1 + 6 using the angle difference from angleDelta. Its
                // size is the smaller of x1 and the room below its centre, each less 12.
                NavigationUtils.drawCompassArrow(g, x1 + 6, arrowCenterY, Math.min(x1 - 12, height - arrowCenterY - 12), dist2);
            }

            // draw right sides

            y -= 2;

            // Distance and, only when dist exceeded 10, bearing are stacked in the right column as
            // label and value pairs.
            ListScreen.titleStyle.drawCentered(g, "Avst\u00e5nd", x3, y);
            y += lh;

            ListScreen.titleStyle.drawCentered(g, distString, x3, y);
            y += ListScreen.titleStyle.lineHeight;

            if (dirString != null) {
                ListScreen.titleStyle.drawCentered(g, "Riktning", x3, y);
                y += lh;

                ListScreen.titleStyle.drawCentered(g, dirString, x3, y);
                y += ListScreen.titleStyle.lineHeight;
            }
        }


        super.paint(g);
    }

    public void onCode(short id) {
        switch (id) {

            // Frames the current position and the target together on map screen 4. This relies on
            // a target having been set through openWithTarget.
            case 403:
                MapScreen mv = (MapScreen) Lightpilot.getScreen(4);
                BoundingBox box = new BoundingBox();
                box.includePoint(Lightpilot.gpsReceiver.position);
                box.includePoint(target.location);
                mv.showSelection(box, target);
                return;

            case 54:
            case 53:
                // Both unit codes flip the current setting, save it and swap which menu entry is
                // enabled. Code 69 is then scheduled back to this screen with a delay of 200, and
                // the repaint follows through that case.
                Settings.nauticalUnits = !Settings.nauticalUnits;
                Lightpilot.saveSettings();
                menuItems[0].enabled = Settings.nauticalUnits;
                menuItems[1].enabled = !Settings.nauticalUnits;
                Lightpilot.getCanvas().refreshCommands();
                Lightpilot.notifier.schedule(200L, (short) 69, this);
                return;

            case 69:
                updateDisplay(false);
                return;

            case 55:
                // The request is given this screen, and the reply text is shown by onData as a
                // dialog.
                Lightpilot.showDevicePrompt("H\u00e4mtar data",
                                            ServerRequest.createAltPosRequest(Lightpilot.gpsReceiver.position, this));
                return;

            case 66:
                // Code 66 acts like key code 1, which is Canvas.UP in MIDP.
                handleKey(1, false);
                return;

            case 32:
                // Both 32 and 0 call navigateTo(0), but only 32 also clears the overlay.
                Lightpilot.navigateTo(0);
                Lightpilot.clearOverlay();
                return;

            case 30:
                Lightpilot.switchScreen(8, false);
                return;

            case 31:
                Lightpilot.switchScreen(15, false);
                return;

            case 0:
                Lightpilot.navigateTo(0);
                return;
        }
    }

    public void onData(int id, Object param) {
        Lightpilot.showDialog("Alt. koordinater", (String) param, null);
    }

}
