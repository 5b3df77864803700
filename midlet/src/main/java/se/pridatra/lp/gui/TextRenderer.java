package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.MapUtil;

/**
 * Provides simplified text rendering which handles truncation, outlines and different types of formatting.
 */
public final class TextRenderer 
{
	public Font font = null;
	public int lineHeight = 0;
	public int baseline = 0;
	public int lineSpacing = 0;
	
	private int ellipsisWidth = 0;
	
	public TextRenderer(int face, int style, int size, int lineSpacing, int baseOffset)
	{
		font = Font.getFont(face, style, size);		
		this.lineSpacing = lineSpacing;
		this.baseline = baseOffset;	
		
		recalcMetrics();
	}
	
	/**
	 * Call this again after changing font or lineSpacing, because lineHeight and the ellipsis
	 * width are cached here.
	 */
	public void recalcMetrics()
	{
		lineHeight = font.getHeight() + lineSpacing;	
		ellipsisWidth = font.stringWidth("...");
	}
	
	/**
	 * Returns the width of a string.
	 * @param text - the string
	 * @return the width of the string
	 */
	public final int measureWidth(String text)
	{
		return text == null ? 0 : font.stringWidth(text);
	}
	
	/**
	 * Paints simple text
	 * @param g The {@link Graphics} object to use for rendering
	 * @param text The text to render
	 * @param x - x coordinate
	 * @param y - y coordinate
	 */
	public final void drawText(Graphics g, String text, int x, int y)
	{
		if (text != null)
		{
			g.setFont(font);
			// Anchor 0 means TOP|LEFT in MIDP. baseline adds a fixed vertical offset to every
			// draw.
			g.drawString(text, x, y + baseline, 0);
		}
	}

	/**
	 * Returns a padded length of a string
	 * @param text - the string
	 * @return the width of the string
	 */
	public final int measurePadded(String text)
	{
		return measureWidth(text) + 8;
	}
	
	/**
	 * Draws a callout box
	 * @param g Graphics object
	 * @param text Label to draw
	 * @param boxCenterX horizontal center of the box
	 * @param bottomY bottom edge of the box
	 * @param drawIcon whether an icon is drawn before the text
	 * @param availableWidth maximum width of the box
	 * @return A Rect object describing the callout box
	 */
	public final Rect drawCallout(Graphics g, String text, int boxCenterX, int bottomY,
								  boolean drawIcon, int availableWidth)
	{
	    // text must be non-null. An empty string draws nothing and returns null.
	    if (text.length() > 0)
	    {
	        boolean navigating = Lightpilot.navigation.isNavigating();
	        int iconWidth = 10 * 2;
	        
	    	// 5 px of padding on each side, or 27 px left and 5 px right with an icon.
	    	int paddingWidth = 10;
	        int textLeft = 5;
	        int calloutBoxHeight = 22;
	        // The box is at least 22 px, taller if the font needs it, plus 3 px.
	        calloutBoxHeight = Math.max(calloutBoxHeight, lineHeight + 1);
	        int calloutHeight = calloutBoxHeight + 3;
	        String calloutCornerImage = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";
	        
	        if (drawIcon)
	        {
	            paddingWidth += iconWidth + 2;  // 10 + 20 + 2
	            textLeft += iconWidth + 2;  // 5 + 20 + 2
	        }
	        
	        int boxY = bottomY - calloutHeight;
	        String calloutText = truncateText(text, availableWidth - paddingWidth);
	        int width = paddingWidth + measureWidth(calloutText);
	        int boxX = boxCenterX - (width / 2);
	        
	        MapUtil.drawSmallFrame(g, boxX, boxY, width, calloutHeight, 
	                       140, 142, 
	                       calloutCornerImage);
	        
	        if (drawIcon)
	        {
	        	MapUtil.drawCarMarker(g, 90, 
	        				   boxX + 1 + 10 + 2, 
	        				   boxY + 2 + calloutHeight / 2, 
	        				   10, navigating, true);
	        }
	        
	        g.setColor(Colors.palette[227]);
	        drawText(g, calloutText, boxX + textLeft, boxY + 3 + (calloutHeight - lineHeight) / 2);                         
	        return new Rect(boxX, boxY, width, calloutHeight);
	    }
	    return null;
	}
	
	/**
	 * Paints text horizontally centered on x.
	 * @param g The {@link Graphics} object to use for rendering
	 * @param text The text to render
	 * @param x - x coordinate
	 * @param y - y coordinate
	 */
	public final void drawCentered(Graphics g, String text, int x, int y)
	{
		if (text != null)
		{
			g.setFont(font);
			g.drawString(text, x, y + baseline, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Paints outlined text. If the text fits within the given space it is centered on x,
	 * otherwise it is drawn with the default anchor.
	 * @param g The {@link Graphics} object to use for rendering
	 * @param text The text to render
	 * @param fits If true if the text fits within the space considered by the caller
	 * @param x - x coordinate
	 * @param y - y coordinate
	 * @param outlineColor - the color of the outline
	 * @param textColor - the color of the text
	 */
	public final void drawTextAligned(Graphics g, String text, boolean fits, int x, int y, 
									  int outlineColor, int textColor)
	{
		drawOutlinedText(g, text, fits ? Graphics.HCENTER | Graphics.TOP : 0, 
						 x, y, outlineColor, textColor);
	}

	/**
	 * Paints text with an outline.
	 * @param g The {@link Graphics} object to use for rendering
	 * @param text The text to render
	 * @param anchor - the anchor point of the text, see {@link Graphics}
	 * @param x - x coordinate
	 * @param y - y coordinate
	 * @param outlineColor - the color of the outline
	 * @param textColor - the color of the text
	 */
	public final void drawOutlinedText(Graphics g, String text, int anchor, int x, int y, 
									   int outlineColor, int textColor)
	{
		if (text != null)
		{
			// outlineColor and textColor are indexes into Theme.colors.
			g.setColor(Colors.palette[outlineColor]);
			y += baseline;
	    	g.setFont(font);
			// Eight copies offset by one pixel form a 1 px ring in outlineColor. The last draw
			// puts the text on top.
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x + 1, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y + 1, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.setColor(Colors.palette[textColor]);
			g.drawString(text, x, y, anchor);
		}	   			
	}
	
	/**
	 * Truncates text to fit within a given space, brute force & inaccurate.
	 * @param text the text to truncate
	 * @param width the available width
	 * @return A truncated string
	 */
	public String truncateText(String text, int width)
	{
		if (text != null)
		{
		    try
		    {
		    	int length = text.length();
		    	int origWidth = font.stringWidth(text);
		    	
		    	if (origWidth > width)
		    	{
		    	    // Estimates the kept length proportionally. For example, 40 chars at 200 px
		    	    // truncated to 100 px with a 12 px ellipsis keeps 40 * 88 / 200 = 17 chars.
		    	    // Characters are then dropped from the end until the overshoot is covered.
		    	    width -= ellipsisWidth;
		    	    length = (length * width) / origWidth;
		    	    origWidth = font.substringWidth(text, 0, length);
		    	    int diff = origWidth - width;
		    	    
		    	    if (diff > 0)
		    	    {
		    	        int charsToReduce = 1;
		    	        while (font.substringWidth(text, length - charsToReduce, 
		    	                                   charsToReduce++) < diff);
		    	        length -= charsToReduce - 1; 
		    	    }
		    	    else if (diff < -2)
		    	    {
	    	    	    diff *= -1;
		    	        int charsToAdd = 0;
		    	        while (font.substringWidth(text, length, charsToAdd++ + 1) < diff);
		    	        length += charsToAdd - 1;
		    	    }
		    	    
		    	    // It's ugly if it ends with a space
			    	if (length > 0 && text.charAt(length - 1) == ' ')
			    		length -= 1;
			    		
			    	// In right-to-left mode the ellipsis goes first, but the leading characters
			    	// are still the ones kept.
			    	if (!Settings.getLocale().rightToLeft)
				    	text = text.substring(0, length) + "...";
				    else
			    	    text = "..." + text.substring(0, length);
		    	}
	    	
		    	return text;
		    } 
		    catch (StringIndexOutOfBoundsException ex) 
		    { 
		    	// If width is below the ellipsis width, the computed length is zero or negative
		    	// and substringWidth throws. The text then comes back untruncated, since it is
		    	// only reassigned after a successful substring.
		    	return text; 
		    }
		}
		return text;
	}
}
