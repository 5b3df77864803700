/*
 * Screen rectangle used as a hit area. contains includes the left and top edges and excludes the
 * right and bottom ones, so x + width is outside.
 */
package se.pridatra.lp.util;

public class ScreenRect {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	
	public ScreenRect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}
	
	public boolean contains(int x2, int y2) {
		return x2 >= x && x2 < x + width &&
			y2 >= y && y2 < y + height;
	}
}
