/*
 * Holds one GPS fix on top of Coordinate's latitude and longitude, adding bearing, signal, fix
 * state, accuracy and time, and draws the GPS part of a status bar from it. The stream constructor
 * and writeTo share one binary layout and must keep the same field order. The byte array
 * constructor and toBytes use the short form of that layout. drawStatus picks an icon from
 * fixState, may shift for an open menu, and may add a report icon and a labelled box to its left.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.gui.Font;
import se.pridatra.lp.gui.Theme;

public class GpsFix extends Coordinate {

    public int bearing = 0;
    public int count = 0;
    public int signal = 0;
    public byte fixState = 0;
    public int accuracy = 0;
    public int altitude = 0;
    public long timestamp = 0;
    public int sequence = 0;

    public GpsFix() {
        updateTimestamp();
    }

    /**
     * Reads the 12-byte short form that toBytes writes, then stamps the fix with the current time
     * and sets fixState to 2 and signal to 0, since the short form carries no time or state.
     */
    public GpsFix(byte[] b) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(b)), false);
        updateTimestamp();
        fixState = 2;
        signal = 0;
    }

    /**
     * Coordinates are ints in degrees × 100000, so 5912345 reads as 59.12345. The short format is
     * 12 bytes; the full format adds a fixState byte and a 4-byte timestamp in seconds.
     */
    public GpsFix(final DataInputStream in, final boolean fullFormat) throws IOException {
        latitude = in.readInt() / 100000f;
        longitude = in.readInt() / 100000f;
        bearing = in.readShort();
        signal = in.readShort();
        if (fullFormat) {
            fixState = in.readByte();
            // Stored as whole seconds; multiplying by the long 1000L keeps the product from
            // overflowing int, so 1700000000 becomes 1700000000000 ms.
            timestamp = in.readInt() * 1000L;
        }
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        writeTo(out, false);
        return baos.toByteArray();
    }

    /**
     * Writes two ints and two shorts, then in the full form the state byte and timestamp, 17 bytes
     * in all. Bearing and signal keep only their low 16 bits.
     */
    public void writeTo(final DataOutputStream out, boolean fullFormat) throws IOException {
        out.writeInt(latitudeScaled());
        out.writeInt(longitudeScaled());
        out.writeShort(bearing);
        out.writeShort(signal);
        if (fullFormat) {
            out.writeByte(fixState);
            out.writeInt((int) (timestamp / 1000));     // written in seconds, as a 32-bit value
        }
    }

    public GpsFix(final float latitude, final float longitude, final int heading) {
        super(latitude, longitude);
        this.bearing = heading;
    }

    /**
     * False for state 1. State 0 passes only while accuracy is at most 100, so 100 passes and 101
     * fails. Any other state passes whatever the accuracy.
     */
    public boolean isUsable() {
        return fixState != 1 && (fixState != 0 || accuracy <= 100);
    }

    /**
     * True for states 0, 3 and 4. isDegraded is the subset 3 and 4, so a degraded fix still counts
     * as a fix.
     */
    public final boolean hasFix() {
        return (fixState == 0 || fixState == 3 || fixState == 4);
    }

    public final boolean isDegraded() {
        return (fixState == 3 || fixState == 4);
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Return bearing relative to heading.
     */
    public int relativeBearing(final int heading) {
        // One fold brings any difference of two angles in 0..359 into -180..180: heading 10 and
        // bearing 350 give -340, then 20, while heading 350 and bearing 10 give 340, then -20.
        int angle = heading - bearing;
        if (angle < -180) {
            angle += 360;
        } else if (angle > 180) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Return absolute value of relativeBearing
     */
    public int absBearing(final int heading) {
        return Math.abs(relativeBearing(heading));
    }

    /**
     * Return the bearing for use with a compass.
     */
    public int compassAngle() {
        // Mirrors the bearing around 90 and wraps a negative result once: bearing 30 gives 60, and
        // bearing 180 gives -90, then 270.
        int compassBearing = 90 - bearing;
        if (compassBearing < 0) {
            compassBearing += 360;
        }
        return compassBearing;
    }

    public boolean hasGoodSignal() {
        // Strictly above 70, so a signal of exactly 70 is not good.
        return signal > 70;
    }

    /**
     * Moves y up by the menu height only when the caller asks for it and the menu is open.
     */
    private static int offsetForMenu(int y, boolean menuVisible) {
        if (Lightpilot.getState().menuOpen && menuVisible)
            y -= TextUtil.getMenuHeight();
        return y;
    }

    private void drawLabel(Graphics g, int y, String label) {
        Font font = Theme.font;
        int width = font.stringWidth(label);
        Image cam = TextUtil.loadImage("/barCam.png");
        int z = cam.getWidth();
        int h = cam.getHeight();
        // The box is as wide as the label plus the icon plus 10, and 8 taller than the taller of
        // icon and font. Its right edge sits just left of y: with a 40 px label, a 16 px icon and
        // y 200, t is 66 and x is 133.
        int t = width + z + 10;
        int th = Math.max(h, font.height) + 8;
        int x = y - (t + 1);
        g.setColor(Colors.palette[251]); // border
        g.drawRect(x, 1, t, th);
        g.drawRect(x + 1, 2, t - 2, th - 2);
        g.drawRect(x + 2, 3, t - 4, th - 4);
        g.setColor(Colors.palette[252]); // drop shadow
        g.drawLine(x + 1, th + 2, x + t, th + 2);
        g.drawLine(x + t + 1, 2, x + t + 1, th+2);
        g.setColor(Colors.palette[242]);
        g.fillRect(x + 3, 4, t - 5, th - 5);

        g.drawImage(cam, x + 4, 1 + (th - h) / 2, 0);
        g.setColor(Colors.palette[247]); // text
        font.drawText(g, label, x + 6 + z, 4 + (th - font.height) / 2);
    }

    private String statusIconPath() {
        switch (fixState) {
            case 0: {
                return "/statusBarGpsConnected.png";
            }
            case 1: {
                // Steps through frames 1 to 6, one per second; at 13 seconds the remainder 1 picks
                // frame 2.
                int time = (int) (System.currentTimeMillis() / 1000) % 6 + 1;
                return "/statusBarGpsSearching" + time + ".png";
            }
            default: {
                return "/statusBarGpsDisconnected.png";
            }
        }
    }

    public Rect drawStatus(Graphics g, boolean drawSignalText, int y, int bottomY, boolean drawCamera, String label, boolean drawReportPosition, boolean checkMenu) {
        // y acts as the right edge: icons are placed right to left from it, and x holds the width
        // used so far.
        y = offsetForMenu(y, checkMenu);
        g.setColor(Colors.palette[247]);

        Image img = TextUtil.loadImage(statusIconPath());
        int x = img.getWidth();
        g.drawImage(img, y - x, bottomY, 0);
        // The returned rectangle covers only the GPS icon, not the report icon or label drawn
        // further left.
        Rect r = new Rect(y - x, bottomY, x, 26);

        if (drawReportPosition) {
            Image pos = TextUtil.loadImage("/statusBarPositionReport.png");
            x += pos.getWidth();
            g.drawImage(pos, y - x, bottomY, 0);
        }

        // A label takes the place of the camera icon, and its box ends 12 px left of the icons.
        if (label != null) {
            drawLabel(g, y - x - 12, label);
        } else if (drawCamera) {
            Image cam = TextUtil.loadImage("/statusBarCam.png");
            g.drawImage(cam, y - x - cam.getHeight(), bottomY, 0);
        }
        return r;
    }
    public String getStatusText() {
        String status = Strings.texts[50];
        // Mode 2 overrides fixState, so the text for state 2 shows only when the mode is not 2.
        if( Lightpilot.status.mode == 2 ) {
            status = Strings.texts[52];
        } else if (fixState == 2) {
            status =  Strings.texts[51];
        }
        return status;
    }
    public boolean isValid() {
        return latitude > -8.5E06f && latitude < 8.5E06f
            && longitude >= -1.8E07f && longitude <= 1.8E07f;
    }
}
