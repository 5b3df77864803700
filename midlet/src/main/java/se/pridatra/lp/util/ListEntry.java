/*
 * Holds one non-String row of an ItemList: a styled text piece, optionally with its own color and
 * offset, or an icon name with no style. A color of -1 leaves the graphics color unchanged, and
 * clear drops text and style during ItemList.dispose.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.gui.TextPainter;

class ListEntry {
	String iconName;

	String text;
	TextPainter style;
	int color;
	int offset;
	boolean newLine;

	private final ItemList owner;

	ListEntry(
				ItemList itemlist,
				String s,
				TextPainter textstyle,
				int i,
				boolean flag) {
		owner = itemlist;

		color = -1;
		text = s;
		style = textstyle;
		offset = i;
		newLine = flag;
	}

	ListEntry(
				ItemList itemlist,
				String s,
				TextPainter textstyle,
				int i,
				int j,
				boolean flag) {
		owner = itemlist;

		color = -1;
		text = s;
		style = textstyle;
		color = i;
		offset = j;
		newLine = flag;
	}

	ListEntry(ItemList itemlist, String s, int i) {
		owner = itemlist;

		color = -1;
		iconName = s;
		offset = i;
		newLine = false;
	}

	public void clear() {
		text = null;
		style = null;
	}
}
