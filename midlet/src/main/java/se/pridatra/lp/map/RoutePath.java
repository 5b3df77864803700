/*
 * Stores a map polyline together with a kind code and a closed flag. The low nibble of the kind
 * sets the width scale and the start and end icons, and the whole value picks the badge icon.
 * smooth replaces the centre line with a polygon strip built by smoothPath and also builds a
 * slightly wider outline. drawRoute builds the same kind of strip from GeoPoints in a shared
 * static buffer and passes it to MapDrawer3D, starting a new strip after sharp turns.
 * segmentAngle, bisectAngle and normalizeAngle supply the headings used at each vertex.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.m3d.MapDrawer3D;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapUtil;

/**
 * Polyline on the map, with its outline.
 */
public final class RoutePath {


    /**
     * After smooth this holds the strip, not the original centre line.
     */
    public float[] points;
    /**
     * Null until smooth runs.
     */
    public float[] outline;

    public final int kind;
    public final boolean closed;

    /**
     * Reused by every drawRoute call, including the recursive ones, and replaced only when a call
     * needs a larger buffer.
     */
    private static float[] scratch = null;

    public RoutePath(float[] points, int kind, boolean closed) {
        this.points = points;
        this.kind = kind;
        this.closed = closed;
    }

    public void releasePoints() {
        points = null;
    }

    public int getBadgeIcon() {

        // Matches the whole kind value exactly; any other kind gives 0.
        switch (kind) {
            case 0x0A:
                return 144;
            case 0x05:
                return 146;
            case 0x03:
                return 147;
            case 0x07:
                return 148;
        }
        return 0;
    }

    public int getStartIcon() {

        // Example: kind 0x22 gives 155, 0x42 gives 154 and 0x31 gives 156.
        int highKind = kind & 0xF0;
        int lowKind = kind & 0xF;

        if (lowKind == 0x01) {
            return 156;
        }
        if (lowKind == 0x02) {
            if (highKind == 0x10 || highKind == 0x20 || highKind == 0x30) {
                return 155;
            }
            return 154;
        }
        return 154;
    }

    public int getEndIcon() {

        // Returns 159 when the low nibble is 1 and 160 for every other kind.
        int highKind = kind & 0xF0;
        int lowKind = kind & 0xF;

        if (lowKind == 0x01) {
            return 159;
        }
        if (lowKind == 0x02) {
            if (highKind == 0x10 || highKind == 0x20 || highKind == 0x30) {
                return 160;
            }
            return 160;
        }
        return 160;
    }

    private float scaleByKind(float factor) {
        // Example: kind 0x14 gives 0.4 * factor; low nibbles 1 and 2 keep the factor, and unlisted
        // nibbles halve it.
        switch (kind & 0xF) {
            case 0x01: //no scaling
                return 1 * factor;
            case 0x02: //no scaling
                return 1 * factor;
            case 0x04:
                return 0.4f * factor;
            case 0x09:
                return 0.7f * factor;
        }
        return 0.5f * factor;
    }

    public void smooth() {
        // Example: a low nibble of 4 gives a width of 0.000024 and an outline width of 0.000034.
        float width = scaleByKind(0.00006f);
        // The outline must be built before the next line replaces points; otherwise it would be
        // built from the strip.
        outline = smoothPath(points, width + 0.00001f);
        points = smoothPath(points, width);
    }

    /**
     * Draws a section of a route as a polygon strip, starting a new strip at sharp turns.
     *
     * @param path path to draw
     * @param start first index
     * @param end last index
     * @param width distance from the center line to each side
     */
    public static void drawRoute(GeoPoint[] path, int start, int end, float width, MapDrawer3D renderContext, Graphics g) {

        // Needs end > start, since path[start + 1] is read below.
        if (start == end) {
            return;
        }

        float circle = 90;
        float semi = 180;
        float lat = path[start].latitude / 100000f;
        // Longitude offsets are divided by the cosine of the latitude so that both sides lie at
        // the same ground distance from the centre line.
        float aspectRatio = MapUtil.cosOfAbs(lat);
        float aspected = width / aspectRatio;
        GeoPoint coord = path[start];
        GeoPoint next = path[start + 1];
        float latA = coord.latitude;
        float lonA = coord.longitude;
        float inHeading = coord.bearingTo(next);
        float prevHeading = inHeading;
        float dy = aspected * MapUtil.cosDegrees(inHeading - circle);
        float dx = width * MapUtil.sinDegrees(inHeading - circle);
        int i = 0;
        boolean curved = false;
        // Example: start 0 and end 3 give 10 vertices, which is 20 floats. That covers 1 cap
        // vertex, 2 start vertices, 2 for each of the 2 inner points, 2 end vertices and 1 cap
        // vertex.
        int bufSize = bufferSize(start, end) * 2;
        if (scratch == null || bufSize > scratch.length) {
            scratch = null;
            scratch = new float[bufSize];
        }

        // The first vertex lies behind the start point by 0.7 of the width along the first
        // heading, which forms a pointed start cap.
        scratch[i++] = latA - width * MapUtil.sinDegrees(inHeading) * 0.7f;
        scratch[i++] = lonA - aspected * MapUtil.cosDegrees(inHeading) * 0.7f;
        scratch[i++] = latA + dx;
        scratch[i++] = lonA + dy;
        scratch[i++] = latA - dx;
        scratch[i++] = lonA - dy;

        for (int p = start + 1; p < end; p++) {
            coord = path[p];
            next = path[p + 1];
            latA = coord.latitude;
            lonA = coord.longitude;
            inHeading = coord.bearingTo(next);
            float heading = bisectAngle(prevHeading, inHeading);
            float diffHeading = normalizeAngle(prevHeading, inHeading);
            float w;
            // A turn of more than 100 degrees either way ends the current strip at this point with
            // square offsets and draws it. Recursion then starts a new strip from this vertex.
            if (diffHeading < -100 || diffHeading > 100) {
                curved = true;
                heading = prevHeading + 90;
                w = width;
            } else {
                // Miter factor: a 60-degree turn gives width / cos 30 ≈ 1.155 × width, and the
                // 100-degree limit keeps the factor below about 1.56.
                w = width / MapUtil.cosDegrees(diffHeading / 2);
            }
            dy = w * MapUtil.cosDegrees(heading - semi) / aspectRatio;
            dx = w * MapUtil.sinDegrees(heading - semi);
            scratch[i++] = latA + dx;
            scratch[i++] = lonA + dy;
            scratch[i++] = latA - dx;
            scratch[i++] = lonA - dy;
            if (curved) {
                renderContext.drawPolygon(g, scratch, i / 2);
                drawRoute(path, p, end, width, renderContext, g);
                return;
            }
            prevHeading = inHeading;
        }

        // next now holds path[end], or path[start + 1] when the loop body did not run.
        latA = next.latitude;
        lonA = next.longitude;
        dy = aspected * MapUtil.cosDegrees(inHeading + circle);
        dx = width * MapUtil.sinDegrees(inHeading + circle);
        scratch[i++] = latA - dx;
        scratch[i++] = lonA - dy;
        scratch[i++] = latA + dx;
        scratch[i++] = lonA + dy;
        scratch[i++] = latA + width * MapUtil.sinDegrees(inHeading) * 0.7f;
        scratch[i++] = lonA + aspected * MapUtil.cosDegrees(inHeading) * 0.7f;
        renderContext.drawPolygon(g, scratch, i / 2);
    }

    /**
     * Builds the outline of a polyline as a polygon strip; a single point is returned as it is.
     *
     * @param path coordinate pairs of the polyline
     * @param width distance from the center line to each side
     */
    public static float[] smoothPath(float[] path, float width) {

        // A single point is returned unchanged, so callers get a plain coordinate pair rather than
        // a strip.
        if (path.length == 2) {
            return path;
        }

        int end = path.length;
        float circle = 90;
        float semi = 180;
        float lat = path[0];
        float aspectRatio = MapUtil.cosOfAbs(lat);
        float aspected = width / aspectRatio;
        float latA = path[0];
        float lonA = path[1];
        float latB = path[2];
        float lonB = path[3];
        float inHeading = segmentAngle(latA, lonA, latB, lonB);
        float prevHeading = inHeading;
        float dy = aspected * MapUtil.cosDegrees(inHeading - circle);
        float dx = width * MapUtil.sinDegrees(inHeading - circle);
        int i = 0;
        // For n points this uses 6 floats for the start, 4 for each of the n - 2 inner points and
        // 6 for the end, which is 4n + 4 and fills the array exactly.
        float[] smoothed = new float[end * 2 + 4];

        smoothed[i++] = latA - width * MapUtil.sinDegrees(inHeading) * 0.7f;
        smoothed[i++] = lonA - aspected * MapUtil.cosDegrees(inHeading) * 0.7f;
        smoothed[i++] = latA + dx;
        smoothed[i++] = lonA + dy;
        smoothed[i++] = latA - dx;
        smoothed[i++] = lonA - dy;

        end -= 2;
        for (int p = 2; p < end; p += 2) {
            latA = path[p];
            lonA = path[p + 1];
            latB = path[p + 2];
            lonB = path[p + 3];
            inHeading = segmentAngle(latA, lonA, latB, lonB);
            float heading = bisectAngle(prevHeading, inHeading);
            float diffHeading = normalizeAngle(prevHeading, inHeading);
            // Uses the same miter factor as drawRoute, but without the sharp-turn split.
            float w = width / MapUtil.cosDegrees(diffHeading / 2);
            dy = w * MapUtil.cosDegrees(heading - semi) / aspectRatio;
            dx = w * MapUtil.sinDegrees(heading - semi);
            smoothed[i++] = latA + dx;
            smoothed[i++] = lonA + dy;
            smoothed[i++] = latA - dx;
            smoothed[i++] = lonA - dy;
            prevHeading = inHeading;
        }

        dy = aspected * MapUtil.cosDegrees(inHeading + circle);
        dx = width * MapUtil.sinDegrees(inHeading + circle);
        smoothed[i++] = latB - dx;
        smoothed[i++] = lonB - dy;
        smoothed[i++] = latB + dx;
        smoothed[i++] = lonB + dy;
        smoothed[i++] = latB + width * MapUtil.sinDegrees(inHeading) * 0.7f;
        smoothed[i++] = lonB + aspected * MapUtil.cosDegrees(inHeading) * 0.7f;
        return smoothed;
    }

    /**
     * A zero-length segment gives 0 instead of an undefined angle. The longitude difference is
     * scaled by the cosine of the mean latitude before atan2.
     */
    private static int segmentAngle(float latA, float lonA, float latB, float lonB) {
        float ar = MapUtil.cosOfAbs((latA + latB) / 2);
        float lon = (lonB - lonA) * ar;
        float lat = latB - latA;
        return (lat == 0 && lon == 0) ? 0 : MapUtil.atan2Degrees(lat, lon);
    }

    private static float bisectAngle(float a, float b) {
        // Adding the two unit vectors gives the mean direction, and +90 turns it perpendicular.
        // Example: a = 0 and b = 90 give atan2(1, 1) = 45, so the result is 135.
        return MapUtil.atan2Degrees(MapUtil.sinDegrees(a) + MapUtil.sinDegrees(b),
                MapUtil.cosDegrees(a) + MapUtil.cosDegrees(b)) + 90;
    }

    /**
     * Wraps the difference into -180..180 with a single correction. For example, a = 350 and b =
     * 10 give 340, which becomes -20.
     */
    private static float normalizeAngle(float a, float b) {
        float angle = a - b;
        float half = 180;
        if (angle < -half) {
            angle += 360;
        } else if (angle > half) {
            angle -= 360;
        }
        return angle;
    }

    public static int bufferSize(int start, int end) {
        int vertices = (end - start + 1) * 2;
        vertices += 2;
        return vertices;
    }
}
