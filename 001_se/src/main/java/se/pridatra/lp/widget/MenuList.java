/*
 * A scrollable list of menu rows, each painted by its ListItem2 through item.paintItem. Every row
 * uses the same height, taken from the selected item's getExtraWidth. scrollToItem, indexAt and
 * paint all rely on that height, so all three change together when the selection changes. paint
 * clips each partly visible row, draws separators and the selection gradient, and adds a scroll
 * bar when content plus any overscroll is taller than the view. paintItem lays out one row: an
 * icon, the main text, an optional second line and optional alt text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

/**
 * List of menu rows.
 */
public class MenuList extends ScrollableList
{
	MenuList(WidgetPanel parent) {
		super(parent, 1);

		font = WidgetPanel.buttonStyle;
		itemHeight = font.lineHeight + 3;
	}

	private int rowHeight()
	{
		ListItem2 item = (ListItem2)getSelectedItem();
		// With no selection, every row is treated as 10 pixels tall.
		return item == null ? 10 : item.getExtraWidth();
	}

	/** Scroll to make the selected item visible */
	protected void scrollToItem(int index)
	{
		if (height > 0)
		{
			int h = rowHeight();

			// The position comes from the current selection, with every row h tall. With h 40,
			// selection 5, height 120 and offset 0, the row spans 200 to 240, so the offset
			// becomes 120.
			int top = getSelectedIndex() * h;
			int bottom = top + h;
			if (top < scrollOffset)
				scrollOffset = top;
			else if (bottom > scrollOffset + height) {
				scrollOffset = Math.max(0, bottom - height);
			}
		}
	}
	
	/** Get the index of the item at the given y offset. */
	protected int indexAt(int py) {
		int h = rowHeight();
		return (py + selectionPad) / h;
	}

	public synchronized void paint(Graphics g, int x, int y)
	{
		int h = rowHeight();

		int n = getItemCount();
		int selectedIndex = getSelectedIndex();
		int availWidth = width;
		int rightEdge = x;
		boolean selectionOn = (highlighted || canvas.isBusy()) && active;
		int selectedY = 0;

		contentHeight = n * h;
		// bottomPadding is how far the scroll offset runs past the end of the content. It is added
		// to sh so the bar reflects that extra space: content 400, height 200 and offset 250 give
		// sh 450.
		int bottomPadding = scrollOffset - (contentHeight - height);
		int sh = contentHeight;
		if (bottomPadding > 0 && n > 0)
			sh += bottomPadding;
		
		if (sh > height) // bottom space + height of all items
		{
			// When the bar is shown, rows lose the border width. In right-to-left mode they also
			// shift right so the bar fits on the left.
			availWidth -= WidgetPanel.borderWidth;
			rightEdge += Settings.rightToLeft ? WidgetPanel.borderWidth : 0;
		}

		g.setClip(x, y, width, height);
		for (int i=0; i<n; ++i) {
			int y2 = y + i * h - scrollOffset + edgeMargin;
			boolean selected = i == selectedIndex && selectionOn;
			ListItem2 item = (ListItem2)getItem(i);

			// Only rows that overlap the view are drawn. h2 trims a row cut at the top or bottom,
			// and the extra pixel keeps the separator line.
			if (y2 >= y - h && y2 <= y + height)
			{
				int h2;
				if (y2 < y)
					h2 = h + 1 + y2 - y;
				else if (y2 + h + 1 > y + height)
					h2 = y + height - y2;
				else
					h2 = h + 1;

				g.setClip(rightEdge, y2 > y ? y2 : y, width, h2);

				g.setColor(Colors.palette[79]);
				g.drawLine(x, y2+h, x+width, y2+h);

				// skip the top line of the first item
				int topPad = i == 0 ? 0 : 1;
				if (selected)
					DrawUtil.drawGradient(g, x, y2+topPad, width, h - topPad, 75, 76);
				else
					g.setColor(Colors.palette[71]);

				item.paintItem(this, g, selected, rightEdge, y2, availWidth, h);
			}
		}

		Displayable displayable = Lightpilot.getCanvas();
		// The clip is reset to the whole canvas so the scroll bar is not cut by the last row's
		// clip.
		g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());

		// Draw scroll bar
		if (sh > height)
		{
			// The bar length and top scale with height over sh. Height 200 and sh 450 give a bar
			// 88 pixels long.
			int barLen = height * height / sh;
			int barTop = (scrollOffset + edgeMargin) * height / sh;
			if (!Settings.rightToLeft)
				rightEdge += availWidth;

			DrawUtil.drawScrollTrack(g, y, height, rightEdge, barTop, barLen, 80, 81, 82, 83);
		}

		if (showBottomLine) {
			g.setColor(Colors.palette[38]);
			g.drawLine(x, y+height+1, x+width, y+height+1);
		}
	}

	public static int getPreferredHeight(boolean withScrollStyle) {
		// A row is never shorter than 36 pixels.
		return Math.max(getRowPadding(withScrollStyle), 36);
	}

	private static int getRowPadding(boolean withScrollStyle) {
		int h = 5 + WidgetPanel.buttonStyle.lineHeight + 2;
		if (withScrollStyle)
			h += WidgetPanel.scrollStyle.lineHeight + 2;
		return h;
	}

	public void paintItem(ListItem2 item, Graphics g, boolean selected, boolean scrollStyle, int x, int y, int width, int height)
	{
		TextStyle font = WidgetPanel.buttonStyle;
		boolean hasAlt = item.getAltText() != null;
		int tx2 = 0;
		int tx3 = 0;
		int ax = 0;
		int ax2 = 0;

		String str = item.toString();

		// This is the height of the first-line band; the second line and the alt text are drawn at
		// y plus this value.
		int lineHeight = 5 + WidgetPanel.buttonStyle.lineHeight + 2;
		int textY = y + 5;
		// When the padding is below 36, the text moves down by half the gap. A 20-pixel button
		// line gives padding 27 and a 4-pixel shift.
		if (getPreferredHeight(scrollStyle) > getRowPadding(scrollStyle))
			textY += (getPreferredHeight(scrollStyle) - getRowPadding(scrollStyle)) / 2;
		if (enabled && !scrollStyle && lineHeight < 26) {
			textY += (26 - font.lineHeight) / 2;
		}
		int marginLeft = 5;
		// Enabled rows reserve 31 pixels for the icon.
		int tx = x + marginLeft + (enabled ? 31 : 0);
		int maxWidth = x + width - tx - 5;
		// Text is left whole only when the row is selected on a closable canvas, so it can scroll.
		if (!selected || ! canvas.isClosable())
			str = font.truncateToWidth(str, maxWidth);
		int totalWidth = font.getStringWidth(str);

		String str2 = item.getSecondaryText();
		if (scrollStyle) {
			int maxWidth2 = maxWidth;
			// The second line is narrowed by the alt text width plus 10 so the two don't overlap.
			if (hasAlt)
				maxWidth2 -= WidgetPanel.scrollStyle.getStringWidth(item.getAltText()) + 10;
			str2 = WidgetPanel.scrollStyle.truncateToWidth(str2, maxWidth2);
		}

		int tx0, ax0;
		int iconX;
		int iconAnchor;
		if (Settings.rightToLeft) {
			ax0 = 1;
			tx0 = x + marginLeft;
			tx = x + width - marginLeft - 26 - 5 - Math.min(totalWidth, maxWidth);
			ax = x + width - marginLeft - 26 - 5 - totalWidth;
			iconX = x + width - marginLeft;
			iconAnchor = 10;
			if (scrollStyle)
				tx2 = x + width - marginLeft - 26 - 5 - WidgetPanel.scrollStyle.getStringWidth(str2);
			if (hasAlt)
				ax2 = x + marginLeft;
		}
		else {
			ax0 = 0;
			tx0 = tx;
			ax = tx;
			iconX = x + marginLeft;
			iconAnchor = 6;
			if (scrollStyle)
				tx2 = tx;
			if (hasAlt)
				ax2 = x + width - WidgetPanel.scrollStyle.getStringWidth(item.getAltText()) - marginLeft;
		}

		if (item.getStyle() == 1)
			g.setColor(Colors.palette[selected ? 78 : 72]);
		else
			g.setColor(Colors.palette[selected ? 73 : 71]);
			
		// The marquee draws inside a clip, then sets str to null so the normal draw below is
		// skipped.
		if (totalWidth > maxWidth && selected && canvas.isClosable())
		{
			int sw = getMarqueeOffset(totalWidth, maxWidth);
			g.setClip(tx0, y, maxWidth, height);
			font.drawText(g, str, ax0 == 1 ? ax + sw : ax - sw, textY);
			g.setClip(x, y, width, height);
			str = null;
		}
		if (str != null)
			font.drawText(g, str, tx, textY);

		g.setColor(Colors.palette[selected ? 74 : 71]);
		if (enabled)
			item.drawIcon(g, iconX, y + height/2, iconAnchor);

		int yLine2 = y + lineHeight;
		if (scrollStyle)
			WidgetPanel.scrollStyle.drawText(g, str2, tx2, yLine2);
		if (hasAlt)
			WidgetPanel.scrollStyle.drawText(g, item.getAltText(), ax2, yLine2);
	}
}
