package prirotor.misc;

/**
 * A linear transform with offset and rotation, in fixed point arithmetic.
 */
public final class RotatedTransform extends Transform {

	private int originX = 0, originY = 0;
	private int zoomNum = 1, worldWidth = 1;
	private int zoomY = 1, worldHeight = 1;
	private int screenWidth = 1, screenHeight = 1;
	/**
	 * Fixed point with 12 fraction bits: 0x1000 is 1.0, so the default is no rotation.
	 */
	private int cosine = 0x1000, sine = 0;
	private int offsetX = 0, offsetY = 0;

	/**
	 * Sets up the transform between a world extent and a screen.
	 * @param x0 World extent left
	 * @param y0 World extent bottom
	 * @param x1 World extent right
	 * @param y1 World extent top
	 * @param widthPx  Screen width in pixels
	 * @param heightPx Screen height in pixels
	 * @param rotation Rotation angle in degrees
	 */
	public final void setup(double x0, double y0, double x1, double y1, int widthPx, int heightPx, int rotation) {
		/* World size as integers. */
		worldWidth  = (int) (x1 - x0);
		worldHeight = (int) (y1 - y0);
		/* Transform origo, integer version. */
		originX  = (int) x0;
		// The screen origin maps to the world's left and top edge, with y growing downward.
		originY  = (int) y1;
		/* Zoom ratio. */
		zoomNum = widthPx;
		zoomY   = heightPx;
		/* Screen width and screen height. */
		screenWidth  = widthPx;
		screenHeight = heightPx;
		/* Calculate rotation matrix. */
		cosine = (int) (Math.cos(rotation * (Math.PI / 180)) * 0x1000);
		sine   = (int) (Math.sin(rotation * (Math.PI / 180)) * 0x1000);
		/* Compensate for rotation to keep center stationary. */
		offsetX = ((-cosine*zoomNum/2 - sine*zoomY/2) >> 12) + zoomNum/2;
		offsetY = (( sine*zoomNum/2 - cosine*zoomY/2) >> 12) + zoomY/2;
		/* Scale down large extents to keep integer arithmetic from overflowing. */
		while (worldWidth > 1000000) {
			worldWidth /= 2;
			zoomNum    /= 2;
		}
		while (worldHeight > 1000000) {
			worldHeight /= 2;
			zoomY       /= 2;
		}
		/* Avoid division by zero. */
		if (worldWidth  == 0) worldWidth  = 1;
		if (worldHeight == 0) worldHeight = 1;
		/* Adjust offset to match integer origin. */
		double xTransform = (Math.floor(x0) - x0) * zoomNum / worldWidth;
		double yTransform = (y1 - Math.floor(y1)) * zoomY   / worldHeight;
		offsetX += (int)(cosine * xTransform + sine * yTransform) >> 12;
		offsetY += (int)(-sine * xTransform + cosine * yTransform) >> 12;
	}

	/**
	 * Transforms a point with the offset, scale and rotation of this transform.
	 */
	public final void toScreenPoint(int[] inWorldPoint, int[] outScreenPoint) {
		// Adding half the divisor rounds to nearest for non-negative values.
		int xTransform = ((inWorldPoint[0] - originX) * zoomNum + worldWidth / 2) / worldWidth;
		int yTransform = ((originY - inWorldPoint[1]) * zoomY   + worldHeight / 2) / worldHeight;

		outScreenPoint[0] = ((cosine * xTransform + sine * yTransform) >> 12) + offsetX;
		outScreenPoint[1] = ((-sine * xTransform + cosine * yTransform) >> 12) + offsetY;
	}

	/**
	 * Inverse of toScreenPoint.
	 */
	public final void toWorldPoint(int[] inScreenPoint, int[] outWorldPoint) {
		int xTransform = inScreenPoint[0] - offsetX;
		int yTransform = inScreenPoint[1] - offsetY;

		int rotatedX = (cosine * xTransform - sine * yTransform) >> 12;
		int rotatedY = (sine * xTransform + cosine * yTransform) >> 12;

		outWorldPoint[0] = rotatedX * worldWidth / zoomNum + originX;
		outWorldPoint[1] = originY - (rotatedY * worldHeight + zoomY / 2) / zoomY;
	}

	/**
	 * Fetches the screen rectangle.
	 */
	public final void getScreenRect(int[] outScreenRect) {
		outScreenRect[0] = 0;
		outScreenRect[1] = 0;
		outScreenRect[2] = screenWidth;
		outScreenRect[3] = screenHeight;
	}
}
