package se.pridatra.lp.util;

public class Pointer {
	public int lastY;
	public int lastX;
	public int x;
	public int y;

	/**
	 * Bits; 0=outside right; 1=outside left; 2=outside bottom; 3=outside top
	 */
	public byte edgeFlags;

	public boolean pressed;
	
	/**
	 * Resets the pointer flags.
	 */
	public final void reset() {
		edgeFlags = 0;
	}

	/**
	 * Sets the x position of the pointer
	 * @param x The raw pointer position.
	 * @param toX The x-coordinate where the pointer leaves the screen.
	 */
	public final void setX(int x, int toX) {
		// Left adds 2 and right adds 1, using +=. Call reset first, or repeated calls add onto the
		// old value and corrupt the bits.
		this.x = x;
		if (x < 0)
			edgeFlags += 2;
		else if (x >= toX)
			edgeFlags += 1;
	}

	/**
	 * Sets the y position of the pointer
	 * @param y The raw pointer position.
	 * @param toY The y-coordinate where the pointer leaves the screen.
	 */
	public final void setY(int y, int toY) {
		this.y = y;
		if (y < 0)
			edgeFlags += 8;
		else if (y >= toY)
			edgeFlags += 4;
	}

	/**
	 * Determines if the pointer is at a different location than another pointer
	 * and the two are not outside on the same side. 
	 */
	public final boolean differsFrom(Pointer p) {
		// Two pointers outside on the same side never differ, whatever their coordinates.
		return (p.edgeFlags & edgeFlags) == 0 &&
			(p.x != x || p.y != y); 
	}
	
	/**
	 * Determines if the pointer is inside the screen.
	 */
	public final boolean isInside() {
		return edgeFlags == 0;
	}

	public boolean equals(Object obj) {
		Pointer p = (Pointer)obj;
		return p.x == x && p.y == y;
	}
}
