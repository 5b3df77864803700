/*
 * Stores a latitude and longitude in degrees as floats, and offers formatting, distance, bearing
 * and point-to-segment geometry. Short distances use a flat approximation in metres, with
 * longitude scaled by DrawUtil.cosAbs of the mean latitude. distanceToCoords switches to a
 * great-circle formula above 500 km. The segment methods share segmentFraction, which projects
 * this point onto a segment, and they clamp the result to its ends. The scaled integer forms are
 * degrees times 100000.
 */
package se.pridatra.lp.util;

public class GeoPoint {

    public float latitude;
    public float longitude;

    public GeoPoint(float lat, float lon) {
        latitude = lat;
        longitude = lon;
    }
    
    /**
     * Arguments are degrees times 100000, so 5933000 becomes 59.33. Int literals pick this
     * overload, so new GeoPoint(59, 18) means about 0.00059 and 0.00018 degrees.
     */
    public GeoPoint(int latSc, int lonSc) {
    	latitude = latSc / 100000.0f;
        longitude = lonSc / 100000.0f;
    }

    public GeoPoint() {
    }
    
    /**
     * Copies the two float values, so later changes to pt do not affect this point.
     */
    public void copyFrom(GeoPoint pt) {
        latitude  = pt.latitude;
        longitude = pt.longitude;
    }

    public final String formatLatitude() {
        StringBuffer ret = new StringBuffer();
        float  lat;
        int    deg;
        int    min;
        int    milli;

        lat  = Math.abs(latitude);
        deg  = (int) lat;
        // The fraction of a degree times 6000 gives hundredths of a minute. For 59.5 this gives
        // deg 59 and 3000, so min is 30 and the remainder 0, printed as "N 59° 30.00'".
        milli = (int) ((lat - deg) * 6000); // minutes and part of minute
        min   = milli / 100;
        milli -= min * 100;

        ret.append(latitude < 0 ? "S " :"N ");
        ret.append(deg);
        ret.append("\u00B0 ");
        ret.append(min);
        ret.append('.');
        // Pads the hundredths to two digits, so 5 prints as .05.
        if (milli < 10) {
            ret.append('0');
        }
        ret.append(milli);
        ret.append("'");
        return ret.toString();
    }

    public final String formatLongitude() {
        StringBuffer ret = new StringBuffer();
        float  lon;
        int    deg;
        int    min;
        int    milli;

        lon = Math.abs(longitude);
        deg = (int) lon;
        // Same steps as formatLatitude; -18.25 gives 1500, so min 15, printed as "W 18° 15.00'".
        milli = (int) ((lon - deg) * 6000);
        min   = milli / 100;
        milli -= min * 100;

        ret.append(longitude < 0 ? "W " :"E ");
        ret.append(deg);
        ret.append("\u00B0 ");
        ret.append(min);
        ret.append('.');
        if (milli < 10) {
            ret.append('0');
        }
        ret.append(milli);
        ret.append("'");
        return ret.toString();
    }

    /** Temporary. Must be optimized somehow. */
    public final float squaredDistanceTo(GeoPoint dest) {
        return squaredDistance(dest.latitude, dest.longitude);
    }

    /** Temporary. Must be optimized somehow. */
    public final float squaredDistance(float lat, float lon) {
        // Square metres at 111120 m per degree, with no great-circle correction. It suits
        // comparing nearby distances without taking a square root.
        float dLo = 111120.0f * (lon - longitude) * DrawUtil.cosAbs((latitude + lat) / 2.0f);
        float dLa = 111120.0f * (lat - latitude);
        return dLo * dLo + dLa * dLa;
    }

    public final int roundedDistanceTo(GeoPoint dest) {
        // Adding 0.5 before the int cast rounds to the nearest metre for non-negative distances,
        // so 12.5 becomes 13 and 12.4 becomes 12.
        return (int) (distanceToCoords(dest.latitude, dest.longitude) + 0.5f);
    }

    public final float distanceTo(GeoPoint dest) {
        return distanceToCoords(dest.latitude, dest.longitude);
    }

    public final float distanceToCoords(float lat, float lon) {
        // Motsvarighet i meter av en minut = en nautisk mil = 1852
        // 60*1852 = 111120:
        float dLo = 111120.0f * (lon - longitude) * DrawUtil.cosAbs((latitude + lat) / 2.0f);
        float dLa = 111120.0f * (lat - latitude);
        float dist = DrawUtil.sqrtNewton(dLo * dLo + dLa * dLa, 24);
        
        // great-circle distance for long ranges
        if (dist > 500000) {
	        // Spherical law of cosines with radius 6.3781E06 m; at 500 km or less the flat value
	        // is returned.
	        double rlat1 = Math.toRadians(latitude);
	        double rlon1 = Math.toRadians(longitude);
	
	        double rlat2 = Math.toRadians(lat);
	        double rlon2 = Math.toRadians(lon);
	
	        dist = (float)(DrawUtil.acosApprox(Math.sin(rlat1) * Math.sin(rlat2)
                    + Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rlon2 - rlon1)) * 6.3781E06);
        }
        return dist;
    }

    /** Temporary. Must be optimized somehow. */
    public final float squaredDistanceToCoords(float lat, float lon) {
        // Motsvarighet i meter av en minut = en nautisk mil = 1852
        // 60*1852 = 111120:
        float dLo = 111120.0f * (lon - longitude) * DrawUtil.cosAbs((latitude + lat) / 2.0f);
        float dLa = 111120.0f * (lat - latitude);
        return (dLo * dLo + dLa * dLa);
    }

    public final int bearingTo(GeoPoint dest) {
        // Works in degrees, with the longitude difference scaled by the mean-latitude factor.
        // Coincident points return -1000 instead of a bearing.
        float dx = (dest.longitude - longitude) * DrawUtil.cosAbs((latitude + dest.latitude) / 2);
        float dy = dest.latitude - latitude;
        int beari;
        if (dy == 0.0 && dx == 0.0) {
            return -1000;
        } else {
            beari = DrawUtil.bearingDegrees(dy, dx);
        }
        return beari;
    }
    
    public final int positiveBearingTo(GeoPoint dest) {
		int beari = bearingTo(dest);
		// Adds 360 only once, so the -1000 given for coincident points comes back as -640.
		if (beari < 0) beari += 360;
		return beari;
    }

    public boolean equals(Object o) {
        if (o instanceof GeoPoint) {
            GeoPoint pt = (GeoPoint) o;
            // Exact float comparison, so points that differ only by rounding are not equal.
            return pt.latitude == latitude && pt.longitude == longitude;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Equal points give equal sums, which matches equals; points whose two coordinates only
        // swap values collide.
        return (int)((latitude + longitude) * 100000);
    }

    /**
     * Returns the parameter u of this point's projection onto the line from src to dest, where u
     * is 0 at src and 1 at dest. Longitudes are scaled by this point's latitude factor. Example:
     * src (lat 0, lon 0), dest (2, 0) and this (1, 5) give u = 2 / 4 = 0.5. A zero-length segment
     * returns 0.
     */
    public final float segmentFraction(GeoPoint src, GeoPoint dest) {
        float cosLa = DrawUtil.cosAbs(latitude);
        float x1 = src.longitude  * cosLa;
        float y1 = src.latitude;
        float x2 = dest.longitude * cosLa;
        float y2 = dest.latitude;
        float u  = ((longitude  * cosLa - x1) * (x2 - x1) + ((latitude - y1) * (y2 - y1)));
        float distance = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (distance == 0) return 0;
        else return u / distance;
    }


    /**
     * A u outside 0..1 is clamped to the nearer end; otherwise the distance is measured to the
     * interpolated point.
     */
    public final float distanceToSegment(GeoPoint src, GeoPoint dest) {
        float u = segmentFraction(src, dest);
        if (u <= 0) {
        	return distanceTo(src);
        } else if (u >= 1) {
        	return distanceTo(dest);
        } else {
        	return distanceToCoords(src.latitude + u * (dest.latitude - src.latitude),
			                        src.longitude + u * (dest.longitude - src.longitude));
        }
    }

    public final float squaredDistanceToSegment(GeoPoint src, GeoPoint dest) {
		float u = segmentFraction(src, dest);
		if (u <= 0) {
			return squaredDistanceToCoords(src.latitude, src.longitude);
		} else if (u >= 1) {
			return squaredDistanceToCoords(dest.latitude, dest.longitude);
		} else {
			return squaredDistanceToCoords(src.latitude + u * (dest.latitude - src.latitude),
				 	 					   src.longitude + u * (dest.longitude - src.longitude));
		}
    }

    public final GeoPoint closestPointOnSegment(GeoPoint src, GeoPoint dest) {
		float u = segmentFraction(src, dest);
		if (u <= 0) {
			// The ends come back as the caller's own src and dest objects, not copies, so changing
			// the result changes them; only interior points are new.
			return src;
		} else if (u >= 1) {
			return dest;
		} else {
			return new GeoPoint(src.latitude + u * (dest.latitude - src.latitude),
			                	src.longitude + u * (dest.longitude - src.longitude));
		}
    }
    
    public int getLatitudeScaled() {
    	// The int cast truncates toward zero, so -0.000015 gives -1 and not -2.
    	return (int) (100000 * latitude);
    }
    
    public int getLongitudeScaled() {
    	return (int) (100000 * longitude);
    }
    
    public static int toScaledInt(float coord) {
    	return (int) (100000 * coord);
    }
}
