/*
 * Wraps one font with line metrics and draws text with it: plain, centred, outlined, or inside a
 * framed label box with an optional car icon, cut with an ellipsis to fit. computeMetrics derives
 * lineHeight and the ellipsis width from the font and heightDiff. It must run again if either
 * changes, because truncateToWidth and drawLabelBox read the cached values. baselineOffset is
 * added to every y passed to a draw call.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ScreenRect;

public final class TextStyle
{

	public Font font = null;
	public int lineHeight = 0;
	public int baselineOffset = 0;
	public int heightDiff = 0;
	
	private int ellipsisWidth = 0;

	
	public TextStyle(int face, int style, int size, int diff, int offset)
	{
		font = Font.getFont(face, style, size);
		heightDiff = diff;
		baselineOffset = offset;
		computeMetrics();
	}

	
	public String toString()
	{
		return "font: " + font.toString() + " heightDiff: " + heightDiff + " offset: " + baselineOffset;
	}
	

	public void computeMetrics()
	{
		lineHeight = font.getHeight() + heightDiff;
		ellipsisWidth = font.stringWidth("...");
	}
	

	public final int getStringWidth(String s)
	{
		return (s == null) ? 0 : font.stringWidth(s);
	}
	
	
	public final void drawText(Graphics g, String text, int x, int y)
	{
		if (text != null)
		{
			g.setFont(font);
			// Anchor 0 is treated by MIDP as top-left.
			g.drawString(text, x, y + baselineOffset, 0);
		}
	}
	

	public final int getPaddedWidth(String text)
	{
		// Null text gives 8.
		return getStringWidth(text) + 8;
	}
	

	public final ScreenRect drawLabelBox(Graphics g, String text, int centreX, int bottomY, boolean romb, int maxWidth)
	{
		// Empty text draws nothing and returns null.
		if (text.length() > 0)
		{
			final boolean atnavig = Lightpilot.navigation.isNavigating();
			final int ICON_SIZE = 12;
			
			int topX = 10;
			// The box is at least 29 px high: lineHeight 20 gives 29, and lineHeight 30 gives 34.
			final int bHeight = Math.max(26, lineHeight + 1) + 3;
			int textX = 5;
			
			String bkgnd = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";
			
			if (romb)
			{
				// With the icon, the box's width padding grows from 10 to 36 px and the text moves
				// from 5 to 31 px.
				topX += ICON_SIZE * 2 + 2;
				textX += ICON_SIZE * 2 + 2;
			}
			
			int topY = bottomY - bHeight;
			// The text is cut to the width left after the padding, and the box is centred on
			// centreX with its bottom at bottomY.
			text = truncateToWidth(text, maxWidth - (topX));
			final int bWidth = topX + getStringWidth(text);
			final int rectX = centreX - bWidth / 2;

			DrawUtil.drawButtonBox(g, rectX, topY, bWidth, bHeight, 1, 140, 142, bkgnd);
				
			if (romb)
				DrawUtil.drawCarIcon(g, 90, rectX + 1 + ICON_SIZE + 2, topY + 2 + bHeight / 2, ICON_SIZE, atnavig, true);

			g.setColor(Colors.palette[227]);
			drawText(g, text, rectX + textX, topY + 3 + (bHeight - lineHeight) / 2);
			
			return new ScreenRect(rectX, topY, bWidth, bHeight);
		}
		
		return null;
	}

	
	public final void drawTextCentered(Graphics g, String text, int x, int y)
	{
		if (text != null)
		{
			g.setFont(font);
			g.drawString(text, x, y + baselineOffset, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	
	public final void drawTextAligned(Graphics g, String text, boolean centered, int x, int y, int outStyle, int inStyle)
	{
		drawOutlinedText(g, text, centered ? (Graphics.HCENTER | Graphics.TOP) : 0, x, y, outStyle, inStyle);
	}
	

	public final void drawOutlinedText(Graphics g, String text, int anchor, int x, int y, int outStyle, int inStyle)
	{
		if (text != null)
		{
			// Drawing the text at the eight one-pixel offsets in outStyle, then once on top in
			// inStyle, gives a one-pixel outline.
			g.setColor(Colors.palette[outStyle]);
			
			int adjustedY = y + baselineOffset;
			
			g.setFont(font);
			g.drawString(text, x + 1, adjustedY + 1, anchor);
			g.drawString(text, x + 1, adjustedY, anchor);
			g.drawString(text, x + 1, adjustedY - 1, anchor);
			g.drawString(text, x, adjustedY + 1, anchor);
			g.drawString(text, x, adjustedY - 1, anchor);
			g.drawString(text, x - 1, adjustedY + 1, anchor);
			g.drawString(text, x - 1, adjustedY, anchor);
			g.drawString(text, x - 1, adjustedY - 1, anchor);
			
			g.setColor(Colors.palette[inStyle]);
			
			g.drawString(text, x, adjustedY, anchor);
		}
	}
	

	public String truncateToWidth(String tempString, int availableWidth)
	{
		// Null text or a width below 1 comes back unchanged, as does text that already fits.
		if (tempString != null && availableWidth >= 1)
		{
			try
			{
				final int totalLen = tempString.length();
				final int currentWidth = font.stringWidth(tempString);
				
				if (currentWidth > availableWidth)
				{
					final int xRightEdge = availableWidth - ellipsisWidth;
					// The first split guess is proportional to width: 40 chars that are 200 px
					// wide, with 100 px available and a 12 px ellipsis, give 40 * 88 / 200 = 17
					// chars.
					int splitIndex = totalLen * xRightEdge / currentWidth;
					final int widthAtSplit = font.substringWidth(tempString, 0, splitIndex);
					int offendingLetters = widthAtSplit - xRightEdge;
					
					// If the guess is too wide, characters are dropped from its end until their
					// width covers the excess. If it is more than 2 px short, characters are added
					// while they fit the gap.
					if (offendingLetters > 0)
					{
						// we need to cut excess characters
						int cutOffset = 1;
						int graphicalWidth = 1;
						
						while (true)
						{
							graphicalWidth = font.substringWidth(tempString, splitIndex - cutOffset, cutOffset);
							// we're done
							if (graphicalWidth >= offendingLetters)
								break;
							cutOffset++;
						}
						
						splitIndex = splitIndex - cutOffset;
					} else if (offendingLetters < -2)
					{
						// we need to add more characters
						int addOffset = 0;
						
						while (font.substringWidth(tempString, splitIndex, addOffset + 1) <= -offendingLetters)
							addOffset++;
						
						splitIndex = splitIndex + addOffset;
					}
					
					// One trailing space before the ellipsis is dropped.
					if (splitIndex > 0 && tempString.charAt(splitIndex - 1) == ' ')
						splitIndex--;
										
					// With right-to-left text, the ellipsis goes in front of the kept part.
					if (!Settings.rightToLeft)
						tempString = tempString.substring(0, splitIndex) + "...";
					else
						tempString =  "..." + tempString.substring(0, splitIndex);
				}
			} catch (StringIndexOutOfBoundsException s)
			{
				// An out-of-range index returns the text untruncated, for example when
				// availableWidth is narrower than the ellipsis.
				return tempString;
			}
		}
		
		return tempString;
	}
	
	
}
