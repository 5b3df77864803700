// Stand-in for JSR-179 javax.microedition.location.Location (not served by any registry).
package javax.microedition.location;

/**
 * One fix of the track GPS (see LocationProvider): coordinates, speed in m/s, course in degrees
 * clockwise from north (NaN when standing still) and the NMEA sentences that describe it.
 */
public class Location {

	/** MIME type under which getExtraInfo gives the fix as NMEA sentences. */
	static final String NMEA_MIME = "application/X-jsr179-location-nmea";

	private QualifiedCoordinates coordinates;
	private float speed = Float.NaN;
	private float course = Float.NaN;
	private String nmea;

	/** An invalid fix; subclasses may answer the getters themselves. */
	protected Location() {
	}

	Location(QualifiedCoordinates coordinates, float speed, float course, String nmea) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.nmea = nmea;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	/** The NMEA sentences of this fix for NMEA_MIME, else null. */
	public String getExtraInfo(String mimeType) {
		return NMEA_MIME.equals(mimeType) ? nmea : null;
	}
}
