/*
 * Keeps an axis-aligned rectangle of integer latitude and longitude. A constructor sets it, or
 * include widens it point by point. The no-argument box starts with each minimum at
 * Integer.MAX_VALUE and each maximum at Integer.MIN_VALUE, so the first included point sets all
 * four edges. Overlap and containment tests count shared edges as inside, and scoreFor rates a
 * requested span against the box size.
 */
package se.pridatra.lp.util;

public final class BoundingBox
{
    public int maxLat = Integer.MIN_VALUE;
    public int minLat = Integer.MAX_VALUE;
    public int maxLon = Integer.MIN_VALUE;
    public int minLon = Integer.MAX_VALUE;
    
    
    public void includePoint(final GeoPoint point)
    {
        include(point.latitude, point.longitude);
    }
    
    public BoundingBox()
    {
        super();
    }
    
    public boolean overlaps(BoundingBox that)
    {
        return that.maxLon >= this.minLon
        && that.minLon <= this.maxLon
        && that.maxLat >= this.minLat
        && that.minLat <= this.maxLat;
    }
    
    public BoundingBox(GeoPoint p1, GeoPoint p2)
    {
        super();
        
        // Sorts the corners per axis, so either diagonal pair of points gives the same box.
        if (p1.latitude < p2.latitude)
        {
            this.minLat = p1.latitude;
            this.maxLat = p2.latitude;
        }
        else
        {
            this.minLat = p2.latitude;
            this.maxLat = p1.latitude;
        }
        
        if (p1.longitude < p2.longitude)
        {
            this.minLon = p1.longitude;
            this.maxLon = p2.longitude;
        }
        else
        {
            this.minLon = p2.longitude;
            this.maxLon = p1.longitude;
        }
    }
    
    public BoundingBox(int minLat, int minLon, int maxLat, int maxLon)
    {
        super();
        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
    }
    
    public boolean contains(GeoPoint point)
    {
        return point.latitude <= this.maxLat
        && point.latitude >= this.minLat
        && point.longitude <= this.maxLon
        && point.longitude >= this.minLon;
    }
    
    public boolean containsBox(BoundingBox box)
    {
        return box.maxLat <= this.maxLat
        && box.minLat >= this.minLat
        && box.maxLon <= this.maxLon
        && box.minLon >= this.minLon;
    }
    
    /**
     * Both bounds are tested on each axis, so one point included into an empty box sets that
     * axis's minimum and maximum together.
     */
    public void include(final int lat, final int lon)
    {
        if (lat > maxLat)
        {
            maxLat = lat;
        }
        
        if (lat < minLat)
        {
            minLat = lat;
        }
        
        if (lon > maxLon)
        {
            maxLon = lon;
        }
        
        if (lon < minLon)
        {
            minLon = lon;
        }
    }
    
    public GeoPoint center()
    {
        // Integer division truncates, so edges 10 and 15 give a centre of 12.
        final int lat = (((maxLat + minLat) / 2));
        final int lon = (((maxLon + minLon) / 2));
        return new GeoPoint(lat, lon);
    }

    public int scoreFor(int lonRange, int latRange, int score, int cap)
    {
        int avgLat = (maxLat + minLat) / 2;
        int adjustedRange = NavUtils.sinTableScaled(avgLat);

        // Divides the requested range by the box height, scaled by 10000000. Math.max keeps the
        // divisor at least 100, so a flat box cannot divide by zero. Example: latRange 1000 over a
        // height of 5000 gives 2000000.
        int latDistance = (int) (10000000L * latRange / Math.max(100, maxLat - minLat));

        /* Longitude range corrected for the latitude of the box centre. */

        adjustedRange = 127 * lonRange / adjustedRange;
        int lonDistance = (int) (10000000L * adjustedRange / Math.max(100, maxLon - minLon));

        // The smaller axis value is kept, scaled by 100 / (100 + score) and capped, so score 100
        // turns 2000000 into 1000000 before the cap.
        return Math.min((int) (100L * Math.min(latDistance, lonDistance) / (100L + score)), cap);
    }
}
