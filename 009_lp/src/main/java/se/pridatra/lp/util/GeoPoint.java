/*
 * Holds a latitude/longitude pair in float degrees, with formatting as degrees and decimal
 * minutes, distances, bearings and point-to-segment geometry. Distances use a flat approximation:
 * a longitude difference is scaled by the cosine of the mean latitude, and degrees become meters
 * at 111120 m per degree. segmentFraction projects this point onto a segment and is shared by
 * distanceToSegment and nearestPointOnSegment.
 */
package se.pridatra.lp.util;

public class GeoPoint {
	public float latitude;
	public float longitude;

	public GeoPoint(final float lat, final float lon) {
		latitude = lat;
		longitude = lon;
	}

	/**
	 * Integer inputs are in hundred-thousandths of a degree, the scale latitudeE5 and toE5
	 * produce, so 4842170 becomes 48.4217.
	 */
	public GeoPoint(final int lat, final int lon) {
		latitude = (lat / 100000f);
		longitude = (lon / 100000f);
	}

	public GeoPoint() {
		// do nothing
	}

	public void copyFrom(final GeoPoint p) {
		latitude = p.latitude;
		longitude = p.longitude;
	}

	/**
	 * @return E.g. 'N 48° 25.30''
	 */
	public final String formatLatitude() {
		StringBuffer sb = new StringBuffer();
		float lat = Math.abs(latitude);
		int deg = (int) lat;

		// Fractional degrees times 6000 gives hundredths of a minute. For 48.4217 the fraction
		// 0.4217 gives 2530, so 25 minutes and 30 hundredths, printed N 48° 25.30'. The sign only
		// picks the hemisphere letter.
		int hundredths = (int) ((lat - deg) * 6000.0f);
		int min = hundredths / 100;
		int frac = hundredths - min * 100;

		if (latitude < 0) {
			sb.append("S ");
		} else {
			sb.append("N ");
		}

		sb.append(deg);
		sb.append("\u00b0 ");
		sb.append(min);
		sb.append('.');

		// Pads one-digit hundredths so 5 prints as .05 instead of .5.
		if (frac < 10) {
			sb.append('0');
		}

		sb.append(frac);
		sb.append("'");

		return sb.toString();
	}

	/**
	 * @return E.g. 'E 16° 58.20''
	 */
	public final String formatLongitude() {
		StringBuffer sb = new StringBuffer();
		float lon = Math.abs(longitude);
		int deg = (int) lon;

		int hundredths = (int) ((lon - deg) * 6000.0f);
		int min = hundredths / 100;
		int frac = hundredths - min * 100;

		if (longitude < 0) {
			sb.append("W ");
		} else {
			sb.append("E ");
		}

		sb.append(deg);
		sb.append("\u00b0 ");
		sb.append(min);
		sb.append('.');

		if (frac < 10) {
			sb.append('0');
		}

		sb.append(frac);
		sb.append("'");

		return sb.toString();
	}

	public final float distanceSqTo(final GeoPoint b) {
		return distanceSqTo(b.latitude, b.longitude);
	}

	/** @return Euclidian distance squared, in square meters */
	public final float distanceSqTo(final float lat, final float lon) {
		// No square root is taken here; distanceMeters computes the same dx and dy and then takes
		// one.
		float dx = 111120f * (lon - longitude) * MapUtil.cosOfAbs((latitude + lat) / 2f);
		float dy = 111120f * (lat - latitude);

		return ((dx * dx) + (dy * dy));
	}

	public final int distanceMeters(final GeoPoint b) {
		return distanceMeters(b.latitude, b.longitude);
	}

	/** @return Distance in meters; great-circle distance beyond 500 km */
	public final int distanceMeters(final float lat, final float lon) {
		float dx = 111120f * (lon - longitude) * MapUtil.cosOfAbs((latitude + lat) / 2f);
		float dy = 111120f * (lat - latitude);
		// Adding 0.5 before the int cast rounds to the nearest meter.
		int dist = (int) ((0.5f + MapUtil.sqrtNewton((dx * dx) + (dy * dy), 24)));

		// Past 500 km the flat estimate is replaced by the spherical law of cosines: the arc angle
		// from acosApprox times a 6378100 m radius.
		if (dist > 500000) {
			final double lat1 = Math.toRadians(latitude);
			final double lon1 = Math.toRadians(longitude);
			final double lat2 = Math.toRadians(lat);
			final double lon2 = Math.toRadians(lon);
			dist =
				(int) (MapUtil.acosApprox((Math.sin(lat1) * Math.sin(lat2)) +
							((Math.cos(lat1) * Math.cos(lat2)) * Math.cos(lon2 - lon1))) *
						6378100.0d);
		}

		return dist;
	}

	public final int bearingTo(final GeoPoint g) {
		final float dx = (g.longitude - longitude) * MapUtil.cosOfAbs((latitude + g.latitude) / 2f);
		final float dy = (g.latitude - latitude);

		// Identical points have no direction and yield the sentinel -1000 instead of an angle.
		return ((dy == 0.0f) && (dx == 0.0f)) ? -1000 : MapUtil.atan2Degrees(dy, dx);
	}

	public final int bearingNormalized(final GeoPoint p) {
		int b = bearingTo(p);

		// Negative angles get 360 added, so -90 becomes 270.
		return (b < 0) ? (b + 360) : b;
	}

	public boolean equals(final Object g) {
		if (g instanceof GeoPoint) {
			final GeoPoint p = (GeoPoint) g;

			return ((p.latitude == latitude) && (p.longitude == longitude));
		} else {
			return false;
		}
	}

	public int hashCode() {
		return (int) ((latitude + longitude) * 100000);
	}

	public final float segmentFraction(final GeoPoint p1, final GeoPoint p2) {
		// Longitudes are scaled by the cosine of this point's latitude so both axes are roughly
		// proportional to meters. The result is the projection parameter along p1 to p2: 0 at p1,
		// 1 at p2, outside 0..1 beyond the ends. With p1 at longitude 0, p2 at 2 and this at 1,
		// all on the equator, r is 2 and len2 is 4, giving 0.5. A zero-length segment returns 0.
		float cosLat = MapUtil.cosOfAbs(latitude);
		float x1 = p1.longitude * cosLat;
		float y1 = p1.latitude;
		float x2 = p2.longitude * cosLat;
		float y2 = p2.latitude;
		float dx = (x2 - x1);
		float dy = (y2 - y1);
		float r = (((longitude * cosLat) - x1) * dx) + ((latitude - y1) * dy);
		float len2 = ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));

		return ((len2 != 0.0f) ? (r / len2) : 0.0f);
	}

	/** @return Distance to segment between p1 and p2, in meters. */
	public final float distanceToSegment(final GeoPoint p1, final GeoPoint p2) {
		float f = segmentFraction(p1, p2);

		// Fractions are clamped, so points beyond either end measure to the nearer endpoint.
		if (f <= 0.0f) {
			return distanceMeters(p1);
		} else if (f >= 1.0f) {
			return distanceMeters(p2);
		} else {
			return distanceMeters(p1.latitude + (f * (p2.latitude - p1.latitude)),
						p1.longitude + (f * (p2.longitude - p1.longitude)));
		}
	}

	/** @return a point on the segment between p1 and p2 that is closest to this. */
	public final GeoPoint nearestPointOnSegment(final GeoPoint p1, final GeoPoint p2) {
		float f = segmentFraction(p1, p2);

		// The endpoint objects themselves are returned, not copies, so changing the result changes
		// p1 or p2.
		if (f <= 0.0f) {
			return p1;
		} else if (f >= 1.0f) {
			return p2;
		} else {
			return new GeoPoint(p1.latitude + (f * (p2.latitude - p1.latitude)),
						p1.longitude + (f * (p2.longitude - p1.longitude)));
		}
	}

	public int latitudeE5() {
		return (int) (latitude * 100000f);
	}

	public int longitudeE5() {
		return (int) (longitude * 100000f);
	}

	public static int toE5(final float x) {
		// The cast truncates toward zero.
		return (int) (x * 100000f);
	}
}
