package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

/**
 * A row that paints its own icon and texts in a MenuList.
 */
public interface Item {
	public void drawIcon(Graphics g, int x, int y, int anchor);

	/** True for rows that type-ahead search skips. */
	public boolean isSelectable();

	public String toString();

	/** First detail line shown under the focused row, or null. */
	public String getDisplayText();

	/** Second detail line, or null. */
	public String getDistanceText();

	/** 1 and 2 draw the row in the dimmed and highlighted colours. */
	public int getVisibilityIndex();

	public short getIconCode();

	public int getSubtype();
}
