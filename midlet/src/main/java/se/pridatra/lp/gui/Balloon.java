/*
 * Lays out and paints a bubble that holds a location text, with an optional label tab on its left.
 * layoutText takes text[0] as the location and text[1] as the label, truncates the label, and then
 * fits the location. Type 1 truncates it to one line, while other types split it into two lines at
 * '/' separators and fall back to truncation. The method fixes the bubble's width, height and x so
 * that it is centered on centerX. paint then draws the background, label box, border, shadow and
 * text at a given y, using the ListScreen.scrollMetrics font and Skin colors 86 to 90.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

public class Balloon {
  private int x, labelX, labelY;
  private int width, labelWidth, labelHeight;
  public int height;

  private String topText, bottomText;
  private String label, source;

  void layoutText (String[] text, int maxWidth, int centerX, int type) {
    String top = text[0];
    String bottom = text[1];
    // Repeated calls with the same string objects skip the layout. The check compares references,
    // not contents.
    if (bottom == label && top == source) return;

    TextPainter font = ListScreen.scrollMetrics;

    int labelWidth = 0;
    source = top;
    label = bottom;
    if (label != null) {
      label = font.truncateToWidth(label, maxWidth);
      labelWidth = font.measureWidth(label);
    }
    // The label sits beside the top line, so its width plus 10 pixels of padding is taken from the
    // width that line may use.
    int lablePadding = labelWidth > 0 ? labelWidth + 10 : 0;
    maxWidth -= lablePadding;

    topText = source;
    bottomText = null;
    if (topText != null) {
      if (type == 1) {
        // Truncate text
        topText = font.truncateToWidth(source, maxWidth);
      } else {
        // Attempt to fit location in two lines
        int textWidth = font.measureWidth(topText);
        if (textWidth > maxWidth) {
          // Each pass splits at the last '/'. The text before it, minus one character, becomes the
          // top line, and the text from two characters after it becomes the bottom line. For "A /
          // B / C" the first pass gives top "A / B" and bottom "C". If that is still too wide, the
          // next pass gives "A" and "B / C".
          int index = topText.lastIndexOf('/');
          while (textWidth > maxWidth && index != -1) {
            topText = source.substring(0, Math.max(index - 1, 0));
            bottomText = source.substring(Math.min(index + 2, source.length()));
            index = topText.lastIndexOf('/');
            textWidth = font.measureWidth(topText);
          }

          // When no split makes the top line fit, the whole source is truncated using the full
          // width, with the padding added back. It goes on the top line when there is no label, or
          // under the label otherwise.
          if (index == -1 && textWidth > maxWidth) {
            if (label == null) {
              topText = font.truncateToWidth(source, maxWidth + lablePadding);
              bottomText = null;
            } else {
              topText = null;
              bottomText = font.truncateToWidth(source, maxWidth + lablePadding);
            }
          } else { 
            // The bottom line runs under the label too, so it may use the full width.
            if (bottomText != null) bottomText = font.truncateToWidth(bottomText, maxWidth + lablePadding);
          }
        }
      }
    }

    // The top row is the label plus the top line, each with 10 pixels of margin. The bubble width
    // is the wider of that row and the bottom line plus 10.
    int width3 = topText  != null ? font.measureWidth(topText)  + 10 : 0,
        width4 = labelWidth
        + (topText   != null ? width3     : 0)
        + (label != null ? 10         : 0),
        width2 = bottomText   != null ? font.measureWidth(bottomText) + 10 : 0;

    width = Math.max(width4, width2);
    int halfWidth = width / 2;
    x = centerX - halfWidth;

    // Layout for label
    height = bottomText == null ? font.lineHeight + 1 : (2 * font.lineHeight + 1);
    // With no location, or with a label whose location was moved to the second line, the label box
    // spans the whole bubble width. Otherwise it is as wide as the label plus padding.
    if (source != null) {
      labelX = x;
      if (label != null && topText == null && bottomText != null) {
        this.labelWidth = width - 1;
      } else {
        this.labelWidth = (labelWidth > 0 ? labelWidth + 10 : 0) - 1;
      }
    } else {
      labelX = x;
      this.labelWidth = width - 1;
    }
    x = centerX - halfWidth;
    // Graphics.drawRect covers width+1 pixels, so one is taken off here to make the outline match
    // the computed width.
    width--;
  }

  void paint (Graphics g, int y)
  {
    TextPainter font = ListScreen.scrollMetrics;
    // Draws nothing when there is neither a top line nor a label.
    if (topText != null || label != null) {
      int right = y  + height;
      if (label != null) {
        labelY = right - height;
        if (bottomText != null) {
          // With two lines, the label box covers only the top line. With one line, it takes the
          // full height.
          labelHeight = height - font.lineHeight - 2;
        } else {
          labelHeight = height;
        }
      }

      // Background color
      g.setColor(Skin.colors[88]);
      g.fillRect(x, y, width, height);

      if (label != null) {
        g.setColor(Skin.colors[89]);
        g.fillRect(labelX, labelY, labelWidth, labelHeight);
        g.setColor(Skin.colors[86]);
        g.drawRect(labelX, labelY, labelWidth, labelHeight);

        g.setColor(Skin.colors[87]);
        font.drawText(g, label, labelX + 5, labelY + 2);
      }

      // Border
      g.setColor(Skin.colors[86]);
      g.drawRect(x, y, width, height);

      // Shadow
      g.setColor(Skin.colors[90]);
      // The shadow is a one-pixel line just right of and below the border.
      g.drawLine(x + width + 1, y     + 1, x + width + 1, y  + height + 1);
      g.drawLine(x +     1, y  + height + 1, x + width + 1, y  + height + 1);

      // Text
      g.setColor(Skin.colors[87]);
      // When there is a label, the top line starts after the label box, inset by 5 pixels.
      if (topText   != null) font.drawText(g, topText,   (label != null ? labelX + labelWidth + 1 : x) + 5,  y + 2);
      if (bottomText   != null) font.drawText(g, bottomText,   x + 5, y + 2 + font.lineHeight);
    }
  }
}
