/*
 * Wraps a MIDP Font with a line height and a baseline offset that is added to y in every draw
 * call. It offers width measuring, plain and top-centered drawing, outlined drawing and truncation
 * with "...". The outlined draw paints the text eight times in the background color around the
 * target point, then once in the foreground color.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

public final class TextFont
{
  public Font font;
  public int ascent;
  public int baseline;

  public TextFont(int face, int style, int size, int extraLeading, int baselineAdjust)
  {
    font = null;
    ascent = 0;
    baseline = 0;
    font = Font.getFont(face, style, size);
    // ascent holds the font's full height plus extraLeading, not the font's own ascent.
    ascent = font.getHeight() + extraLeading;
    baseline = baselineAdjust;
  }

  public final int textWidth(String s)
  {
    return font.stringWidth(s);
  }

  public final void drawText(Graphics g, String s, int x, int y)
  {
    g.setFont(font);
    g.drawString(s, x, y + baseline, 0);
  }

  public final void drawTextTop(Graphics g, String s, int x, int y)
  {
    g.setFont(font);
    g.drawString(s, x, y + baseline, Graphics.TOP | Graphics.HCENTER);
  }

  public final void drawOutlinedText(Graphics g, String text, boolean center, int x, int y, int backgroundColor, int color)
  {
    g.setColor(Skin.colors[backgroundColor]);
    // Centered text is anchored at its top, and other text at its bottom-left.
    int anchor = center ? Graphics.TOP | Graphics.HCENTER : Graphics.BOTTOM | Graphics.LEFT;
    y += baseline;

    g.setFont(font);
    // These eight one-pixel offsets around (x, y) build the halo that the final foreground copy
    // sits on.
    g.drawString(text, x+1, y+1, anchor);
    g.drawString(text, x+1, y, anchor);
    g.drawString(text, x+1, y-1, anchor);

    g.drawString(text, x, y+1, anchor);
    g.drawString(text, x, y-1, anchor);

    g.drawString(text, x-1, y+1, anchor);
    g.drawString(text, x-1, y, anchor);
    g.drawString(text, x-1, y-1, anchor);

    g.setColor(Skin.colors[color]);
    g.drawString(text, x, y, anchor);
  }

  public String truncateText(String text, int maxWidth)
  {
    if (font.stringWidth(text) > maxWidth) {
      // Room is kept for the "..." suffix. The loop then starts two characters short of the full
      // text and drops characters until the prefix fits.
      maxWidth -= font.stringWidth("...");
      int i = text.length() - 2;
      while (font.substringWidth(text, 0, i) > maxWidth) i--;
      text = text.substring(0, i) + "...";
    }
    return text;
  }
}
