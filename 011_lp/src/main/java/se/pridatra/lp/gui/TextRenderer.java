/*
 * Wraps one MIDP Font with a fixed leading and baseline offset, and draws plain, centred, outlined
 * and bubble-framed single-line text with it. The constructor fetches the font and calls
 * updateMetrics, which caches the line height and the pixel width of "..." that truncate and
 * drawBubble rely on. If font or leading are later changed through the public fields,
 * updateMetrics must be called again. Every drawing method sets the font on the Graphics itself,
 * but only drawBubble and drawOutlined set a colour; drawText and drawTextTop draw in whatever
 * colour the caller left set.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.UiUtil;

public final class TextRenderer
{
   public Font font = null;
   /**
    * Font height plus leading, recomputed by updateMetrics.
    */
   public int lineHeight = 0;
   public int baseline = 0;
   public int leading = 0;
   /**
    * Cached pixel width of "...", reserved by truncate before it cuts the text.
    */
   private int ellipsisWidth = 0;


   public TextRenderer(final int family, final int style, final int size, final int leading, final int baseline)
   {
      font = Font.getFont(family, style, size);
      this.leading = leading;
      this.baseline = baseline;

      updateMetrics();
   }


   /**
    * Must run after any change to font or leading, or lineHeight and the truncation width go
    * stale.
    */
   public void updateMetrics()
   {
      lineHeight = font.getHeight() + leading;
      ellipsisWidth = font.stringWidth("...");
   }


   public final int getTextWidth(final String text)
   {
      // A null text counts as zero width, so optional strings can be measured without a check.
      return text == null ? 0 : font.stringWidth(text);
   }


   public final void drawText(final Graphics g, final String text, final int left, final int top)
   {
      if (text != null) {
         g.setFont(font);
         // Anchor 0 is treated by MIDP as TOP|LEFT, so left is the text's left edge and top is
         // shifted by the baseline offset.
         g.drawString(text, left, top + baseline, 0);
      }
   }


   public final int getPaddedWidth(final String text)
   {
      // Adds a fixed 8 px of padding to the measured width.
      return getTextWidth(text) + 8;
   }


   /**
    * Returns the bubble's rectangle, or null when the text is empty; the text must not be null
    * because its length is read. The box is centred horizontally on x and lies entirely above top.
    */
   public final Rect drawBubble(final Graphics g, String text, final int x, final int top, final boolean positionMark, final int maxWidth)
   {
      Rect rect = null;

      if (text.length() > 0) {
         final boolean night = Lightpilot.navigation.isNightMode();
         final int TAGSIZE = 10;
         // Starts with 10 px of horizontal padding; offset is the text's left inset inside the
         // box.
         int width = 10;
         int offset = 5;

         // At least 22 + 3 = 25 px; for example lineHeight 20 gives max(22, 21) + 3 = 25, and
         // lineHeight 30 gives 31 + 3 = 34.
         final int height = Math.max(22, lineHeight + 1) + 3;
         final String pictureBg = Colors.night ? "/trafficCorner_n.png" : "/trafficCorner.png";

         if (positionMark) {
            // The marker needs 2 * 10 + 2 = 22 px, added to both the box width and the text inset
            // so the text starts right of it.
            width += TAGSIZE * 2 + 2;
            offset += TAGSIZE * 2 + 2;
         }

         // Leaves room for the padding so the finished bubble stays within maxWidth.
         text = truncate(text, maxWidth - width);

         width = width + getTextWidth(text);
         // For example a final width of 60 at x = 100 gives left = 70.
         final int left = x - (width / 2);
         final int bubbleTop = top - height;
         rect = new Rect(left, bubbleTop, width, height);

         UiUtil.drawImageFrame(g, left, bubbleTop, width, height, 133, 135, pictureBg);

         if (positionMark) {
            final int side = left + 1 + TAGSIZE + 2;
            UiUtil.drawPositionMarker(g, 90, side, bubbleTop + 2 + height / 2, TAGSIZE, night, true);
         }

         g.setColor(Colors.palette[214]);

         // Centres the text line in the box, shifted 3 px down; height 25 with lineHeight 20 puts
         // the text 5 px below bubbleTop.
         final int textTop = bubbleTop + 3 + (height - lineHeight) / 2;
         drawText(g, text, left + offset, textTop);
      }

      return rect;
   }


   public final void drawTextTop(final Graphics g, final String text, final int left, final int top)
   {
      if (text != null) {
         g.setFont(font);
         // HCENTER|TOP makes left the horizontal centre of the text rather than its left edge.
         g.drawString(text, left, top + baseline, Graphics.HCENTER | Graphics.TOP);
      }
   }


   public final void drawAligned(final Graphics g, final String s, final boolean center, final int left, final int top, final int bgIndex, final int fgIndex)
   {
      // With center false the anchor is 0, i.e. top-left.
      drawOutlined(g, s, center ? Graphics.HCENTER | Graphics.TOP : 0, left, top, bgIndex, fgIndex);
   }


   /**
    * Draws the text in the background colour at all eight one-pixel neighbour offsets, then once
    * in the foreground colour on top, giving a one-pixel outline; both colours are palette
    * indices.
    */
   public final void drawOutlined(final Graphics g, final String text, final int align, final int left, final int top, final int bgIndex, final int fgIndex)
   {
      if (text != null) {
         g.setColor(Colors.palette[bgIndex]);

         final int textTop = top + baseline;

         g.setFont(font);
         g.drawString(text, left + 1, textTop + 1, align);
         g.drawString(text, left + 1, textTop, align);
         g.drawString(text, left + 1, textTop - 1, align);
         g.drawString(text, left, textTop + 1, align);
         g.drawString(text, left, textTop - 1, align);
         g.drawString(text, left - 1, textTop + 1, align);
         g.drawString(text, left - 1, textTop, align);
         g.drawString(text, left - 1, textTop - 1, align);

         g.setColor(Colors.palette[fgIndex]);

         g.drawString(text, left, textTop, align);
      }
   }


   /**
    * Returns the text unchanged when it is null or already fits; otherwise returns a prefix plus
    * "..." that fits within maxWidth.
    */
   public String truncate(String text, final int maxWidth)
   {
      if (text != null) {
         final int len = text.length();
         final int width = font.stringWidth(text);

         if (width > maxWidth) {
            // Estimate length of truncated string by assuming constant
            // character width
            int estWidth = (maxWidth - ellipsisWidth) * len / width;

            // Refine estimation by taking the actual characters of the
            // string into account
            int truncLen = 0;
            int subWidth = font.substringWidth(text, 0, estWidth);
            // A positive delta is how many pixels the estimated prefix overflows; a negative one
            // is spare room.
            int deltaWidth = subWidth - (maxWidth - ellipsisWidth);

            if (deltaWidth > 0) {
               // Drop characters from the end until the overflow is covered
               int adjLen = 1;
               // Grows the dropped tail one character at a time until the tail is at least as wide
               // as the overflow.
               while (font.substringWidth(text, estWidth - adjLen, adjLen) < deltaWidth) {
                  adjLen++;
               }
               truncLen = estWidth - adjLen;
            } else if (deltaWidth < -2) {
               final int missingWidth = deltaWidth * -1;
               int suffixLen = 0;

               // Adds following characters while the run, one character longer, is still narrower
               // than the spare width.
               while (font.substringWidth(text, estWidth, suffixLen + 1) < missingWidth) {
                  suffixLen++;
               }
               truncLen = estWidth + suffixLen;
            } else {
               // Keep the estimated length
               truncLen = estWidth;
            }

            // Strip one trailing space before adding the ellipsis
            if (truncLen > 0 && text.charAt(truncLen - 1) == ' ') {
               truncLen--;
            }

            text = new StringBuffer().append(text.substring(0, truncLen)).append("...").toString();
         }
      }
      return text;
   }
}
