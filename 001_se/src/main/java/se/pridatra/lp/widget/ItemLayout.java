/*
 * Positions a set of ListItems and moves the selection between them with the arrow keys. addItem
 * makes this object each item's keyHandler, so item key presses reach navigate. layout sets
 * landscape and columns, and navigate reads both, so layout has to run first. In grid mode the
 * first four items form the main area. Items from index 4 on form a compact strip, at the bottom
 * in portrait or down the right in landscape. Seven items in landscape get a special layout of
 * four across the top and three below. List mode simply stacks the visible items.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;

/* Automatic layout of generic Menu items. */

public class ItemLayout {
	private boolean gridMode = false;
	private Vector items = new Vector();
	private int columns = 0;
	private boolean landscape = false;
	
	/**
	 * Each row belongs to one position among the visible items and gives the target position for
	 * up, down, left and right. An entry equal to its own row index keeps the current selection.
	 */
	private static final int[][] navTable = new int[][] {
		// up, down, left, right
		{0, 2, 0, 1},
		{1, 3, 0, 1},

		{0, 4, 2, 3},
		{1, 6, 2, 3},

		{2, 4, 4, 5},
		{2, 5, 4, 6},
		{3, 6, 5, 6},
	};

	private static final int[][] navTableWide = new int[][] {
		// up, down, left, right
		{0, 4, 0, 1},
		{1, 4, 0, 2},

		{2, 6, 1, 3},
		{3, 6, 2, 3},

		{1, 4, 4, 5},
		{1, 5, 4, 6},
		{2, 6, 5, 6},
	};
	
	public ItemLayout(boolean grid) {
		gridMode = grid;
	}

	public void addItem(ListItem item) {
		item.keyHandler = this;
		items.addElement(item);
	}

	public int getCount() {
		return items.size();
	}

	public ListItem get(int i) {
		return (ListItem) items.elementAt(i);
	}

	public void attachAll(WidgetPanel parent) {
		for (int i=0; i<items.size(); ++i)
			parent.addWidget(get(i));
	}
	
	public int layout(WidgetPanel parent, int y)
	{
		int n = items.size();
		// landscape is true when the parent's content is taller than its view. The value is stored
		// for navigate to choose a table.
		landscape = parent.contentHeight > parent.viewHeight;
		
		if (gridMode) {
			int x = 5;
			int x2 = parent.getContentEnd() - 10;
			int h2 = parent.getVisibleHeight() - 10;

			int width = ListItem.getTotalWidth(false, landscape);
			int width2 = ListItem.getTotalWidth(true, landscape);

			columns = 2;
			if (landscape && n == 7) {
				x = 0;
				
				int paddingTop = parent.padding + 5;
				// The top row gets one width plus two thirds of the height left after one width
				// and one width2. For example, h2 300, width 100 and width2 60 give h1 = 100 + 93
				// = 193 and a bottom row of 107.
				int h1 = width + (h2 - width - width2) * 2 / 3;
				
				for (int i=0; i<4; ++i) {
					ListItem item = get(i);
					// Each cell divides the remaining width by the remaining cells, which spreads
					// out the rounding. With x2 310 the cells are 77, 77, 78 and 78, which add up
					// to 310.
					int width3 = (x2 - x) / (4 - i);
					item.highlighted2 = true;
					item.wide = landscape;
					item.setBounds(5 + x, paddingTop, width3, h1);
					x += width3;
				}

				int width3 = x2 / 4;
				// The three bottom cells are each a quarter of x2 wide and are centred as a group.
				x = (x2 - width3*3) / 2;
				int y3 = paddingTop + h1;
				int h3 = h2 - h1;

				for (int i=0; i<3; ++i) {
					ListItem item = get(4+i);
					item.highlighted2 = true;
					item.compact = true;
					item.wide = landscape;
					item.setBounds(x + 5, y3, width3, h3);
					x += width3;
				}
			}

			else {
				// h20 is the height of the strip for items 5 and on. It is 0 when there are
				// exactly four items, which leaves no strip.
				int h20 = width2;
				if (n == 4)
					h20 = 0;

				int width0 = x2 / 3;
				int y2 = h2 - h20 + parent.padding;
				int width3 = x2 / columns;
				int yiA = parent.padding;
				// This centres two rows of height width in the space above the strip, then moves
				// them down by 7% of width.
				int yiB = (y2 - yiA - 2*width) / 2; // move second row center
				yiB += (int) (0.07f*width);

				// In landscape the strip becomes a right-hand column of rows h2/3 tall. The main
				// cells become h2/2 tall and share the remaining width in two columns.
				if (landscape) {
					h20 = h2 / 3;
					width0 = n == 4 ? 0 : ListItem.getEffectiveWidth(true, landscape, x2);
					width = h2/2;
					width3 = (x2 - width0) / 2;
				}

				x = 0;
				int y1 = y2;
				int r = 0;

				if (landscape) {
					// ListMenu component at the right (4:th+ items)
					int xl = x + 5 + 2*width3;
					for (int i=4; i<n; ++i) {
						ListItem item = get(i);
						item.highlighted2 = true;
						item.compact = true;
						item.wide = true;
						item.setBounds(xl, parent.padding+5 + (i-4)*h20, width0, h20);
					}
				}
				else {
					// ListMenu component at the bottom (4:th+ items)
					int ix = 5;
					int iw = 0;
					for (int i=4; i<n; ++i) {
						ListItem item = get(i);
						item.highlighted2 = true;
						item.compact = true;
						item.wide = false;
						// Item 5 is widened by the x2 % 3 leftover pixels.
						iw = i == 5 ? x2 % 3 : 0;
						item.setBounds(ix, y1, width0 + iw, h20);
						ix += iw + width0;
					}
				}

				// Area 1: first four items
				for (int i=0; i<4; ++i) {
					ListItem item = get(i);
					if (item.visible) {
						item.highlighted2 = true;
						item.wide = landscape;
						// r counts only the visible items already placed, so hidden items leave no
						// gap. With 2 columns, r 3 maps to row 1, column 1.
						int r2 = r / columns;
						int c2 = r - r2 * columns;
						int d = 0;
						int x21 = x + 5 + d + c2 * width3;
						int y21 = landscape ? parent.padding+5 + r2*width : parent.padding + r2 * width + yiB;
	
						r += 1;
						item.setBounds(x21, y21, width3, width);
					}
				}
			}

			// Grid height does not depend on the y argument; it is the visible height plus
			// padding.
			return h2 + parent.padding;
		}
		else {
			int y2 = y + parent.padding;

			int x = 0;
			int width = parent.getContentEnd();
			int height = ListItem.getWidthForStyle(2);
			// Rows are spaced one pixel apart. The return value is the bottom edge of the last
			// row, or y + padding - 1 when no item is visible.
			int ystep = height + 1;

			for (int i=0; i<n; ++i)	{
				ListItem item = get(i);
				item.highlighted2 = false;
				if (item.visible) {
					item.setBounds(x, y2, width, height);
					y2 += ystep;
				}
			}

			return y2 - 1; // last height
		}
	}

	public boolean navigate(ListItem item, int key, boolean hold) {
		// Positions are counted among visible items only, so hidden items are skipped when the
		// table is looked up.
		if (gridMode && items.size() != 4) {
			Vector visibleItems = new Vector();
			int sel = 0;

			for (int i=0; i<items.size(); ++i) {
				ListItem i2 = get(i);
				if (i2.visible) {
					if (i2 == item)
						sel = visibleItems.size();
					visibleItems.addElement(i2);
				}
			}

			int[][] table = landscape ? navTableWide : navTable;
			int i = -1;

			switch (key) {
				case Canvas.UP: {i = table[sel][0]; break;}
				case Canvas.DOWN: {i = table[sel][1]; break;}
				case Canvas.LEFT: {i = table[sel][2]; break;}
				case Canvas.RIGHT: {i = table[sel][3]; break;}
				default: return false;
			}

			// Targets past the last visible item are ignored. Any arrow key still returns true, so
			// the key is consumed even when the selection does not move.
			if (i != -1 && i < visibleItems.size()) {
				item.canvas.selectWidget((ListItem)visibleItems.elementAt(i));
				item.canvas.repaint2(item.canvas instanceof TitledPanel);
			}

			return true;
		} 
		
		// plain grid of four items
		else if (gridMode && items.size() == 4) {
			Vector visibleItems = new Vector();
			int sel = 0;
			
			for (int i=0; i<items.size(); ++i) {
				ListItem i2 = get(i);
				if (i2.visible) {
					if (i2 == item)
						sel = visibleItems.size();
					visibleItems.addElement(i2);
				}
			}
			
			// The row and column come from the columns value set in layout. With sel 3 in 2
			// columns, up goes to 1 and left goes to 2.
			int r2 = sel / columns;
			int c2 = sel - r2 * columns;
			int index = -1;

			switch (key) {
				case Canvas.UP: {
					if (r2 > 0)
						index = sel - columns; break;
				}
				case Canvas.DOWN: {
					index = sel + columns;
					if (index >= visibleItems.size())
						index = -1;
					break;
				}
				case Canvas.LEFT: {
					if (c2 > 0)
						index = sel - 1; break;
				}
				case Canvas.RIGHT: {
					// Right also stops at the last visible item, so an odd count never moves into
					// an empty cell.
					if (c2 < columns -1 && sel < visibleItems.size() -1)
						index = sel + 1; break;
				}
				default: return false;
			}

			if (index != -1) {
				item.canvas.selectWidget((ListItem)visibleItems.elementAt(index));
				item.canvas.repaint2(item.canvas instanceof TitledPanel);
			}
			
			return true;
		}
		else
			return false;
	}

	public void clear() {
		items.removeAllElements();
	}
}
