/*
 * Holds one decoded hatch polygon's points, style code and fill flag; clearPoints nulls each array
 * entry to drop the point references.
 */
package se.pridatra.lp.map;

import se.pridatra.lp.util.GeoPoint;

public final class HatchPolygon {

	public final GeoPoint points[];
	public final int style;
	public final boolean filled;

	public HatchPolygon(GeoPoint polygon[], int style, boolean filled) {
		this.points = polygon;
		this.style = style;
		this.filled = filled;
	}

	public void clearPoints(){
		if(points != null){
			for(int j=0;j<points.length;j++){
				points[j] = null;
			}
		}
	}
}
