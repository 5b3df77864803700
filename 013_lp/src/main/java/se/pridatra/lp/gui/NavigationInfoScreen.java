/*
 * Shows the latest GPS fix as position, speed and heading. Once a destination has been set through
 * setTarget, it also draws a framed panel with the destination's name, distance, a direction arrow
 * and a direction in degrees. The target is stored on the screen instance registered as screen 17,
 * which setTarget fills before showing it. Keys and menu commands both go through onCommand:
 * toggling nautical units saves the setting and schedules command 69 back to this screen to
 * repaint, and the coordinates request delivers its text to onResult, which shows it in a message.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.com.ServerRequest;

public class NavigationInfoScreen extends BaseScreen
{
    private Destination target = null;

    /**
     * Static entry point that stores the target on the shared screen 17 instance and then shows
     * that screen, so the next paint already includes the panel.
     */
    public static void setTarget(Destination target)
    {
        NavigationInfoScreen screen = (NavigationInfoScreen) Lightpilot.getScreen(17);
        screen.target = target;
        Lightpilot.showScreen(17, false);
    }


    public NavigationInfoScreen(GameCanvas canvas)
    {
        super(canvas, 2, 17);
        showTitle = false;
    }

    public boolean layout()
    {
        return true;
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        GpsFix gps = Lightpilot.gps.lastFix;
        Font valueFont = Fonts.valueFont;
        // Three text columns at quarter, half and three-quarter width; a 240-pixel screen gives x
        // = 60, 120 and 180.
        int col1 = width / 4;
        int col2 = width / 2;
        int col3 = width - width / 4;
        int y = 33 - 1;
        int labelOffset = Fonts.labelFont.height - 1;

        String speed;
        if (Settings.nautical)
        {
            // Speed arrives in tenths of a knot, so 127 prints as 12.7 kn.
            int s = gps.knotsTenths;
            speed = (s / 10) + "." + (s % 10) + " kn";
        }
        else
        {
            speed = Format.formatSpeed(gps.speed, true);
        }

        g.setColor(Palette.colors[3]);

        valueFont.drawText(g, gps.latitudeText(), col2, y);
        y += valueFont.height - 1;

        valueFont.drawText(g, gps.longitudeText(), col2, y);
        y += valueFont.height;

        Fonts.labelFont.drawText(g, "Hastighet", col1, y);
        Fonts.labelFont.drawText(g, "F\u00e4rdriktning", col3, y);
        y += labelOffset;

        if (speed != null)
        {
            valueFont.drawText(g, speed, col1, y);
        }
        valueFont.drawText(g, gps.heading() + "\u00B0", col3, y);
        y += valueFont.height;

        if (target != null)
        {
            // Distance and bearing are both measured from the current fix to the target's
            // lastDistance point.
            GeoPoint t = target.lastDistance;
            int distance = gps.distanceTo(t);
            String distanceStr = Format.formatDistance(distance, Settings.nautical);

            int padding = 6;
            int panelX = padding;
            int panelY = y + 4;
            int panelWidth = width - padding * 2;
            // The panel fills the space under the speed rows down to 6 pixels above the bottom;
            // its heading strip is at least 19 pixels tall even when the heading font is smaller.
            int panelHeight = height - panelY - 6;
            int headingHeight = Math.max(Fonts.headingFont.height + 1, 16 + 3);

            g.setColor(Palette.colors[10]);
            g.fillRect(panelX, panelY, panelWidth, panelHeight);
            g.setColor(Palette.colors[17]);
            g.drawRect(panelX, panelY, panelWidth, panelHeight);
            g.setColor(Palette.colors[25]);
            // These two lines, one pixel outside the right and bottom edges, draw a drop shadow.
            g.drawLine(panelX + panelWidth + 1, panelY + 1, panelX + panelWidth + 1, panelY + panelHeight + 1);
            g.drawLine(panelX + 1, panelY + panelHeight + 1, panelX + panelWidth + 1, panelY + panelHeight + 1);

            g.setColor(Palette.colors[15]);
            g.fillRect(panelX + 1, panelY + 1, panelWidth - 1, headingHeight - 1);

            g.setColor(Palette.colors[16]);
            Format.drawIcon(g, "/icons.png", 6, 16, 0, panelX + 2, panelY + 2, 0);

            // The name is truncated to the panel width minus room for the 16-pixel icon and
            // margins.
            Fonts.headingFont.drawText(g, Fonts.headingFont.truncate(target.getName(), panelWidth - 16 - 22), col2, panelY + 2);

            g.setColor(Palette.colors[17]);
            g.drawLine(panelX, panelY + headingHeight, panelX + panelWidth, panelY + headingHeight);

            y += headingHeight + 12 - 1;

            String headingStr = null;
            // Within 10 distance units of the target no arrow is drawn, headingStr stays null, and
            // the Riktning rows below are skipped.
            if (distance > 10)
            {
                int bearing = gps.bearingTo(t);
                int heading = gps.relativeBearing(bearing);
                int compassY = y + (height - y) / 2 - 6;

                // Computes 90 - bearing and adds 360 when that is negative: bearing 30 gives 60°,
                // and bearing 120 gives 450 - 120 = 330°.
                headingStr = Integer.toString(90 - bearing < 0 ? 450 - bearing : 90 - bearing) + "\u00B0";

                // The arrow uses the bearing relative to the current heading and is centred
                // vertically in the remaining space. Its size is bounded by both the column width
                // and the room below.
                Format.drawArrow(
                        g,
                        col1 + 6,
                        compassY,
                        Math.min(col1 - 12, height - compassY - 12),
                        heading);
            }

            Fonts.labelFont.drawText(g, "Avst\u00e5nd", col3, y);
            y += labelOffset;

            valueFont.drawText(g, distanceStr, col3, y);
            y += valueFont.height;

            if (headingStr != null)
            {
                Fonts.labelFont.drawText(g, "Riktning", col3, y);
                y += labelOffset;

                valueFont.drawText(g, headingStr, col3, y);
                y += valueFont.height;
            }
        }

        super.paint(g);
    }

    public void onCommand(short commandId)
    {
        switch (commandId)
        {
            case 55:
                Lightpilot.showProgress("H\u00e4mtar data", ServerRequest.fetchCoordinates(Lightpilot.gps.lastFix, this));
                break;

            case 32:
                Lightpilot.showView(0);
                Lightpilot.dismissPopup();
                break;

            case 53:
            case 54:
                // Both ids toggle the unit setting, and handleKey picks 53 or 54 from the current
                // value. The repaint is deferred by scheduling id 69 on this screen 200 ms later.
                Settings.nautical = !Settings.nautical;
                Lightpilot.saveSettings();
                Lightpilot.timer.schedule(
                        (long) 200,
                        (short) 69,
                        this);
                break;

            case 69:
                refresh(false);
                break;

            case 0:
                Lightpilot.showView(0);
                break;

            case 66:
                handleKey(1, false);
                break;

            case 603:
                if (target == null)
                {
                    break;
                }
                // Map screen 3 is asked to show a box spanning both the current fix and the
                // target.
                BoundingBox box = new BoundingBox();
                box.extend(Lightpilot.gps.lastFix);
                box.extend(target.lastDistance);
                BaseFrame mapFrame = (BaseFrame) Lightpilot.getScreen(3);
                mapFrame.showArea(box, target);
                break;
        }
    }

    /**
     * Receives the text from the fetchCoordinates request started under id 55.
     */
    public void onResult(int tag, Object data)
    {
        String info = (String) data;
        Lightpilot.showMessage("Alt. koordinater", info, null);
    }

    public boolean handleKey(int keycode, boolean isRepeat)
    {
        boolean handled = false;

        switch (keycode)
        {
            // Keypad codes 48, 50, 53 and 56 are the digits 0, 2, 5 and 8; each runs its command
            // and returns false. Every path through this method returns false.
            case 48:
                onCommand((short) 0);
                return false;
            case 50:
                onCommand(Settings.nautical ? (short) 53 : (short) 54);
                return false;
            case 53:
                onCommand((short) 55);
                return false;
            case 56:
                onCommand((short) 603);
                return false;

            case 268435203:
                Lightpilot.showMenu(new ContextMenu(this));
                break;

            case 268435204:
            case 268435205:
                onCommand((short) 0);
                break;
        }

        return handled;
    }
}
