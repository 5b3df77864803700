/*
 * Holds a projected pixel position with an edge code in flags: 1 right of maxX, 2 left of 0, 4
 * below maxY, 8 above 0. reset must come before setX and setY, because they add to flags rather
 * than set them.
 */
package se.pridatra.lp.util;

public class ScreenPoint {
	public byte flags;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public boolean visible;
	
	public final void reset() {
		flags = 0;
	}
	
	public final void setX(int newX, int maxX) {
		x = newX;
		if (x < 0) {
			flags += 2;
		}
		else if (x >= maxX) {
			flags += 1;
		}
	}

	public final void setY(int newY, int maxY) {
		y = newY;
		if (y < 0) {
			flags += 8;
		}
		else if (y >= maxY) {
			flags += 4;
		}
	}

	/**
	 * A shared bit means both points lie past the same edge, for example both with flag 2, so no
	 * line between them can be seen.
	 */
	public final boolean differsFrom(ScreenPoint p) {
		// Return true if the flags share no bit and the coordinates differ
		return ((p.flags & flags) == 0) && (p.x != x || p.y != y);
	}

	public final boolean isVisible() {
		return flags == 0;
	}

	public boolean equals(Object obj) {
		ScreenPoint p = (ScreenPoint) obj;
		return (p.x == x && p.y == y);
	}
}
