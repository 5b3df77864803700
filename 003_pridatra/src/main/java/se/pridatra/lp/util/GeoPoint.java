/*
 * Holds an integer latitude and longitude pair with value equality, text formatting as degrees and
 * decimal minutes, and approximate distance and bearing to another point. Both distanceTo and
 * rawBearingTo weight the longitude difference by NavUtils.sinTableScaled of the mean latitude
 * before combining it with the latitude difference. Distance runs in FixedPointMath with two scale
 * factors computed once at class load.
 */
package se.pridatra.lp.util;

public class GeoPoint
{
    public int latitude;
    public int longitude;
    /**
     * Fixed-point factor 111120 / 100000 that converts latitude units into the distance result.
     */
    private static long metersPerUnit = FixedPointMath.divide(FixedPointMath.toFixed(111120), FixedPointMath.toFixed(100000));
    /**
     * The same factor further divided by 127, applied to the longitude term that was already
     * multiplied by the sine-table value.
     */
    private static long lonScale = FixedPointMath.divide(metersPerUnit, FixedPointMath.toFixed(127));

    public void copyFrom(GeoPoint that)
    {
        this.latitude = that.latitude;
        this.longitude = that.longitude;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof GeoPoint)
        {
            GeoPoint that = (GeoPoint) obj;
            return (that.latitude == this.latitude && that.longitude == this.longitude);
        }
        else
            return false;
    }

    /**
     * Points that are equal under equals always hash alike, while distinct points such as (1, 2)
     * and (2, 1) collide.
     */
    public int hashCode()
    {
        return latitude + longitude;
    }

    public String formatLatitude()
    {
        StringBuffer result = new StringBuffer();
        // The formatter treats 100000 units as one degree and writes the sign as the hemisphere
        // letter. Example: 5912345 gives 59 degrees and 12345 * 60 = 740700, so 7 minutes and
        // (740700 - 700000) / 1000 = 40, printed as N 59° 7.40'.
        int value = Math.abs(latitude);
        int degrees = value / 100000;
        value = (value - degrees * 100000) * 60;
        int minutes = value / 100000;
        int thousandths = (value - minutes * 100000) / 1000;
        result.append(latitude < 0 ? "S " : "N ");
        result.append(degrees);
        result.append("\u00b0 ");
        result.append(minutes);
        result.append('.');

        // Pads a fraction below 10 to two digits, so 5 prints as 05.
        if (thousandths < 10)
            result.append('0');

        result.append(thousandths);
        result.append("'");
        return result.toString();
    }

    public String formatLongitude()
    {
        StringBuffer result = new StringBuffer();
        // Same arithmetic as formatLatitude, with W for negative values and E otherwise.
        int value = Math.abs(longitude);
        int degrees = value / 100000;
        value = (value - degrees * 100000) * 60;
        int minutes = value / 100000;
        int thousandths = (value - minutes * 100000) / 1000;
        result.append(longitude < 0 ? "W " : "E ");
        result.append(degrees);
        result.append("\u00b0 ");
        result.append(minutes);
        result.append('.');

        if (thousandths < 10)
            result.append('0');

        result.append(thousandths);
        result.append("'");
        return result.toString();
    }

    public int distanceTo(GeoPoint other)
    {
        int latMean = (this.latitude + other.latitude) / 2;
        int x = (this.longitude - other.longitude) * NavUtils.sinTableScaled(latMean);
        int y = this.latitude - other.latitude;

        if (x < 0)
            x = -x;

        if (y < 0)
            y = -y;

        // The band is picked by x + y of the weighted absolute deltas. Each coarser band works on
        // smaller numbers at lower resolution, so medium results are multiples of 10 and long ones
        // multiples of 1000.
        if (x + y < 2000000)
        {
            // Short range: full resolution.
            long dx = FixedPointMath.toFixed(x);
            long dy = FixedPointMath.toFixed(y);

            dy = FixedPointMath.multiply(dy, metersPerUnit);
            dx = FixedPointMath.multiply(dx, lonScale);

            long dist = FixedPointMath.multiply(dx, dx) + FixedPointMath.multiply(dy, dy);
            return (int) FixedPointMath.round(FixedPointMath.sqrt(dist));
        }
        else if (x + y < 20000000)
        {
            // Medium range: deltas in units of ten, result scaled back.
            long dx = FixedPointMath.toFixed(x / 10);
            long dy = FixedPointMath.toFixed(y / 10);

            dy = FixedPointMath.multiply(dy, metersPerUnit);
            dx = FixedPointMath.multiply(dx, lonScale);

            long dist = FixedPointMath.multiply(dx, dx) + FixedPointMath.multiply(dy, dy);
            return 10 * (int) FixedPointMath.round(FixedPointMath.sqrt(dist));
        }
        else
        {
            // Long range: scaled deltas also divided by 100, result scaled back.
            long dx = FixedPointMath.toFixed(x / 10);
            long dy = FixedPointMath.toFixed(y / 10);

            dy = FixedPointMath.multiply(dy, metersPerUnit) / 100;
            dx = FixedPointMath.multiply(dx, lonScale) / 100;

            long dist = FixedPointMath.multiply(dx, dx) + FixedPointMath.multiply(dy, dy);
            return 1000 * (int) FixedPointMath.round(FixedPointMath.sqrt(dist));
        }
    }

    public int rawBearingTo(GeoPoint other)
    {
        int latMean = (this.latitude + other.latitude) / 2;
        // The longitude difference is weighted by the sine-table value over 127, matching the
        // weighting that distanceTo applies through lonScale.
        int x = ((other.longitude - this.longitude) * NavUtils.sinTableScaled(latMean)) / 127;
        int y = other.latitude - this.latitude;

        // Identical points return -1000 instead of an angle. bearingTo adds 360 only once, so for
        // such points it returns -640.
        if (x == 0 && y == 0)
            return -1000;
        else
            return NavUtils.angleBetween(y, x);
    }

    public int bearingTo(GeoPoint other)
    {
        int bearing = rawBearingTo(other);

        // Adds one full turn to a negative angle, so -90 becomes 270.
        if (bearing < 0)
            bearing += 360;

        return bearing;
    }

    public GeoPoint(int lat, int lon)
    {
        super();
        this.latitude = lat;
        this.longitude = lon;
    }

    public GeoPoint()
    {
        super();
    }
}
