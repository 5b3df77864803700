/*
 * Draws a live readout from the locator's current position: latitude and longitude, speed and
 * heading, and, once a target is set, a framed panel with the target's name, distance, bearing and
 * a compass arrow. setTarget stores the target on the shared view 19 instance and navigates there,
 * so every later paint reads it. Menu codes toggle metric and nautical units (persisted through
 * Settings), send a position request whose String answer onData shows in a message, frame the
 * position and target together on the map view, or end navigation.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;

public class NavInfoScreen extends Page
{
    /**
     * Null until setTarget runs; while it is null, paint draws only the position block and code
     * 403 does nothing.
     */
    private RouteItem target = null;

    public static void setTarget(RouteItem d)
    {
        ((NavInfoScreen) Lightpilot.getView(19)).target = d;
        Lightpilot.navigateTo(19, false);
    }

    public NavInfoScreen(MainCanvas m)
    {
        super(m, 2, 19);

        menuItems = new ActionCommand[5];
        menuItems[0] = ActionCommand.create("Kilometrit", (short) 53, 1);
        menuItems[1] = ActionCommand.create("Merenkulkuyksiköt", (short) 54, 1);

        menuItems[2] = ActionCommand.create("Näytä yleiskuva", (short) 403, 2);

        menuItems[3] = ActionCommand.create("Koordinaatit", (short) 55, 2);

        menuItems[4] = ActionCommand.create("Lopeta navigointi", (short) 32, 2, true,
                                 Command.BACK);

        // Only the command that switches away from the current unit system is enabled; with
        // nautical units on, slot 0 is enabled and slot 1 is off.
        menuItems[0].enabled = Settings.nauticalUnits;
        menuItems[1].enabled = !Settings.nauticalUnits;
    }

    public void layout()
    {
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        CompassBar s = Lightpilot.locator.position;
        TextPainter f = ListScreen.defaultStyle;

        int ypos = 21;
        // The columns sit at a quarter, a half and three quarters of the width; for example, width
        // 176 gives x 44, 88 and 132.
        int leftx = width / 4;
        int centerx = width / 2;
        int rightx = width - width / 4;
        int captionInc = ListScreen.selectedStyle.lineHeight - 1;

        String speed;

        if(Settings.nauticalUnits)
        {
            int kn = s.speedKnots;
            // speedKnots holds tenths of a knot, so 123 is printed as 12.3 kn.
            speed = "" + kn / 10 + "." + (kn % 10) + " kn";
        }
        else
        {
            speed = NavigationUtils.formatSpeed(s.speed, true);
        }

        g.setColor(Skin.palette[3]);

        ListScreen.defaultStyle.drawCentered(g, s.formatLatitude(), centerx, ypos);
        ypos += ListScreen.defaultStyle.lineHeight - 1;
        ListScreen.defaultStyle.drawCentered(g, s.formatLongitude(), centerx, ypos);
        ypos += ListScreen.defaultStyle.lineHeight;

        String header = "Nopeus";
        ListScreen.selectedStyle.drawCentered(g, header, leftx, ypos);
        header = "Suunta";
        ListScreen.selectedStyle.drawCentered(g, header, rightx, ypos);
        ypos += captionInc;

        String value;

        if(speed != null)
        {
            f.drawCentered(g, speed, leftx, ypos);
        }

        // The heading is shown as getNorthDelta in whole degrees.
        value = Integer.toString(s.getNorthDelta()) + "°";
        f.drawCentered(g, value, rightx, ypos);
        ypos += f.lineHeight;

        if(target != null)
        {
            GeoPoint destPos = target.location;
            int dist = s.distanceTo(destPos);
            String distStr = NavigationUtils.formatDistanceDetailed(dist, Settings.nauticalUnits);

            int destLeft = 6;
            int destTop = ypos + 4;
            int destWidth = width - destLeft * 2;
            int destHeight = height - destTop - 6;
            // The title strip is the title font's line height plus one, but never less than 19
            // pixels.
            int titleHeight = Math.max(ListScreen.titleStyle.lineHeight + 1, 19);

            g.setColor(Skin.palette[10]);
            g.fillRect(destLeft, destTop, destWidth, destHeight);
            g.setColor(Skin.palette[16]);
            g.drawRect(destLeft, destTop, destWidth, destHeight);
            g.setColor(Skin.palette[24]);
            // Two lines placed one pixel right of and below the frame give it a shadow edge.
            g.drawLine(destLeft + destWidth + 1, destTop + 1, destLeft + destWidth + 1,
                       destTop + destHeight + 1);
            g.drawLine(destLeft + 1, destTop + destHeight + 1, destLeft + destWidth + 1,
                       destTop + destHeight + 1);
            g.setColor(Skin.palette[14]);
            g.fillRect(destLeft + 1, destTop + 1, destWidth - 1, titleHeight - 1);
            g.setColor(Skin.palette[15]);

            NavigationUtils.drawSpriteByName(g, "/icons.png", 6, 16, 0, destLeft + 2, destTop + 2, 0);

            // The name is cut to the panel width minus 38 pixels, keeping it clear of the icon
            // drawn at the panel's left.
            String name = ListScreen.titleStyle.truncateToWidth(target.getName(), destWidth - 38);
            ListScreen.titleStyle.drawCentered(g, name, width / 2, destTop + 2);

            g.setColor(Skin.palette[16]);
            g.drawLine(destLeft, destTop + titleHeight, destLeft + destWidth,
                       destTop + titleHeight);

            // Moves below the title strip plus an 11-pixel gap, so the distance text and compass
            // start under the panel header.
            ypos += titleHeight + 12 - 1;

            value = null;

            // Bearing and arrow are drawn only when distanceTo returns more than 10; otherwise
            // value stays null and only the distance is listed.
            if(dist > 10)
            {
                int bearing = s.bearingTo(destPos);
                int relative = s.angleDelta(bearing);

                int margin = (height - ypos) / 2 - 6;

                // The bearing is converted as 90 minus it, wrapped once by 360; for example,
                // bearing 120 gives -30, which becomes 330.
                int degs = 90 - bearing;

                if(degs < 0)
                {
                    degs += 360;
                }

                value = Integer.toString(degs) + "°";

                // The arrow radius is limited both by the left column width and by the space left
                // below; the arrow is centred at leftx + 6, margin pixels down.
                int r = Math.min(leftx - 12, height - margin - ypos - 12);
                NavigationUtils.drawCompassArrow(g, leftx + 6, ypos + margin, r, relative);
            }

            header = "Etäisyys";
            ListScreen.selectedStyle.drawCentered(g, header, rightx, ypos);
            ypos += captionInc;

            f.drawCentered(g, distStr, rightx, ypos);
            ypos += f.lineHeight;

            if(value != null)
            {
                header = "Suunta";
                ListScreen.selectedStyle.drawCentered(g, header, rightx, ypos);
                ypos += captionInc;

                f.drawCentered(g, value, rightx, ypos);
                ypos += f.lineHeight;
            }
        }

        super.paint(g);
    }

    public void onCode(short code)
    {
        switch(code)
        {
            case 0:
                Lightpilot.openView(0);
                break;

            case 30:
                Lightpilot.navigateTo(6, false);
                break;

            case 31:
                Lightpilot.navigateTo(13, false);
                break;

            case 32:
                Lightpilot.openView(0);
                Lightpilot.clearDialog();
                break;

            case 53:
            case 54:
                // Both codes toggle the setting, so whichever unit command is enabled switches it.
                // The setting is saved and the two enabled flags are swapped to match.
                Settings.nauticalUnits = !Settings.nauticalUnits;
                Lightpilot.saveSettings();
                menuItems[0].enabled = Settings.nauticalUnits;
                menuItems[1].enabled = !Settings.nauticalUnits;
                Lightpilot.currentCanvas().refreshCommands();
                // Code 69 comes back to this screen after 200 ms and triggers the redraw.
                Lightpilot.controller.schedule(200L, (short) 69, this);
                break;

            case 55:
                // The answer arrives as a String in onData.
                Lightpilot.showRequest("Tietoja haetaan",
                                        ServerRequest.createAltPosRequest(Lightpilot.locator.position, this));
                break;

            case 66:
                handleKey(1, false);
                break;

            case 69:
                updateDisplay(false);
                break;

            case 403:
            {
                // Without a target there is nothing to frame on the map.
                if(target == null)
                {
                    break;
                }

                // The box is grown to hold both the current position and the target, and the map
                // view then shows that area with the target selected.
                BoundingBox posi = new BoundingBox();
                posi.includePoint(Lightpilot.locator.position);
                posi.includePoint(target.location);
                MapScreen destBase = (MapScreen) Lightpilot.getView(3);
                destBase.showSelection(posi, target);
                break;
            }
        }
    }

    public void onData(int requestCode, Object result)
    {
        String s = (String) result;
        Lightpilot.showMessage("Koordinaatit", s, null);
    }
}
