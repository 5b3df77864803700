package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Resources;

/**
 * Provide functionality for rendering text, optionally with
 * an outline.
 */
public final class TextRenderer
{
/** This is the font that will be used for every rendering of text */
public Font font = null;

/** Height in pixels */
public int lineHeight = 0;

/** Offset in pixels to where the baseline of text should be */
public int baselineOffset = 0;

/**
 * Create a new TextRenderer. The extra height is added to the font height
 * to give the line height.
 */
public TextRenderer(int face, int style, int size,
                    int extraHeight, int baselineOffset)
{
    font = Font.getFont(face, style, size);
    lineHeight = font.getHeight() + extraHeight;
    this.baselineOffset = baselineOffset;
}

public final int measureWidth(String aStr)
{
    return font.stringWidth(aStr);
}

/**
 * Render text at the specified location, shifted by the baseline offset.
 */
public final void drawText(Graphics g, String s, int x, int y)
{
    g.setFont(font);
    // MIDP treats anchor 0 as TOP | LEFT, so y is the top of the text before the baseline offset
    // is added.
    g.drawString(s, x, y + baselineOffset, 0);
}


public final void drawCentered(Graphics g, String s, int x, int y)
{
    g.setFont(font);
    g.drawString(s, x, y + baselineOffset, Graphics.TOP | Graphics.HCENTER);
}

/**
 * Draw text with an outline in one color and the interior in another.
 */
public final void drawOutlinedText(Graphics g, String s, boolean centered,
                                   int x, int y, int outline, int fill)
{
    
    g.setColor(Resources.colors[outline]);
    // Non-centered outlined text is anchored at the bottom, unlike drawText, so there y refers to
    // the bottom edge.
    int base = centered ? (Graphics.TOP | Graphics.HCENTER) :
                        (Graphics.BOTTOM | Graphics.LEFT);

    // Move y to baseline
    y += baselineOffset;

    g.setFont(font);
    // Eight copies offset by one pixel in every direction form the outline. The fill is drawn last
    // so it sits on top.
    g.drawString(s, x + 1, y + 1, base);
    g.drawString(s, x + 1, y, base);
    g.drawString(s, x + 1, y - 1, base);
    g.drawString(s, x, y + 1, base);
    g.drawString(s, x, y - 1, base);
    g.drawString(s, x - 1, y + 1, base);
    g.drawString(s, x - 1, y, base);
    g.drawString(s, x - 1, y - 1, base);

    // Render the interior
    g.setColor(Resources.colors[fill]);
    g.drawString(s, x, y, base);

}

public String truncate(String aString, int maxWidth)
{
    if (font.stringWidth(aString) > maxWidth)
    {
        int availWidth = maxWidth - font.stringWidth("...");
        // Starts two characters short, since the whole string is known not to fit. Each pass drops
        // one more character until the prefix plus "..." fits in maxWidth.
        int i = aString.length() - 2;
        while (font.substringWidth(aString, 0, i) > availWidth)
        {
            --i;
        }
        return aString.substring(0, i) + "...";
    }
    else
    {
        return aString;
    }
}
}
