package prirotor.misc;

/**
 * Misc integer math functions.
 */


public final class GeometryUtil {

	private GeometryUtil() { }

	/**
	 * Calculates squared euclidian distance from point (px, py) to the
	 * line through (x0, y0) and (x1, y1).
	 */
	public static int distanceSquaredToSegment(
		int px, int py, int x0, int y0, int x1, int y1)
	{
		// Translate segment to origin.
		x1 -= x0;
		y1 -= y0;

		// dpSq is the dot product of (p - start) with the segment vector, and agSq is the
		// segment's squared length.
		int dpSq = (px - x0)*x1 + (py - y0)*y1;
		int agSq = x1*x1 + y1*y1;
		// For a zero-length segment, the distance is measured to the start point.
		if (agSq != 0) { // (agSq == |end - start|^2)
			// Scale dpSq and agSq down to avoid overflow.
			while (Math.abs(dpSq) > 0x8FFF) {
				dpSq /= 2;
				if (Math.abs(agSq) > 2) agSq /= 2;
			}

			x0 += x1*dpSq/agSq;
			y0 += y1*dpSq/agSq;
		}

		// Subtract projected point from query point.
		px -= x0;
		py -= y0;

		// Returns squared length, no need to do sqrt
		return px*px + py*py;
	}

	/**
	 * Tests whether two segments, widened by maxD0 and maxD1, may intersect.
	 * The segments are split into maxK0 and maxK1 pieces whose widened
	 * bounding rectangles are compared.
	 */
	public static boolean segmentsIntersect(
		int px0, int py0, int px1, int py1, int maxD0, int maxK0,
		int qx0, int qy0, int qx1, int qy1, int maxD1, int maxK1)
	{
		int minx, miny, maxx, maxy;

		// Discard if bounding rectangles are non-overlapping.
		minx = Math.min(px0, px1) - maxD0;
		miny = Math.min(py0, py1) - maxD0;
		maxx = Math.max(px0, px1) + maxD0;
		maxy = Math.max(py0, py1) + maxD0;

		if (!rectsOverlap(minx, miny, maxx, maxy,
			Math.min(qx0, qx1) - maxD1,
			Math.min(qy0, qy1) - maxD1,
			Math.max(qx0, qx1) + maxD1,
			Math.max(qy0, qy1) + maxD1))
		{
			return false; // No intersection for sure.
		}

		// Possible intersection, check in more detail.
		int dpx = px1 - px0, dpy = py1 - py0;
		int dqx = qx1 - qx0, dqy = qy1 - qy0;

		// Loop over small segments.
		for (int k0 = 0; k0 < maxK0; k0++) {
			int startx = px0 + dpx*k0/maxK0;
			int starty = py0 + dpy*k0/maxK0;
			int endx   = startx + dpx/maxK0;
			int endy   = starty + dpy/maxK0;

			// Loop over smaller segments, compare with current p-segment.
			for (int k1 = 0; k1 < maxK1; k1++) {
				int qStartx = qx0 + dqx*k1/maxK1;
				int qStarty = qy0 + dqy*k1/maxK1;
				int qEndx   = qStartx + dqx/maxK1;
				int qEndy   = qStarty + dqy/maxK1;

				if (rectsOverlap(
					Math.min(startx, endx) - maxD0,
					Math.min(starty, endy) - maxD0,
					Math.max(startx, endx) + maxD0,
					Math.max(starty, endy) + maxD0,
					Math.min(qStartx, qEndx) - maxD1,
					Math.min(qStarty, qEndy) - maxD1,
					Math.max(qStartx, qEndx) + maxD1,
					Math.max(qStarty, qEndy) + maxD1))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first zoom step, counting from 1, for which the deltas
	 * divided by the step give zx*zx*zy*zy/(zx*zx + zy*zy) <= meters*meters.
	 * The steps parameter is not used.
	 */
	public static int zoomStepFor(
		int mPx, int mPy, int qPx, int qPy, int steps, int meters)
	{
		int dx = qPx - mPx, dy = qPy - mPy;
		// meters is squared in place. For example, dx=dy=100 and meters=10: step 6 gives 128 >
		// 100, and step 7 gives 98, so 7 is returned.
		meters = meters*meters;

		for (int zoom = 1; ; zoom++) {
			int zx = dx/zoom, zy = dy/zoom;
			long d2 = (long)zx*zx + (long)zy*zy;
			if (d2 == 0) return zoom;
			long meters2 = (long)zx*zx*zy*zy/d2;
			if (meters2 <= meters) return zoom;
		}
	}

	public static boolean rectsOverlap(
		int amix, int amiy, int amax, int amay,
		int bmix, int bmiy, int bmax, int bmay)
	{
		// Edges that touch count as overlapping.
		if (amix > bmax || amax < bmix || amiy > bmay || amay < bmiy) return false;
		return true;
	}

    /**
     * b must be at least as long as a; the result always has a's length.
     */
    public final static int[] subtract( int[] a, int[] b )
    {
        int[] result = new int[ a.length ];
        for( int i = 0; i < a.length; ++i ) result[ i ] = a[ i ] - b[ i ];
        return result;
    }

    public final static int[] add( int[] a, int[] b )
    {
        int[] result = new int[ a.length ];
        for( int i = 0; i < a.length; ++i ) result[ i ] = a[ i ] + b[ i ];
        return result;
    }

    public final static int[] scale( int[] a, int s )
    {
        int[] result = new int[ a.length ];
        for( int i = 0; i < a.length; ++i ) result[ i ] = a[ i ]*s;
        return result;
    }

    public final static int[] divide( int[] a, int s )
    {
        int[] result = new int[ a.length ];
        for( int i = 0; i < a.length; ++i ) result[ i ] = a[ i ]/s;
        return result;
    }

    public final static int squaredNorm( int[] a )
    {
        int result = 0;
        for( int i = 0; i < a.length; ++i ) result += a[ i ]*a[ i ];
        return result;
    }

    final public static int dot( int[] a, int[] b )
    {
        int result = 0;
        for( int i = 0; i < a.length; ++i ) result += a[ i ]*b [ i ];
        return result;
    }
}
