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
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

/**
 * Extended GeoPoint with quality and course information.
 */
public class GpsFix extends GeoPoint
{
    public int course = 0;     // degrees
    public int quality = 0;

    public int speedKmh = 0;   // km/h
    public byte state = 0;
    public int lockCount = 0;
    public int accuracy = 0;
    public long timestamp = 0; // System.currentTimeMillis()

    public int sequence = 0;

    public GpsFix()
    {
        resetTimestamp();
    }

    /**
     * Reads the short form written by toBytes, then treats the result as a fresh fix: the
     * timestamp becomes now, state becomes 2 and the speed that was read is dropped.
     */
    public GpsFix(byte[] data) throws IOException
    {
        this(new DataInputStream(new ByteArrayInputStream(data)), false);
        resetTimestamp();
        state = 2;
        speedKmh = 0; // no speed
    }

    public GpsFix(DataInputStream in, boolean usePersistFormat) throws IOException
    {
        // Coordinates travel as ints, so 5912345 is 59.12345 degrees. The first four fields
        // must stay in the same order as in write.
        latitude = in.readInt();  // lat/lon units:  1/100 000 degree
        longitude = in.readInt();
        // readShort sign-extends, so course and speed come back in -32768..32767. write keeps only
        // the low 16 bits of each.
        course = in.readShort();
        speedKmh = in.readShort();
        if (usePersistFormat) {
            state = in.readByte();
            timestamp = in.readInt() * 1000L;
        }
    }

    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        this.write(new DataOutputStream(bytes), false);
        return bytes.toByteArray();
    }

    /**
     * Writes lat, lon, course and speed as 4+4+2+2 bytes. The persist form then appends state and
     * the timestamp in whole seconds.
     */
    public void write(DataOutputStream out, boolean usePersistFormat) throws IOException
    {
        out.writeInt(latitude);
        out.writeInt(longitude);
        out.writeShort(course);
        out.writeShort(speedKmh);
        if (usePersistFormat) {
            out.writeByte(state);
            out.writeInt((int)(timestamp / 1000));
        }
    }

    /**
     * Create a new GpsFix from the given parameters.
     */
    public GpsFix(float lat, float lon, int deg)
    {
        super((int) (lat * 100000), (int) (lon * 100000));
        course = deg;
    }

    /**
     * Check if the fix is good enough to be used.
     */
    public boolean isUsable()
    {
        // in state 0 the fix is only usable while the lock count is at most 100
        return state != 1 && (state != 0 || lockCount <= 100);
    }

    /**
     * Check if the state indicates a position fix.
     */
    public final boolean hasFix()
    {
        // States 0, 3 and 4 count as a fix. isTracking accepts only 3 and 4, so every tracking
        // state also has a fix.
        return state == 0 || state == 3 || state == 4;
    }

    /**
     * Check if the state indicates tracking.
     */
    public final boolean isTracking()
    {
        return state == 3 || state == 4;
    }

    /**
     * Set the timestamp to the current time.
     */
    public void resetTimestamp()
    {
        timestamp = System.currentTimeMillis();
    }

    /**
     * delta (degrees) between this GPS reading's vector and the given angle
     */
    public int angleDelta(int deg)
    {
        // One wrap brings the difference into -180..180 when both angles are 0..359. For example,
        // deg 10 and course 350 give -340, which wraps to 20.
        int delta = deg - course;
        if (delta < -180) delta += 360;
        if (delta > 180) delta -= 360;
        return delta;
    }

    /**
     * Absolute delta (degrees) between this GPS reading's vector and the given angle
     * @return angle-course in the range 0--180 degrees
     */
    public int absAngleDelta(int deg)
    {
        int delta = angleDelta(deg);
        return Math.abs(delta);
    }

    /**
     * Return the angle from East counter-clockwise (in degrees), useful for grahpics
     */
    public int bearingFromEast()
    {
        // Converts clockwise-from-north to counter-clockwise-from-east. Course 0 gives 90, and
        // course 180 gives -90, which wraps to 270.
        int deg = 90 - course;
        if (deg < 0) deg += 360;
        return deg;
    }

    /**
     * Return true if the GPS vehicle is currently driving faster than 70km/h.
     */
    public boolean isFast()
    {
        // Exactly 70 km/h does not count as fast.
        return speedKmh > 70;
    }

    /**
     * Adjust the distance from the right screen edge according to GUI mirroring.
     */
    private static int offsetForMirror(int width, boolean leavePadding)
    {
        // The width shrinks only when the GUI is mirrored and padding is requested. Otherwise it
        // is returned unchanged.
        if (Settings.getLocale().rightToLeft && leavePadding)
            width -= MapUtil.getDefaultZoom();
        return width;
    }

    /**
     * Return the path for the GPS connection image depending on the current GPS status.
     */
    private String statusIconPath()
    {
        switch (this.state) {
            case 0:
                return "/statusBarGpsConnected.png";
            case 1:
                // Seconds modulo 6, plus 1, pick frames 1..6, one per second. Second 13 shows
                // frame 2.
                int frame = 1 + ((int)(System.currentTimeMillis() / 1000)) % 6;
                return "/statusBarGpsSearching" + frame + ".png";
            default:
                return "/statusBarGpsDisconnected.png";
        }
    }

    private void drawCamBadge(Graphics gr, int rightx, String limit)
    {
        TextPainter font = ListScreen.titleStyle;
        int textWidth = font.measureWidth(limit);
        Image icon = MapUtil.getCachedImage("/barCam.png");
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        // The box is the text plus the icon plus 10 px for frame and gaps. Its height adds 8 px to
        // the taller of icon and text line.
        int w = (textWidth + iconWidth + 10);
        int h = Math.max(iconHeight, font.lineHeight) + 8;

        // Placing x at rightx-(w+1) makes the right shadow column at x+w+1 land exactly on rightx.
        final int x = rightx - (w + 1);
        final int y = 1;  // top
        gr.setColor(Colors.palette[241]);
        // Three nested outlines form a 3 px frame, so the fill starts at offset 3.
        gr.drawRect(x, y, w, h);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
        gr.drawRect(x + 2, y + 2, w - 4, h - 4);
        gr.setColor(Colors.palette[242]);
        gr.drawLine(x + 1, y + h + 1, x + w, y + h + 1);
        gr.drawLine(x + w + 1, y + 1, x + w + 1, y + h + 1);
        gr.setColor(Colors.palette[232]);
        gr.fillRect(x + 3, y + 3, w - 5, h - 5);
        gr.drawImage(icon, x + 4, y + (h - iconHeight) / 2, 0);// draw cam icon
        gr.setColor(Colors.palette[237]);
        // The text starts 2 px after the icon, which sits at x+4.
        font.drawText(gr, limit, x + iconWidth + 6, y + 3 + (h - font.lineHeight) / 2);
    }

    /**
     * Draw icons in the top right corner displaying some of the current GPS status.
     * @return  the area of the GPS status icon
     */
    public Rect drawStatus(Graphics g, boolean isTrialVersion, int rightx, int y, boolean showCameras, String limit, boolean entered, boolean legacy)
    {
        rightx = offsetForMirror(rightx, legacy);
        g.setColor(Colors.palette[237]);

        // GPS image
        Image img = MapUtil.getCachedImage(statusIconPath());
        int w = img.getWidth();
        rightx -= w;
        g.drawImage(img, rightx, y, 0);
        // The returned area covers only the GPS icon, with a fixed height of 26 whatever the image
        // height.
        Rect rect = new Rect(rightx, y, w, 26);
        if (entered) {
            Image reportImg = MapUtil.getCachedImage("/statusBarPositionReport.png");
            rightx -= reportImg.getWidth();
            g.drawImage(reportImg, rightx, y, 0);
        }

        // camera image
        if (limit != null) {
            // A speed limit badge takes precedence, so showCameras is ignored whenever limit is
            // set. The badge ends 12 px left of the last icon drawn.
            drawCamBadge(g, rightx - 12, limit);
        } else if (showCameras) {
            img = MapUtil.getCachedImage("/statusBarCam.png");
            rightx -= img.getHeight();
            g.drawImage(img, rightx, y, 0);
        }
        return rect;
    }

    /**
     * Return the GPS connection status as a string.
     */
    public String statusText()
    {
        // The receiver-wide quality is checked before this fix's state, so quality 2 wins over
        // state 2.
        if (Lightpilot.locator.status == 2) {
            return StringTable.strings[50];
        }
        if (this.state == 2) {
            return StringTable.strings[49];
        }
        return StringTable.strings[48];
    }

    /**
     * Verify position data is within sane bounds.
     */
    public boolean isValidPosition()
    {
        return latitude > -8500000f && latitude < 8500000f && longitude >= -18000000f && longitude <= 18000000f;
    }
}
