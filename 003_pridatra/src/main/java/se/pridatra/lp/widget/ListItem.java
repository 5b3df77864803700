package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

/**
 * Items given to a PopupList may implement this to get an icon, subtitle, indent and highlight
 * colour.
 */
public interface ListItem {
	
	/**
	 * Gets a subtitle that is shown under the selected item.
	 */
	public String getSubtitle();
	
	/**
	 * Determines whether the item should be highlighted.
	 */
	public boolean isHighlighted();
	
	/**
	 * Determines whether the item is checked. Checked items are indented and
	 * skipped by the numeric search.
	 */
	public boolean isChecked();
	
	/**
	 * Draws an icon and anchors it in x, y.
	 */
	public void drawIcon(Graphics g, int x, int y, int anchor);
	
	/**
	 * This is the text drawn in the list. Numeric search reads its first character, so it should
	 * not be empty.
	 */
	public String toString();
}
