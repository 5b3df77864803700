/*
 * Holds a coordinate as two ints in hundred-thousandths of a degree, as the formatters' division
 * by 100000 shows. It formats each axis as degrees and decimal minutes, and gives distances and
 * bearings to other points. Longitude differences are scaled by a cosine of the mean latitude from
 * NavigationUtils. equals and hashCode use only the two fields, so they agree.
 */
package se.pridatra.lp.util;

public class GeoPoint
{
	public int latitude;
	public int longitude;
	
	public GeoPoint(int lat, int lon)
	{
		latitude	= lat;
		longitude = lon;
	}
	
	public GeoPoint()
	{
	}
	
	public void copyFrom(GeoPoint src)
	{
		latitude = src.latitude;
		longitude = src.longitude;
	}
	
	final public String formatLatitude()
	{
		StringBuffer sb = new StringBuffer();
		
		// Example: -5912345 gives intpart 59 and fraction 12345. That times 60 is 740700, giving
		// minutes 7 and a remainder of 40700, then 40, so the text reads "S 59° 7.40'".
		int lat = Math.abs(latitude);
		
		int intpart = lat / 100000;
		int fraction = lat - intpart * 100000;

		fraction *= 60;
		
		int dabbs = fraction / 100000;
		fraction = fraction - dabbs * 100000;

		fraction /= 1000;
		
		sb.append(latitude < 0 ? "S " : "N ");
		sb.append(intpart);
		sb.append("\u00b0 ");
		sb.append(dabbs);
		sb.append('.');
		// Pads the two-digit minute decimals, so 5 prints as ".05".
		if (fraction < 10)
			sb.append('0');
		sb.append(fraction);
		sb.append("\'");
		return sb.toString();
	}

	final public String formatLongitude()
	{
		StringBuffer sb = new StringBuffer();
		
		int lng = Math.abs(longitude);
		
		int intpart = lng / 100000;
		int fraction = lng - intpart * 100000;

		fraction *= 60;
		
		int dabbs = fraction / 100000;
		fraction = fraction - dabbs * 100000;

		fraction /= 1000;
		
		sb.append(longitude < 0 ? "W " : "E ");
		sb.append(intpart);
		sb.append("\u00b0 ");
		sb.append(dabbs);
		sb.append('.');
		if (fraction < 10)
			sb.append('0');
		sb.append(fraction);
		sb.append("\'");
		return sb.toString();
	}
	
	final public int distanceTo(GeoPoint B)
	{
		return distanceMeters(B.latitude, B.longitude);
	}

	private static long metersPerDegree = FixedMath.divide(FixedMath.fromInt(111120), FixedMath.fromInt(100000));
	private static long projectionScale;		
	static {
	  projectionScale  = FixedMath.divide(metersPerDegree, FixedMath.fromInt(127));
	}

	final public int distanceMeters(int lat2, int lng2)
	{
		// Dividing the sum by 200000 yields the mean latitude in whole degrees, the unit
		// cosDegrees receives here.
		int latAvg = (latitude + lat2) / 200000;

		
		float deltaLng = (lng2 - longitude) * (0.008749606f) * NavigationUtils.cosDegrees(latAvg);
		
		float deltaLat = (lat2 - latitude) * 1.1112f;
		// Adding 0.5 before the cast rounds to the nearest meter.
		return (int)(0.5f + NavigationUtils.newtonSqrt(deltaLat * deltaLat + deltaLng * deltaLng, 24));
	}

	final public int bearingRaw(GeoPoint B)
	{
		int deltaLat = B.latitude - latitude;
		int deltaLng = (B.longitude - longitude) * NavigationUtils.cosScaledDegrees((latitude + B.latitude) / 2) / 127;

		// The sentinel -1000 marks identical points. bearingTo shifts it to -640, which is still
		// negative.
		if (deltaLat == 0 && deltaLng == 0)
			return -1000;

		return NavigationUtils.calculateBearing(deltaLat,deltaLng);		
	}

	final public int bearingTo(GeoPoint B)
	{
		int bearing = bearingRaw(B);
		
		if (bearing < 0)
			bearing += 360;
		return bearing;
	}
		
	
	public boolean equals(Object obj)
	{
		if (obj instanceof GeoPoint)
		{
			return ((GeoPoint)obj).latitude == this.latitude && ((GeoPoint)obj).longitude == this.longitude;
		}
		else
			return false;
	}
	
	public int hashCode()
	{
		// Equal points have equal sums, which is all equals requires.
		return latitude + longitude;
	}

}
