// Stand-in for JSR-179 javax.microedition.location.Coordinates (not served by any registry).
package javax.microedition.location;

/** A point in WGS84 degrees. */
public class Coordinates {

	private final double latitude;
	private final double longitude;

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
