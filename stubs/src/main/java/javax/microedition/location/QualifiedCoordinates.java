// Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates (not served by any registry).
package javax.microedition.location;

/** Coordinates with their horizontal accuracy in metres. */
public class QualifiedCoordinates extends Coordinates {

	private final float horizontalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
		super(latitude, longitude);
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
