package se.pridatra.lp.util;

/**
 * Used for markers on the map
 * 
 * @see GeoPoint
 */
public class Marker extends GeoPoint {

	/** Holds the code of the marker */
	public byte code;

	/**
	 * The code byte is stored exactly as given.
	 */
	public Marker(int x, int y, byte code) {
		super(x, y);
		this.code = code;
	}

}
