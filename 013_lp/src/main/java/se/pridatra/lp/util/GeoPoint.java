package se.pridatra.lp.util;

// GeoPoint represents a geographical position, in units of 1/100000 degree
// for latitude and longitude.

public class GeoPoint
{
  public int latitude = 0;
  public int longitude = 0;
  private static long keyBase = Numbers.divide(Numbers.of(111120L), Numbers.of(100000L));
  private static long keyScale = Numbers.divide(keyBase, Numbers.of(127L));


  public GeoPoint(int latitude, int longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public GeoPoint()
  {
  }


  public void copyFrom(GeoPoint p)
  {
    latitude = p.latitude;
    longitude = p.longitude;
  }


  public final String formatLatitude()
  {
    StringBuffer sb = new StringBuffer();

    int abs = Math.abs(latitude);
    int deg = abs / 100000;
    // Example: 5912345 gives deg 59, min 740700, mindec 7, sec 40, so "N 59° 7.40'". sec is
    // hundredths of a minute.
    int min = (abs - deg * 100000) * 60;
    int mindec = min / 100000;
    int sec = (min - mindec * 100000) / 1000;

    sb.append((latitude < 0) ? "S " : "N ");
    sb.append(deg);
    sb.append((char)176);
    sb.append(' ');
    sb.append(mindec);
    sb.append('.');
    sb.append((sec < 10) ? "0" : "");
    sb.append(sec);
    sb.append('\'');
    return sb.toString();
  }


  public final String formatLongitude()
  {
    StringBuffer sb = new StringBuffer();

    int abs = Math.abs(longitude);
    int deg = abs / 100000;
    int min = (abs - deg * 100000) * 60;
    int mindec = min / 100000;
    int sec = (min - mindec * 100000) / 1000;

    sb.append((longitude < 0) ? "W " : "E ");
    sb.append(deg);
    sb.append((char)176);
    sb.append(' ');
    sb.append(mindec);
    sb.append('.');
    sb.append((sec < 10) ? "0" : "");
    sb.append(sec);
    sb.append('\'');
    return sb.toString();
  }


  // Distance to other point, in meters

  public final int distanceTo(GeoPoint p)
  {
    return distanceToCoords(p.latitude, p.longitude);
  }


  public final int distanceToCoords(int lat, int lon)
  {
    // Flat approximation in metres. One unit of latitude is 1.1112 m. 0.008749606 is 1.1112/127,
    // the 127 scale the code divides out of cosFixed elsewhere. The argument is the mean latitude
    // in the units of latitude, as in bearingTo.
    float dx = 0.008749606F * (lon - longitude) * Format.cosFixed((latitude + lat) / 2);
    float dy = 1.1112F * (lat - latitude);
    int dist = (int)(0.5F + Format.sqrtFixed(dx*dx+dy*dy, 24));

    // Beyond 500 km, use the spherical law of cosines with a radius of 6378.1 km.
    if(dist > 500000)
    {
      double lat1 = Math.toRadians(latitude / 100000.0);
      double lon1 = Math.toRadians(longitude / 100000.0);
      double lat2 = Math.toRadians(lat / 100000.0);
      double lon2 = Math.toRadians(lon / 100000.0);

      dist = (int)(6.3781E6 * Format.arcCos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)));
    }

    return dist;
  }


  // Angle to other point, in degrees

  public final int bearingTo(GeoPoint p)
  {
    int dx = ((p.longitude - longitude) * Format.cosFixed((latitude + p.latitude) / 2)) / 127;
    int dy = p.latitude - latitude;
    // -1000 marks identical points. headingTo turns it into -640, still negative.
    return (dy == 0 && dx == 0) ? -1000 : Format.atan2Fixed(dy, dx);
  }


  // Heading to other point, in degrees 0-360

  public final int headingTo(GeoPoint p)
  {
    int brg = bearingTo(p);
    if(brg < 0) brg += 360;
    return brg;
  }


  public boolean equals(Object o)
  {
    if(o instanceof GeoPoint)
    {
      GeoPoint p = (GeoPoint)o;
      return (p.latitude == latitude && p.longitude == longitude);
    }
    else
      return false;
  }


  /**
   * Equal points have equal sums, so this agrees with equals.
   */
  public int hashCode()
  {
    return ((latitude + longitude));
  }

}
