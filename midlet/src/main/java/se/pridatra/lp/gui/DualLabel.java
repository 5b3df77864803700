/*
 * Lays out and draws a boxed label made of a prefix text and an optional suffix tag, using the
 * shared ListScreen.titleStyle painter. layout truncates or splits the texts to fit the width and
 * caches the resulting strings and box geometry; draw paints from that cache relative to a
 * horizontal centre point, so layout must run before draw. When the prefix is too wide it is split
 * at slashes into two lines, and the box grows to two line heights.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

public class DualLabel
{
   /**
    * One line height plus 3 px, or two line heights plus 3 px when a second line exists.
    */
   public int boxHeight;
   private int maxWidth;

   private String prefix, suffix;
   private String firstText, secondText;

   private int tagWidth, tagTop, tagHeight, tagLeft;
   public int boxWidth;
   private int boxLeft;


   /**
    * texts[0] is the prefix and texts[1] the suffix; 10 px are taken off maxWidth for padding.
    */
   public void layout(final String[] texts, int maxWidth, final int middleGap)
   {
      maxWidth = maxWidth - 10;

      final String prefix = texts[0];
      final String suffix = texts[1];

      // Only recompute when the texts or the width have changed
      if (suffix != this.suffix || prefix != this.prefix || maxWidth != this.maxWidth) {
         int suffixWidth = 0;
         final TextPainter renderer = ListScreen.titleStyle;

         this.prefix = prefix;
         this.suffix = suffix;
         this.maxWidth = maxWidth;

         // Truncate suffix
         if (suffix != null) {
            this.suffix = renderer.truncateToWidth(suffix, this.maxWidth);
            suffixWidth = renderer.measureWidth(this.suffix);
         }

         // The suffix and its 10 px padding are taken from the prefix's room: maxWidth 200 with a
         // 40 px suffix leaves 150.
         final int prefixMaxWidth = maxWidth - (suffixWidth > 0 ? suffixWidth + 10 : 0);

         // Truncate prefix
         firstText = this.prefix;
         secondText = null;

         if (firstText != null) {
            // With middleGap 1 the prefix is only truncated on one line and never split.
            if (middleGap == 1) {
               this.firstText = renderer.truncateToWidth(prefix, prefixMaxWidth);
            } else {
               int prefixWidth = renderer.measureWidth(this.firstText);

               // Check if prefix is too long
               if (prefixWidth > prefixMaxWidth) {
                  // Try split prefix on slash
                  int splitIndex = this.firstText.lastIndexOf('/');

                  // Each pass splits at the last slash, dropping one character before it and one
                  // after it: "A / B / C" gives "A / B" and "C", and a second pass gives "A" and
                  // "B / C", since the second line is always cut from the whole prefix.
                  while (prefixWidth > prefixMaxWidth && splitIndex != -1) {
                     firstText = prefix.substring(0, Math.max(splitIndex - 1, 0));
                     secondText = prefix.substring(Math.min(splitIndex + 2, prefix.length()));

                     // Split again at the previous slash of the first line
                     splitIndex = this.firstText.lastIndexOf('/');
                     prefixWidth = renderer.measureWidth(this.firstText);
                  }

                  if (splitIndex == -1 && prefixWidth > prefixMaxWidth) {
                     // No split fits: truncate the whole prefix, on the first line
                     // without a suffix, on the second line with one
                     if (this.suffix == null) {
                        this.firstText = renderer.truncateToWidth(prefix, this.maxWidth);
                        this.secondText = null;
                     } else {
                        this.firstText = null;
                        this.secondText = renderer.truncateToWidth(prefix, this.maxWidth);
                     }
                  } else {
                     // A split that fits still has its second line truncated to the full width.
                     if (this.secondText != null) {
                        this.secondText = renderer.truncateToWidth(this.secondText, this.maxWidth);
                     }
                  }
               }
            }
         }

         // Calculate final dimensions
         final int leftWidth = firstText != null ? renderer.measureWidth(firstText) + 10 : 0;
         // The first row holds the padded prefix plus the suffix and its 10 px padding; the wider
         // of that and the padded second line sets the box width.
         final int leftPlusSuffixWidth = leftWidth + suffixWidth + (suffix != null ? 10 : 0);
         final int totalwidth = Math.max(leftPlusSuffixWidth, secondText != null ? renderer.measureWidth(secondText) + 10 : 0);

         final int midWidth = totalwidth / 2;
         boxHeight = secondText == null ? renderer.lineHeight + 3 : renderer.lineHeight * 2 + 3;

         // Set box and tag bounds
         if (this.prefix != null) {
            // The tag starts at the box's left edge and spans the whole box only when the prefix
            // moved entirely to the second line under a suffix.
            tagLeft = -midWidth;

            if (this.suffix != null && firstText == null && secondText != null) {
               tagWidth = totalwidth - 1;
            } else {
               tagWidth = (suffixWidth > 0 ? suffixWidth + 10 : 0) - 1;
            }
         } else {
            // Without a prefix the tag spans the whole box.
            tagLeft = -midWidth;
            tagWidth = totalwidth - 1;
         }

         // Box and tag lefts are negative offsets, so the left passed to draw is the box's
         // horizontal centre.
         boxLeft = -midWidth;
         boxWidth = totalwidth - 1;
      }
   }

   /**
    * Draws nothing when there is neither a first line nor a suffix; otherwise fills the box, then
    * the tag with its border and text, then the box border and the prefix lines.
    */
   public void draw(final Graphics g, final int left, final int top)
   {
      final TextPainter renderer = ListScreen.titleStyle;

      if (firstText != null || suffix != null) {
         final int bottom = top + boxHeight;

         if (suffix != null) {
            tagTop = bottom - boxHeight;

            if (secondText != null) {
               // With a second line the tag covers only the first row.
               tagHeight = boxHeight - renderer.lineHeight - 2;
            } else {
               tagHeight = boxHeight;
            }
         }

         g.setColor(Colors.palette[206]);
         g.fillRect(left + boxLeft, top, boxWidth, boxHeight);

         // Background and border for suffix
         if (suffix != null) {
            g.setColor(Colors.palette[207]);
            g.fillRect(left + tagLeft, tagTop, tagWidth, tagHeight);

            g.setColor(Colors.palette[204]);
            g.drawRect(left + tagLeft, tagTop, tagWidth, tagHeight);

            g.setColor(Colors.palette[205]);

            renderer.drawText(g, suffix, left + tagLeft + 5, tagTop + 3);
         }

         g.setColor(Colors.palette[204]);
         g.drawRect(left + boxLeft, top, boxWidth, boxHeight);

         g.setColor(Colors.palette[205]);

         // Paint prefix text
         if (firstText != null) {
            // With a suffix, the first line starts just right of the tag.
            renderer.drawText(g, firstText, (suffix != null ? left + tagLeft + tagWidth + 1 : left + boxLeft) + 5, top + 3);
         }

         // Paint second line of the prefix text
         if (secondText != null) {
            renderer.drawText(g, secondText, left + boxLeft + 5, top + 3 + renderer.lineHeight);
         }
      }
   }
}
