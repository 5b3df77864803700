package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.PointList;

/**
 * Shows position, speed and course. With a target set, it also shows a box with distance and
 * bearing to it.
 */
public class NavInfoScreen extends BaseScreen
{
    private Destination target = null;

    /**
     * Stores the target on the screen registered as 19, then shows that screen. The target stays
     * until replaced.
     */
    public static void setTarget(Destination d)
    {
        ((NavInfoScreen) Lightpilot.getScreen(19)).target = d;
        Lightpilot.showScreen(19, false);
    }

    public NavInfoScreen(MapCanvas m)
    {
        super(m, 2, 19);

        commands = new Command2[5];
        commands[0] = Command2.create("Kilometrit", (short) 53, 1);
        commands[1] = Command2.create("Merenkulkuyksiköt", (short) 54, 1);

        commands[2] = Command2.create("Näytä yleiskuva", (short) 403, 2);

        commands[3] = Command2.create("Koordinaatit", (short) 55, 2);

        commands[4] = Command2.createExtended("Lopeta navigointi", (short) 32, 2, true,
                                 2);

        commands[0].checked = Settings.nauticalUnits;
        commands[1].checked = !Settings.nauticalUnits;
    }

    public void layout()
    {
    }

    public void paint(Graphics g)
    {
        // The base is painted both first and last, so whatever it draws ends up on top of the
        // content.
        super.paint(g);

        GpsState s = Lightpilot.positionSource.position;
        Font f = FormBase.LARGEFONT;

        int ypos = 21;
        int leftx = width / 4;
        int centerx = width / 2;
        int rightx = width - width / 4;
        int captionInc = FormBase.CAPTIONFONT.height - 1;

        String speed;

        if(Settings.nauticalUnits)
        {
            // Knots are held in tenths: 123 shows as "12.3 kn".
            int kn = s.knots;
            speed = "" + kn / 10 + "." + (kn % 10) + " kn";
        }
        else
        {
            speed = Formatter.formatSpeed(s.speed, true);
        }

        g.setColor(Skin.palette[3]);

        FormBase.LARGEFONT.drawCentered(g, s.getLatitudeText(), centerx, ypos);
        ypos += FormBase.LARGEFONT.height - 1;
        FormBase.LARGEFONT.drawCentered(g, s.getLongitudeText(), centerx, ypos);
        ypos += FormBase.LARGEFONT.height;

        String header = "Nopeus";
        FormBase.CAPTIONFONT.drawCentered(g, header, leftx, ypos);
        header = "Suunta";
        FormBase.CAPTIONFONT.drawCentered(g, header, rightx, ypos);
        ypos += captionInc;

        String value;

        if(speed != null)
        {
            f.drawCentered(g, speed, leftx, ypos);
        }

        value = Integer.toString(s.getCourse()) + "°";
        f.drawCentered(g, value, rightx, ypos);
        ypos += f.height;

        if(target != null)
        {
            Coordinate destPos = target.position;
            int dist = s.distanceTo(destPos);
            String distStr = Formatter.formatDistance(dist, Settings.nauticalUnits);

            int destLeft = 6;
            int destTop = ypos + 4;
            int destWidth = width - destLeft * 2;
            int destHeight = height - destTop - 6;
            // The title bar is at least 19 px tall.
            int titleHeight = Math.max(FormBase.TITLEFONT.height + 1, 19);

            g.setColor(Skin.palette[10]);
            g.fillRect(destLeft, destTop, destWidth, destHeight);
            g.setColor(Skin.palette[16]);
            g.drawRect(destLeft, destTop, destWidth, destHeight);
            g.setColor(Skin.palette[24]);
            // These two lines run one pixel outside the right and bottom edges of the box.
            g.drawLine(destLeft + destWidth + 1, destTop + 1, destLeft + destWidth + 1,
                       destTop + destHeight + 1);
            g.drawLine(destLeft + 1, destTop + destHeight + 1, destLeft + destWidth + 1,
                       destTop + destHeight + 1);
            g.setColor(Skin.palette[14]);
            g.fillRect(destLeft + 1, destTop + 1, destWidth - 1, titleHeight - 1);
            g.setColor(Skin.palette[15]);

            g.drawImage(Skin.getImage(3), destLeft + 2, destTop + 2, 0);

            // 38 px of the title width are kept for the icon and balancing space.
            String name = FormBase.TITLEFONT.truncate(target.getName(), destWidth - 38);
            FormBase.TITLEFONT.drawCentered(g, name, width / 2, destTop + 2);

            g.setColor(Skin.palette[16]);
            g.drawLine(destLeft, destTop + titleHeight, destLeft + destWidth,
                       destTop + titleHeight);

            ypos += titleHeight + 12 - 1;

            value = null;

            // The arrow and bearing are drawn only when distance exceeds 10. Otherwise the second
            // "Suunta" row is left out.
            if(dist > 10)
            {
                int bearing = s.bearingTo(destPos);
                int relative = s.toRelativeBearing(bearing);

                int margin = (height - ypos) / 2 - 6;

                // Shows 90 - bearing, wrapped into range: bearing 0 gives 90, bearing 180 gives
                // 270.
                int degs = 90 - bearing;

                if(degs < 0)
                {
                    degs += 360;
                }

                value = Integer.toString(degs) + "°";

                // The arrow radius is limited by both the left column width and the height left
                // below.
                int r = Math.min(leftx - 12, height - margin - ypos - 12);
                Formatter.drawArrow(g, leftx + 6, ypos + margin, r, relative);
            }

            header = "Etäisyys";
            FormBase.CAPTIONFONT.drawCentered(g, header, rightx, ypos);
            ypos += captionInc;

            f.drawCentered(g, distStr, rightx, ypos);
            ypos += f.height;

            if(value != null)
            {
                header = "Suunta";
                FormBase.CAPTIONFONT.drawCentered(g, header, rightx, ypos);
                ypos += captionInc;

                f.drawCentered(g, value, rightx, ypos);
                ypos += f.height;
            }
        }

        super.paint(g);
    }

    public void onCommand(short code)
    {
        switch(code)
        {
            case 0:
                Lightpilot.showView(0);
                break;

            case 30:
                Lightpilot.showScreen(8, false);
                break;

            case 31:
                Lightpilot.showScreen(15, false);
                break;

            case 32:
                Lightpilot.showView(0);
                Lightpilot.closeDialog();
                break;

            case 53:
            case 54:
                // Either code flips the setting rather than setting a fixed value.
                Settings.nauticalUnits = !Settings.nauticalUnits;
                Lightpilot.saveSettings();
                commands[0].checked = Settings.nauticalUnits;
                commands[1].checked = !Settings.nauticalUnits;
                MenuUpdater.update();
                // Code 69 comes back after 200 ms and triggers the refresh.
                Lightpilot.timer.schedule(200L, (short) 69, this);
                break;

            case 55:
                // The answer arrives as a String in onResult.
                Lightpilot.showProgress("Tietoja haetaan",
                                        InfoClient.requestCoordinates(Lightpilot.positionSource.position, this));
                break;

            case 66:
                // Handled the same as key 1.
                handleKey(1, false);
                break;

            case 69:
                refresh(false);
                break;

            case 403:
            {
                PointList posi = new PointList();
                posi.add(Lightpilot.positionSource.position);
                // Needs a target. The overview covers both the current position and the target.
                posi.add(target.position);
                DestinationDatabase destBase = (DestinationDatabase) Lightpilot.getScreen(4);
                destBase.showArea(posi, target);
                break;
            }
        }
    }

    public void onResult(int requestCode, Object result)
    {
        String s = (String) result;
        Lightpilot.showMessage("Koordinaatit", s, null);
    }
}
