/*
 * Maps integer points between screen and world coordinates, with subclasses supplying both point
 * conversions and the screen rectangle. transformRect builds on toWorldPoint to turn a screen
 * rectangle into a world bounding box.
 */
package prirotor.misc;

public abstract class Transform {

    public abstract void toWorldPoint(int screenPoint[], int worldPoint[]);

    public abstract void toScreenPoint(int worldPoint[], int screenPoint[]);

	/**
	 * Fetches the screen rectangle.
	 */
	public abstract void getScreenRect(int[] outScreenRect);

	/**
	 * Replaces rect with the bounding box of its four corners
	 * transformed with toWorldPoint.
	 */
	public void transformRect(int[] rect) {
		int[] p0 = new int[2];
		int[] p1 = new int[2];
		int[] tmpRect = new int[4];

		toWorldPoint(new int[] { rect[0], rect[1] }, p0);
		toWorldPoint(new int[] { rect[2], rect[3] }, p1);

		tmpRect[0] = Math.min(p0[0], p1[0]);
		tmpRect[1] = Math.min(p0[1], p1[1]);
		tmpRect[2] = Math.max(p0[0], p1[0]);
		tmpRect[3] = Math.max(p0[1], p1[1]);

		// The other two corners are needed because a rotated mapping, such as RotatedTransform,
		// can place the world extremes there.
		toWorldPoint(new int[] { rect[0], rect[3] }, p0);
		toWorldPoint(new int[] { rect[2], rect[1] }, p1);

		rect[0] = Math.min(tmpRect[0], Math.min(p0[0], p1[0]));
		rect[1] = Math.min(tmpRect[1], Math.min(p0[1], p1[1]));
		rect[2] = Math.max(tmpRect[2], Math.max(p0[0], p1[0]));
		rect[3] = Math.max(tmpRect[3], Math.max(p0[1], p1[1]));
	}
}
