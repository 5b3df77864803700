/*
 * Keeps an axis-aligned box over integer coordinates, with X holding latitude and Y holding
 * longitude, as every constructor and includePoint map them. The default constructor starts
 * inverted (min above max), so the first expand sets both bounds to that point. Boxes grow through
 * expand, expandTo, includePoint or the clamped expandLimited, and are tested with overlaps,
 * containsPoint and containsBox. computeZoom turns the extent into a zoom level for a screen size.
 */
package se.pridatra.lp.util;

/**
 * BoundingBox is a class used to represent rectangular areas on the map. A
 * bounding box is a completely rectilinear rectangle defined by a minimum
 * and maximum X and Y value.
 * 
 */
public final class BoundingBox
{
	public int maxX = Integer.MIN_VALUE;
	public int minX = Integer.MAX_VALUE;
	public int maxY = Integer.MIN_VALUE;
	public int minY = Integer.MAX_VALUE;

	/**
	 * Routes through expand, so on a fresh box the first point becomes both minimum and maximum.
	 */
	public void includePoint(GeoPoint pt)
	{
		expand(pt.latitude, pt.longitude);
	}

	public BoundingBox()
	{		
	}

	public BoundingBox(int minLat, int minLng, int maxLat, int maxLng)
	{
		minX = minLat;
		minY = minLng;
		maxX = maxLat;
		maxY = maxLng;
	}
	
	public BoundingBox(GeoPoint P1, GeoPoint P2)
	{
		super();
		// Sorts each axis so min is never above max, whatever order the two points come in.
		if (P1.latitude < P2.latitude)
		{
			minX = P1.latitude;
			maxX = P2.latitude;
		}
		else
		{
			minX = P2.latitude;
			maxX = P1.latitude;
		}
		
		if (P1.longitude < P2.longitude)
		{
			minY = P1.longitude;
			maxY = P2.longitude;
		}
		else
		{
			minY = P2.longitude;
			maxY = P1.longitude;
		}
	}
	
	/**
	 * True when the two boxes overlap or touch, edges included.
	 */
	public boolean overlaps(BoundingBox other)
	{
		return other.maxY >= minY && other.minY <= maxY &&
					 other.maxX >= minX && other.minX <= maxX;

	}

	public boolean containsPoint(GeoPoint pt)
	{
		return pt.latitude <= maxX && pt.latitude >= minX && pt.longitude <= maxY && pt.longitude >= minY;		 
	}

	public boolean containsBox(BoundingBox other)
	{
		return other.maxX <= maxX && other.minX >= minX &&
			other.maxY <= maxY && other.minY >= minY;
	}
	
	public void expand(int newX, int newY)
	{
    if (newX > maxX)
      maxX = newX;
    if (newX < minX)
      minX = newX;
    if (newY > maxY)
      maxY = newY;
    if (newY < minY)
      minY = newY;
	}
	
	/**
	 * Expanding by both corners gives the union; an unexpanded, inverted other box leaves this box
	 * unchanged.
	 */
	public void expandTo(BoundingBox other)
	{
		expand(other.minX, other.minY);
		expand(other.maxX, other.maxY);
	}
	
	/**
	 * Returns false once any side was clamped. Example: minX 0, maxX 500, insetX 800, point X
	 * 1000: 1000 - 0 > 800, so maxX becomes 800 and the result is false.
	 */
	public boolean expandLimited(GeoPoint pt, int insetX, int insetY)
	{
		int newX = pt.latitude, newY = pt.longitude;

		boolean retVal = true;

		if (newX > maxX)
		{
			if (newX - minX > insetX)
			{
				maxX = minX + insetX;
				retVal = false;
			}
			else
				maxX = newX;
		}
		if (newX < minX)
		{
			if (maxX - newX > insetX)
			{
				minX = maxX - insetX;
				retVal = false;
			}
			else
				minX = newX;
		}
		if (newY > maxY)
		{
			if (newY - minY > insetY)
			{
				maxY = minY + insetY;
				retVal = false;
			}
			else
				maxY = newY;
		}
		if (newY < minY)
		{
			if (maxY - newY > insetY)
			{
				minY = maxY - insetY;
				retVal = false;
			}
			else
				minY = newY;
		}

		return retVal;
	}
	
	public GeoPoint getCenter()
	{
		// Integer halves round toward zero.
		return new GeoPoint((maxX + minX) / 2, (maxY + minY) / 2);		
	}
	
	public int computeZoom(int scrH, int scrV, int padding, int maxZoom)
	{
		int middleY = (maxX + minX) / 2;		
		int cosMod = NavigationUtils.cosScaledDegrees(middleY);

		// The max(100, ...) floor keeps a point-sized box from dividing by zero. Example: scrV 320
		// over a span of 10000 gives 320000.
		long wantedZoomX = 10000000L * scrV / Math.max(100, maxX - minX);
		// The horizontal pixel count is scaled by 127 / cosMod, the same 127 factor bearingRaw
		// uses with cosScaledDegrees.
		long wantedZoomY = 10000000L * (scrH * 127 / cosMod) / Math.max(100, maxY - minY);
		
		// Padding is a percentage. Padding 20 multiplies the smaller zoom by 100/120.
		long wantedZoom = 100L * Math.min((int)wantedZoomX, (int)wantedZoomY) / (100L + padding);
		
		return Math.min((int)wantedZoom, maxZoom);
	}
}
