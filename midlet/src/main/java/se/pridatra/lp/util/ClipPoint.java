/*
 * Records a point's coordinates together with side bits: 1 at or past the right limit, 2 left of
 * zero, 4 at or past the bottom limit, 8 above zero. The offset forms widen both limits by offset.
 * Bits are added, not assigned, so reset must come before each clipX and clipY pair.
 */
package se.pridatra.lp.util;

public class ClipPoint {
	public int x;
	public int y;
	public byte flags;

	public final void reset() {
		flags = 0x0;
	}

	public final void clipX(int px, int switchX) {
		x = px;
		if (px < 0) {
			flags += 2;
		} else if (px >= switchX) {
			flags++;
		}
	}

	public final void clipY(int py, int switchY) {
		y = py;
		if (py < 0) {
			flags += 8;
		} else if (py >= switchY) {
			flags += 4;
		}
	}

	public final void clipX(int px, int switchX, int offset) {
		x = px;
		if (px < -offset) {
			flags += 2;
		} else if (px >= switchX + offset) {
			flags++;
		}
	}

	public final void clipY(int py, int switchY, int offset) {
		y = py;
		if (py < -offset) {
			flags += 8;
		} else if (py >= switchY + offset) {
			flags += 4;
		}
	}

	public final boolean isNewPosition(ClipPoint p) {
		// True when the two points share no outside side and differ in position.
		return ((p.flags & flags) == 0x0 && (p.x != x || p.y != y));
	}

	public final boolean isVisible() {
		return flags == 0x0;
	}

	public int distanceSquared(int px2, int py2) {
		int a = x - px2;
		int b = y - py2;
		return (a * a + b * b);
	}

	public boolean equals(Object o) {
		ClipPoint p2 = (ClipPoint) o;
		return (p2.x == x && p2.y == y);
	}

	public boolean isWithinBounds(int width, int height, int borderWidth) {
		return (x > -borderWidth && y > -borderWidth && x < width + borderWidth && y < height + borderWidth);
	}
}
