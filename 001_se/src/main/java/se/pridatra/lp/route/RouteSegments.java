/*
 * Pairs an array of RouteData segments with a byte mode, both set once by the constructor.
 */
package se.pridatra.lp.route;

public class RouteSegments {
	private RouteData[] segments;

	private byte mode;

	public RouteSegments(final RouteData[] segments_, final byte mode_) {
		this.segments = segments_;
		this.mode = mode_;
	}
}
