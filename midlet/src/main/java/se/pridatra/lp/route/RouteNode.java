/*
 * A route point with its cumulative distance from the first node and a link index; release does
 * nothing here.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

public class RouteNode extends GeoPoint {

	public int cumulativeDistance;
	public short roadIndex;

	RouteNode(int lat, int lng, int segmentIndex) {
		super(lat, lng);
		roadIndex = (short) segmentIndex;
	}

	public void release() {
	}
}
