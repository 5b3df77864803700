package se.pridatra.lp.util;

/**
 * Represents a set of bounds containing a geographic area.
 */
public final class Bounds {
    /**
     * Maximum and minimum longitude/latitude coordinates.
     */
    public int maxX = Integer.MIN_VALUE;
    /**
     * Min starts above max, so new bounds are empty and the first extend sets all four sides.
     */
    public int minX = Integer.MAX_VALUE;
    public int maxY = Integer.MIN_VALUE;
    public int minY = Integer.MAX_VALUE;

    /**
     * Extends bounds to at least the provided point.
     * @param point point to extend bounds to
     */
    public void extendTo(GeoPoint point) {
        extend(point.longitude, point.latitude);
    }

    public Bounds() {
    }

    /**
     * Initialises bounds to given rectangle of values.
     */
    public Bounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Creates bounds based on two points at opposite corners of the bounded area.
     */
    public Bounds(GeoPoint p1, GeoPoint p2) {
        if (p1.longitude < p2.longitude) {
            minX = p1.longitude;
            maxX = p2.longitude;
        } else {
            minX = p2.longitude;
            maxX = p1.longitude;
        }
        if (p1.latitude < p2.latitude) {
            minY = p1.latitude;
            maxY = p2.latitude;
        } else {
            minY = p2.latitude;
            maxY = p1.latitude;
        }
    }

    /**
     * Returns true if the other bounds overlaps with this one.
     */
    public boolean overlaps(Bounds other) {
        // Edges are inclusive, so bounds that only touch count as overlapping.
        return (other.maxY >= minY && other.minY <= maxY && other.maxX >= minX && other.minX <= maxX);
    }

    public boolean containsPoint(GeoPoint point) {
        // Edges are inclusive. On empty bounds this is always false.
        return point.longitude <= maxX && point.longitude >= minX && point.latitude <= maxY && point.latitude >= minY;
    }

    public boolean containsBounds(Bounds other) {
        return other.maxX <= maxX && other.minX >= minX && other.maxY <= maxY && other.minY >= minY;
    }

    /**
     * Extends bounds to at least the provided point.
     */
    public void extend(int x, int y) {
        if (x > maxX) {
            maxX = x;
        }
        if (x < minX) {
            minX = x;
        }
        if (y > maxY) {
            maxY = y;
        }
        if (y < minY) {
            minY = y;
        }
    }

    public GeoPoint getCenter() {
        return new GeoPoint((maxX + minX) / 2, (maxY + minY) / 2);
    }

    /**
     * Computes a score for these bounds from a size relative to their width
     * and a value, scaled by longitude, relative to their height. The smaller
     * of the two is divided by 100 + weight and capped at coverage.
     */
    public int computeScore(int value, int size, int weight, int coverage) {
        // The value is scaled by 127 / getLonScale at the horizontal midpoint before it is
        // compared with the height.
        int latScale = NavigationUtils.cosScaledDegrees((maxX + minX) / 2);
        // The span is floored at 100 to avoid dividing by zero on degenerate bounds. For example,
        // size 50 over a width of 1,000 gives 500,000.
        int widthCover = (int)(10000000L * size / Math.max(100, maxX - minX));
        int heightCover = (int)(10000000L * (127 * value / latScale) / Math.max(100, maxY - minY));
        // With weight 0 the smaller cover is used as is. With weight 100 it is halved. The result
        // never exceeds coverage.
        return Math.min((int)(100L * Math.min(widthCover, heightCover) / (100L + weight)), coverage);
    }
}
