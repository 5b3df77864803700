/*
 * Holds a rectangle; contains counts the left and top edges as inside and x + width and y + height
 * as outside.
 */
package se.pridatra.lp.util;

public class Rect {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public boolean contains(int px, int py) {
		return (px >= x && px < x + width && py >= y && py < y + height);
	}
	
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
