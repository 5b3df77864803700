package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

/**
 * GeoPoint with information about route segment number and cumulative route distance.
 */
public class RoutePoint extends GeoPoint {
	public int cumulativeDistance;
	public short segment;
	
	RoutePoint(int longitude, int latitude, int segment) {
		super(longitude, latitude);
		this.segment = (short)segment;
	}
	
}
