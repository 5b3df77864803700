/*
 * Holds one map ring's points with a type value and a fill flag. clearPoints nulls the array
 * entries in place when a chunk is released.
 */
package se.pridatra.lp.map;

import se.pridatra.lp.util.GeoPoint;

public final class Polygon {
	public final GeoPoint[] points;
	public final int type;
	public final boolean filled;
	
	public Polygon(GeoPoint[] points,int type,boolean filled) {
		this.points = points;
		this.type = type;
		this.filled = filled;
	}
	
	public void clearPoints() {
		if (points != null) {
			for (int i = 0; i < points.length; ++i) {
				points[i] = null;
			}
		}
	}
}
