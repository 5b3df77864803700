package com.bridato.menu;

import com.bridato.ui.PaintContext;

/**
 * Paints the items of a list and reports how much room each item takes.
 */
public interface ItemRenderer {

	/**
	 * HorizontalScroller passes its getWidth() as y and the item's extent as aHeight, after
	 * translating the context to the item's start.
	 */
	public abstract void paintItem(Object anObject, PaintContext context, int y, int aHeight);

	public abstract void paintSelectedItem(Object anObject, PaintContext context, int y, int aHeight);

	/**
	 * Returns the extent of the given item for the given width.
	 */
	public abstract int getItemExtent(Object anObject, int aMaxWidth);
}
