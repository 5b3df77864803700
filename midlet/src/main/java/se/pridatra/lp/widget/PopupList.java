/*
 * Draws and scrolls a list of items in one of two styles. The boxed style comes from the
 * one-argument constructor, used by DropDown, and has a border. The unboxed style has taller rows
 * and icons and, when fat, a subtitle under the selected row. scrollOffset is a pixel offset that
 * setSelectedIndex keeps in step with the selection. markedIndex splits the items at a boundary,
 * drawn as a line in a 3-pixel gap.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;

public class PopupList extends SelectableListWidget {

	/**
	 * Index of the first item below the boundary, or -1 when none is marked.
	 */
	private int markedIndex = -1;

	/**
	 * Pixels the rows are scrolled up by; 0 shows the first row at the top.
	 */
	private int scrollOffset = 0;

	private int lineHeight = 0;

	/**
	 * Extra pixels given to the selected row in the fat unboxed style for its subtitle; 0
	 * otherwise.
	 */
	private int extraHeight = 0;

	private int textPadding = 2;

	private int leftInset = 3;

	private int margin = 2;

	private boolean boxed = false;

	private TextPainter font = null;

	public boolean showBottomLine = false;
	
	public boolean numericSearch = false;

	private int contentHeight = 0;

	private int thumbOffset = 0;

	private int thumbLength = 0;

	public PopupList(ListScreen canvas) {
		super(canvas);
		boxed = true;
		font = ListScreen.scrollMetrics;
		lineHeight = font.lineHeight;
		extraHeight = 0;
	}

	public PopupList(ListScreen canvas, boolean fat) {
		super(canvas);
		
		boxed = false;
		font = ListScreen.scrollMetrics;
		lineHeight = font.lineHeight + 1;
		// Unboxed rows are at least 20 pixels tall, and the text padding grows to center the text
		// in the taller row. A font line height of 15 gives lineHeight 16, so textPadding becomes
		// 2 + max(2, 1 + 5 / 2) = 5 and lineHeight 20.
		if (lineHeight < 20) {
		    textPadding += Math.max(2, 1 + (20 - lineHeight + 1) / 2);
		    lineHeight = 20;
		}
		// The selected row must hold the padding, the item line and a selectedStyle subtitle line;
		// with padding 5, line heights 15 and 14 and 20-pixel rows, extraHeight is 14.
		extraHeight = fat ? (textPadding + font.lineHeight
				+ ListScreen.selectedStyle.lineHeight - lineHeight) : 0;
	}

	public void setBounds(int x, int y, int width, int height) {
		// When the view grows while scrolled, the offset shrinks by the growth, not below 0; an
		// offset of 30 with 20 pixels of growth becomes 10.
		if ((boxed ? height - 2 : height) > this.height && scrollOffset > 0) {
			int delta = (boxed ? height - 2 : height) - this.height;
			scrollOffset = scrollOffset > delta ? scrollOffset - delta : 0;
		}

		// A boxed list keeps its rows one pixel inside the given bounds, leaving room for the
		// border that paint draws around them.
		if (boxed) {
			super.setBounds(x + 1, y + 1, width - 2, height - 2);
		} else {
			super.setBounds(x, y, width, height);
		}
	}

	/**
	 * Height needed without scrolling: 5 rows of 16 pixels in a boxed list with no boundary need 5
	 * * 16 + 2 = 82.
	 */
	public int getContentHeight() {
		return getCount() * lineHeight + (boxed ? 2 : 0)
				+ (markedIndex == -1 ? 0 : 3) + extraHeight;
	}

	public int measureWidth(boolean scrolls) {
		int tmp, maxWidth = 0;
		int count = getCount();
		for (int i = 0; i < count; i++) {
			tmp = font.measureWidth(getItem(i).toString());
			if (tmp > maxWidth) {
				maxWidth = tmp;
			}
		}
		// Widest item text plus the left inset, 2 for the box border and 4 for the scroll bar when
		// the list will scroll.
		return maxWidth + leftInset + (boxed ? 2 : 0) + (scrolls ? 4 : 0);
	}

	/**
	 * Call this after adding the items that go above the boundary; items added later are drawn
	 * below the separator.
	 */
	public void markBoundary() {
		markedIndex = getCount();
	}

	public void removeItem(int index) {
		super.removeItem(index);
		// Keeps the boundary on the same element when a row above it is removed.
		if (markedIndex != -1 && markedIndex > index) {
			--markedIndex;
		}
		refresh();
	}

	public void clear() {
		super.clearItems();
		markedIndex = -1;
		scrollOffset = 0;
	}

	public boolean selectPrevious() {
		// Moving up from no selection in a non-empty list resets scrolling to the top.
		if (getCount() > 0 && getSelectedIndex() == -1) {
			scrollOffset = 0;
		}
		return super.selectPrevious();
	}

	public void jumpToDigit(int keyCode) {
		// The key's offset from KEY_NUM0 picks a character from this table. The search then
		// selects the first item before the boundary that is not expandable and whose lower-cased
		// first character is at or past that character. KEY_NUM5 picks 'j', so the first such item
		// starting with j or a later letter is selected.
		char[] table = { 'z','0','a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
		int akey = keyCode - Canvas.KEY_NUM0;
		if (akey >= 0 && akey <= 9) {
			char c = table[akey];
			int tmp, minIndex;
			minIndex = (markedIndex == -1) ? getCount() : markedIndex;
			// With a boundary set, key 0 jumps straight to the first item below it.
			if (akey == 0 && markedIndex != -1) {
				setSelectedIndex(markedIndex);
				refresh();
				return;
			}
			for (int i = 0; i < minIndex; i++) {
				Object obj = getItem(i);
				boolean checked = false;
				tmp = Character.toLowerCase(obj.toString().charAt(0));
				if (obj instanceof ListItem) {
					checked = ((ListItem) obj).isExpandable();
				}
				if (!checked && tmp >= c) {
					setSelectedIndex(i);
					refresh();
					return;
				}
			}
			// When no item matches, the last item above the boundary is selected, or the last item
			// if there is no boundary.
			setSelectedIndex(minIndex - 1);
			refresh();
		}
	}

	public void setSelectedIndex(int index) {
		super.setSelectedIndex(index);
		// Scrolling only happens once the list has a height; before that only the index is stored.
		if (height > 0) {
			int selected = getSelectedIndex();
			// A row above the view scrolls to its top edge, plus the 3-pixel gap when the boundary
			// lies at or before it.
			if (selected * lineHeight < scrollOffset) {
				scrollOffset = selected * lineHeight;
				if (markedIndex < (selected + 1) && markedIndex != -1) {
					scrollOffset += 3;
				}				
			} else if ((selected + 1) * lineHeight > scrollOffset + height - extraHeight) {
				// A row below the view is aligned to the bottom edge: with 20-pixel rows, a height
				// of 100 and no boundary, selecting index 7 in a boxed list sets the offset to 160
				// - 100 = 60. Unboxed lists also scroll past the selected row's subtitle space.
				scrollOffset = ((selected + 1) * lineHeight) - height;
				if (!boxed) {
					scrollOffset += extraHeight;
				}
				if (markedIndex < (selected + 1) && markedIndex != -1) {
					scrollOffset += 3;
				}
			}
		}
	}

	public boolean keyPressed(int keyCode, boolean repeat) {
		if (numericSearch && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			jumpToDigit(keyCode);
			return false; // Need to propagate the event!
		}
		
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.LEFT:
			selectPrevious();
			refresh();
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			selectNext();
			refresh();
			break;
		case Canvas.FIRE:
			// A list opened by a DropDown reports FIRE to that widget, which commits the choice;
			// otherwise the owning screen gets command 1.
			if (child != null) {
				child.onCode((short) 1);
			} else {
				owner.onCode((short) 1);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	public void paint(Graphics g, int x, int y) {
		int count = getCount();
		int selected = getSelectedIndex();
		if (boxed) {
			g.setColor(Skin.colors[42]);
			g.fillRect(x, y, width, height);
		}

		int viewWidth = width;
		contentHeight = (count * lineHeight) + ((markedIndex != -1) ? 3 : 0)
				+ extraHeight;
		// The scroll bar appears only when the rows, gap and subtitle space exceed the view, and
		// it takes 4 pixels from the row width.
		if (contentHeight > height) {
			viewWidth -= 4;
			// The thumb is sized and placed in proportion: height 100, content 200 and offset 50
			// give a 50-pixel thumb starting 25 pixels down.
			thumbLength = (height * height) / contentHeight;
			thumbOffset = (height * scrollOffset) / contentHeight;
			int shiftX = x + width - 2;
			g.setColor(Skin.colors[boxed ? 47 : 41]);
			g.drawLine(shiftX, y + thumbOffset, shiftX, y + thumbOffset
					+ thumbLength);
			g.drawLine(shiftX - 1, y + thumbOffset, shiftX - 1, y + thumbOffset
					+ thumbLength);
		} else if (!boxed) {
			--viewWidth;
		}
		g.setClip(x, y, viewWidth, height);

		for (int i = 0; i < count; i++) {
			// Rows follow the same layout that setSelectedIndex assumes. In the unboxed style,
			// rows after the selected one move down by extraHeight. Rows from the boundary on move
			// down by the 3-pixel gap, and the line is drawn inside that gap.
			int ty = y + i * lineHeight - scrollOffset;
			if (!boxed && i > selected) {
				ty += extraHeight;
			}
			if (i > (markedIndex - 1) && markedIndex != -1) {
				ty += 3;
				if (i == markedIndex) {
					g.setColor(Skin.colors[3]);
					g.drawLine(x + 10, ty - 2, x + width - 10, ty - 2);
				}
			}
		
			if (i == selected) {
				if (boxed) {
					g.setColor(Skin.colors[46]);
					g.fillRect(x, ty, viewWidth, lineHeight);
					g.setColor(Skin.colors[45]);
				} else {
					NavigationUtils.drawPanel(g, x, ty, viewWidth - 1, lineHeight
							+ extraHeight - 1);
					g.setColor(Skin.colors[37]);
				}
			} else {
				g.setColor(Skin.colors[boxed ? 43 : 36]);
			}

			Object obj = getItem(i);
			boolean more = (obj instanceof ListItem);
			int tx = x + leftInset;
			int ty0 = ty + textPadding;
			// ListItem rows are indented 19 pixels in the unboxed style for the icon drawn at the
			// left inset, and 12 more when expandable; highlighted items override the row color.
			if (more) {
				if (!boxed) {
					tx += 19;
				}
				ListItem item = (ListItem) obj;
				if (item.isExpandable()) {
					tx += 12;
				}
				if (item.isHighlighted()) {
					g.setColor(Skin.colors[40]);
				}
			}

			font.drawText(g, obj.toString(), tx, ty0);
			
			if (more && !boxed) {
				ListItem item = (ListItem) obj;
				item.paint(g, x + leftInset, (ty + lineHeight / 2), Graphics.VCENTER
						| Graphics.LEFT);
				// The subtitle is drawn only for the selected row, and only when extraHeight
				// reserves room for it.
				if (i == selected && extraHeight > 0) {
					TextPainter bold = ListScreen.selectedStyle;
					bold.drawText(g, item.getSubtext(), tx, ty0
							+ font.lineHeight);
				}
			}
		}

		// The clip is reset before the border is drawn, because the boxed border lies one pixel
		// outside the bounds stored by setBounds.
		Displayable c = Lightpilot.getCanvas();
		g.setClip(0, 0, c.getWidth(), c.getHeight());
		if (boxed) {
			g.setColor(Skin.colors[44]);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		} else if (showBottomLine) {
			g.setColor(Skin.colors[28]);
			g.drawLine(x, y + height + 1, x + width, y + height + 1);
		}
	}
}
