/*
 * Wraps an MIDP Font with a line height (font height plus padding) and a vertical offset, and
 * draws plain, centered, boxed and outlined text with it. Each draw method sets the font on the
 * Graphics and adds yOffset to y.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;

public final class TextPainter
{

	public Font font = null;
	public int lineHeight = 0;
	public int yOffset = 0;
	public int padding = 0;


	public TextPainter(int face, int style, int size, int padding, int yOffset)
	{
		font = Font.getFont(face, style, size);
		lineHeight = font.getHeight() + padding;
		this.padding = padding;
		this.yOffset = yOffset;
	}

	public final int measureWidth(String text)
	{
		// Null text measures 0.
		return text == null ? 0 : font.stringWidth(text);
	}

	public final void drawText(Graphics g, String text, int x, int y)
	{
		if (text == null)
		{
			return;
		}
		g.setFont(font);
		g.drawString(text, x, y + yOffset, 0);
	}

	/**
	 * x is the badge's center and the return value its height, or 0 for empty text. Example: text
	 * 20 wide gives a 24 wide box from x-12, with the text at x-9.
	 */
	public final int drawBadge(Graphics g,
			String text,
			int x,
			int y,
			boolean style)
	{
		int height = 0;
		if (text.length() > 0)
		{
			int width = measureWidth(text) + 4;
			height = lineHeight + 1;
			x -= width / 2;
			if (style)
			{
				NavigationUtils.drawBorderedBox(g, x, y, width, height, 109, 111, 112);
				g.setColor(Skin.palette[110]);
			}
			else
			{
				NavigationUtils.drawBorderedBox(g, x, y, width, height, 113, 115, 116);
				g.setColor(Skin.palette[114]);
			}
			drawText(g, text, x + 3, y + 2);
		}
		return height;
	}

	public final void drawCentered(Graphics g, String text, int x, int y)
	{
		if (text == null)
		{
			return;
		}
		g.setFont(font);
		g.drawString(text, x, y + yOffset, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawOutlinedText(Graphics g,
			String text,
			boolean center,
			int x,
			int y,
			int outlineColor,
			int textColor)
	{
		if (text == null)
		{
			return;
		}
		g.setColor(Skin.palette[outlineColor]);
		// Centered text is anchored at its top, other text at its bottom-left, so y means a
		// different edge.
		int flags = center ? Graphics.TOP | Graphics.HCENTER
						: Graphics.BOTTOM | Graphics.LEFT;
		y += yOffset;
		g.setFont(font);
		// Eight copies shifted one pixel around the text form the outline before the text is drawn
		// on top.
		g.drawString(text, x + 1, y + 1, flags);
		g.drawString(text, x + 1, y, flags);
		g.drawString(text, x + 1, y - 1, flags);
		g.drawString(text, x, y + 1, flags);
		g.drawString(text, x, y - 1, flags);
		g.drawString(text, x - 1, y + 1, flags);
		g.drawString(text, x - 1, y, flags);
		g.drawString(text, x - 1, y - 1, flags);
		// center
		g.setColor(Skin.palette[textColor]);
		g.drawString(text, x, y, flags);
	}

	public String truncateToWidth(String text, int width)
	{
		if (text != null && width < font.stringWidth(text))
		{
			int end;
			// width left for the text in front of '...'
			int nw = width - font.stringWidth("...");
			// Only runs when the text is too wide, so at least two characters are always cut; the
			// loop shrinks the prefix until it fits before the "...", down to none.
			end = Math.max(0, text.length() - 2);
			for (; end > 0 && font.substringWidth(text, 0, end) > nw; end--)
			{
			}
			if (end > 0 && text.charAt(end - 1) == ' ')
			{
				end--;
			}
			text = text.substring(0, end) + "...";
		}
		return text;
	}

}
