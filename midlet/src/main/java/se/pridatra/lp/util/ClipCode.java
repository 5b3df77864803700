package se.pridatra.lp.util;

/** Clipcode for Cohen-Sutherland algorithm */
public class ClipCode {
	
	/** Flags */
	public byte flags;
	
	/** Horizontal coordinate */
	public int x;
	
	/** Vertical coordinate */
	public int y;
	
	/** Reset */
	public final void reset() {
		// This must be called before each checkX/checkY pair. Flags are added, not ORed, so a
		// repeated check would carry into other bits.
		flags = 0;
	}
	
	/** Flag outside bounds horisontally */
	public final void checkX(int px, int width) {
		this.x = px;
		
		if (px < 0) {
			// The bits are 2 left, 1 right, 8 above and 4 below. A point sets at most one bit per
			// axis, so sums stay within four bits.
			flags += 0x2;
		}
		else if (px >= width) {
			flags ++;
		}
	}
	
	/** Flag outside bounds vertically */ 
	public final void checkY(int py, int height) {
		this.y = py;
		
		if (py < 0) {
			flags += 0x8;
		}
		else if (py >= height) {
			flags += 0x4;
		}
	}
	
	/** Flag outside bounds horisontally */
	public final void checkXWithMargin(int px, int width, int margin) {
		this.x = px;
		
		if (px < -margin) {
			flags += 0x2;
		}
		else if (px >= width + margin) {
			flags ++;
		}
	}
	
	/** Flag outside bounds vertically */ 
	public final void checkYWithMargin(int py, int height, int margin) {
		this.y = py;
		
		if (py < -margin) {
			flags += 0x8;
		}
		else if (py >= height + margin) {
			flags += 0x4;
		}
	}
	
	/** True if both codes share no outside flags and the points differ */
	public final boolean differs(ClipCode clipCode) {
		// A shared outside bit means both points lie beyond the same edge, so the segment between
		// them can be rejected without clipping.
		return (clipCode.flags & this.flags) == 0 && (clipCode.x != this.x || clipCode.y != this.y); 
	}
	
	/** Returns true if inside the bounds */
	public final boolean isInside() {
		return this.flags == 0;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		ClipCode cc = (ClipCode) obj;
		
		// Equality uses the coordinates only and ignores the flags.
		return (cc.x == this.x && cc.y == this.y);
	}

}
