// Stand-in for JSR-179 javax.microedition.location.LocationException (not served by any registry).
package javax.microedition.location;

/** Thrown when no location provider can serve, here when the GPS track cannot be read. */
public class LocationException extends Exception {

	public LocationException(String message) {
		super(message);
	}
}
