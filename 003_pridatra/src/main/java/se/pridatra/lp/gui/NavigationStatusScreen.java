package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;

/**
 * Shows position, speed and heading, and, when a target is set, the distance and direction to it.
 */
public class NavigationStatusScreen extends BaseScreen {

    private Place target = null;

    public static void openWithTarget(Place target) {
        NavigationStatusScreen screen =
                (NavigationStatusScreen) Lightpilot.getScreen(19);
        // Set on the shared instance before switching so the first paint already sees the target.
        screen.target = target;
        Lightpilot.switchScreen(19, false);
    }

    //------------------------------------------------------------------

    public NavigationStatusScreen(ScreenManager display) {
        super(display, 2, 19);

        actions = new MenuCommand[] {
            MenuCommand.create("Landenheter", (short) 53, 1),
            MenuCommand.create("Nautiska enheter", (short) 54, 1),
            MenuCommand.create("Visa \u00f6versikt", (short) 403, 2),
            MenuCommand.create("Alt. koordinater", (short) 55, 2),
            MenuCommand.createFull("Avbryt navigation",
                                   (short) 32, 2, true, 2),
        };

        // Exactly one of the two unit commands is enabled at any time.
        actions[0].enabled = Settings.showSpeed;
        actions[1].enabled = !Settings.showSpeed;

    }

    public void layout() {
    }

    public void paintWidgets(Graphics g) {
        super.paintWidgets(g);

        // render
        CompassArrow fix = Lightpilot.gpsReceiver.position;

        int x1 = width/4, x2 = width/2, x3 = width - width/4;
        int y = 19;
        int lh = WidgetScreen.headerFont.ascent - 1;
        final String findya;

        // draw speed and direction
        if (Settings.showSpeed) {
            int speedInternal = fix.panelFlag;
            // The value is in tenths: 123 becomes "12.3 kn".
            findya = "" + (speedInternal / 10) + "." + (speedInternal % 10) + " kn";
        } else {
            findya = NavUtils.formatSpeed(fix.count, true);
        }


        g.setColor(Skin.colors[3]);

        WidgetScreen.titleFont.drawCentered(g, fix.latitudeText(), x2, y);

        y += WidgetScreen.titleFont.ascent - 1;
        WidgetScreen.titleFont.drawCentered(g, fix.longitudeText(), x2, y);

        y += WidgetScreen.titleFont.ascent;

        WidgetScreen.headerFont.drawCentered(g, "Hastighet", x1, y);
        WidgetScreen.headerFont.drawCentered(g, "F\u00e4rdriktning", x3, y);

        y += lh;

        if (findya != null)
            WidgetScreen.titleFont.drawCentered(g, findya, x1, y);

        WidgetScreen.titleFont.drawCentered(g, Integer.toString(fix.heading()) + "\u00b0", x3, y);
        y += WidgetScreen.titleFont.ascent;

        // draw destination fields

        if (target != null) {

            final GeoPoint findyax = target.position;

            int dist = fix.distanceTo(findyax);
            String distString = NavUtils.formatDistanceLabeled(dist, Settings.showSpeed);
            String dirString = null;

            int barX = 6;
            int barY = y + 4;
            int barW = width - barX * 2;
            // The box extends to 6 px above the bottom of the screen.
            int barH = height - barY - 6;

            // Keeps the header tall enough for the icon drawn at barY + 2.
            int headerH = Math.max(WidgetScreen.bodyFont.ascent + 1, 19);

            // draw box

            g.setColor(Skin.colors[10]);

            g.fillRect(barX, barY, barW, barH);
            g.setColor(Skin.colors[16]);

            // draw box edges

            g.drawRect(barX, barY, barW, barH);
            g.setColor(Skin.colors[24]);
            g.drawLine(barX + barW + 1, barY + 1, barX + barW + 1, barY + barH + 1);
            g.drawLine(barX + 1, barY + barH + 1, barX + barW + 1, barY + barH + 1);

            // draw header

            g.setColor(Skin.colors[14]);
            g.fillRect(barX + 1, barY + 1, barW - 1, headerH - 1);
            g.setColor(Skin.colors[15]);
            g.drawImage(Skin.getImage(3), barX + 2, barY + 2, 0);

            WidgetScreen.bodyFont.drawCentered(g,
                    WidgetScreen.bodyFont.fitText(target.getLabel(), barW - 38),
                    width/2, barY + 2);

            // draw separator

            y = y + (headerH + 12 - 1);

            g.setColor(Skin.colors[16]);
            g.drawLine(barX, barY + headerH, barX + barW, barY + headerH);

            // draw direction if the target is more than 10 away

            if (dist > 10) {
                int dir = fix.bearingTo(findyax);
                int dist2 = fix.relativeBearing(dir);

                int arrowCenterY = y + (height - y) / 2 - 6;
                // Mirrors dir around 90. For example, dir 45 gives 45°, and dir 120 gives -30,
                // which is shown as 330°.
                int arrowCenter = 90 - dir;
                dirString = Integer.toString((arrowCenter < 0 ? arrowCenter + 360 : arrowCenter))
                        + "\u00b0";
                // The arrow is limited by both the quarter-screen column and the remaining height.
                NavUtils.drawArrow(g, x1 + 6, arrowCenterY, Math.min(x1 - 12, height - arrowCenterY - 12), dist2);
            }

            // draw right sides

            y -= 2;

            WidgetScreen.headerFont.drawCentered(g, "Avst\u00e5nd", x3, y);
            y += lh;

            WidgetScreen.titleFont.drawCentered(g, distString, x3, y);
            y += WidgetScreen.titleFont.ascent;

            if (dirString != null) {
                WidgetScreen.headerFont.drawCentered(g, "Riktning", x3, y);
                y += lh;

                WidgetScreen.titleFont.drawCentered(g, dirString, x3, y);
                y += WidgetScreen.titleFont.ascent;
            }
        }


        super.paintWidgets(g);
    }

    public void handleCommand(short id) {
        switch (id) {

            case 403:
                MapView2 mv = (MapView2) Lightpilot.getScreen(4);
                BoundingBox box = new BoundingBox();
                box.includePoint(Lightpilot.gpsReceiver.position);
                // target must be set here. The box spans the current position and the target.
                box.includePoint(target.position);
                mv.showPosition(box, target);
                return;

            case 54:
            case 53:
                // Both commands toggle the same setting. Command 69, scheduled 200 ms later, then
                // repaints through the case below.
                Settings.showSpeed = !Settings.showSpeed;
                Lightpilot.saveSettings();
                actions[0].enabled = Settings.showSpeed;
                actions[1].enabled = !Settings.showSpeed;
                Guidance.updateStatusText();
                Lightpilot.notifier.schedule(200L, (short) 69, this);
                return;

            case 69:
                updateView(false);
                return;

            case 55:
                Lightpilot.showDevicePrompt("H\u00e4mtar data",
                                            ServerRequest.requestAltCoordinates(Lightpilot.gpsReceiver.position, this));
                return;

            case 66:
                // Handled as if key 1 were pressed.
                handleKey(1, false);
                return;

            case 32:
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

    public void onNotify(int id, Object param) {
        // id is ignored, and param must be the text to show.
        Lightpilot.showDialog("Alt. koordinater", (String) param, null);
    }

}
