/*
 * Holds a map polygon's vertices, style and hatched flag. clearPoints() empties the slots of the
 * final points array in place, because the array itself cannot be replaced.
 */
package se.pridatra.lp.map;

import se.pridatra.lp.util.GeoPoint;

public final class MapPolygon
{
    public final GeoPoint points[];
    public final int style;
    public final boolean hatched;

    public MapPolygon(GeoPoint[] points, int style, boolean hatched)
    {
        this.points = points;
        this.style = style;
        this.hatched = hatched;
    }

    public void clearPoints()
    {
        if (points != null)
        {
            for (int i = 0; i < points.length; i++)
            {
                points[i] = null;
            }
        }
    }
}
