/*
 * Lays out and draws a boxed text with an optional tag box at its left, moving over-wide text onto
 * a second line. setText measures with ListScreen.scrollMetrics and stores offsets relative to the
 * label centre, so drawBalloon must run after it. Repeated calls with the same strings, compared
 * by reference, and the same width skip the work.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

/**
 * Balloon label.
 * Shows a text and optional label box.
 */
public class BalloonLabel
{
   private String leftText;
   private String rightText;
   private int arrowX;
   private int leftX;
   private int textY;
   private int arrowWidth;
   private int arrowHeight;
   private String rightLabel;
   private String fullText;
   private int maxTextWidth;
   /**
    * Set by setText; boxWidth is one less than the measured total width.
    */
   public int boxWidth;
   public int boxHeight;

   /**
    * Set label to display.
    * @param breakPolicy    1 truncates the text, otherwise it is split at the last slash.
    */
   public void setText(String[] text, int maxWidth, int breakPolicy)
   {
      // A 10 pixel margin is taken from the given width for every later measurement.
      maxWidth -= 10; 
      String b = text[0];
      String l = text[1];

      // The strings are compared by reference, so an equal but new string still triggers a full
      // re-measure.
      if (l != rightLabel || b != fullText || maxWidth != maxTextWidth) {
         TextPainter style = ListScreen.scrollMetrics;

         fullText = b;
         rightLabel = l;
         maxTextWidth = maxWidth;

         int rightX = 0;
         if (rightLabel != null) {
            rightLabel = style.truncateToWidth(rightLabel, maxTextWidth);
            rightX = style.measureWidth(rightLabel);
         }

         // Text beside the tag gets the width left after the tag and a 10 pixel gap. Without a tag
         // it gets the full width.
         int wrapWidth = maxTextWidth - (rightX > 0 ? rightX + 10 : 0); 

         leftText = fullText;
         rightText = null;
         if (leftText != null) { 
            // Wrap text in limited width
            if (breakPolicy == 1) {
               // Show only the left part
               leftText = style.truncateToWidth(fullText, wrapWidth);
            } else {
               // Break at last slash
               int textWidth = style.measureWidth(leftText);
               if (textWidth > wrapWidth) {
                  int slash = leftText.lastIndexOf('/');
                  while (textWidth > wrapWidth && slash != -1) {
                     // Each pass splits at the last slash and drops one character on each side of
                     // it. For "Main St / Oak Ave", the first line becomes "Main St" and the
                     // second "Oak Ave". The second line is always cut from fullText, so further
                     // passes move more text onto it.
                     leftText = fullText.substring(0, Math.max(slash - 1, 0));
                     rightText = fullText.substring(Math.min(slash + 2, fullText.length()));                  
                     slash = leftText.lastIndexOf('/');
                     textWidth = style.measureWidth(leftText);
                  }
                  // When no slash gives a first line that fits, the whole text is truncated. It
                  // goes on the first line when there is no tag, and otherwise on the second line,
                  // leaving the tag alone on the first.
                  if (slash == -1 && textWidth > wrapWidth) {
                     if (rightLabel == null) {
                        leftText = style.truncateToWidth(fullText, maxTextWidth);
                        rightText = null;
                     } else {
                        leftText = null;
                        rightText = style.truncateToWidth(fullText, maxTextWidth);
                     }
                  } else if (rightText != null) {
                     rightText = style.truncateToWidth(rightText, maxTextWidth);
                  }
               }
            }
         }

         // Calculate dimensions
         int leftWidth = leftText != null ? (style.measureWidth(leftText) + 10) : 0;
         int rightWidth = rightText != null ? (style.measureWidth(rightText) + 10) : 0;
         // Each text width includes 10 pixels of padding. The box is as wide as the wider line,
         // where the first line counts text plus tag plus a 10 pixel gap.
         int totalWidth = Math.max(leftWidth + rightX + (rightLabel != null ? 10 : 0), rightWidth);
         int halfWidth = totalWidth / 2;

         // One or two text lines
         boxHeight = rightText == null ? style.lineHeight + 3 : 2 * style.lineHeight + 3;

         if (fullText != null) {
            arrowX = -halfWidth;
            // The tag box spans the full width when it is alone on the first line or there is no
            // text. Otherwise it covers only the tag and its padding.
            if (rightLabel != null && leftText == null && rightText != null) {
               arrowWidth = totalWidth - 1;
            } else {
               arrowWidth = (rightX > 0 ? rightX + 10 : 0) - 1;
            }
         } else {
            arrowX = -halfWidth;
            arrowWidth = totalWidth - 1;
         }
         // Negative half-width offsets centre the box on the x passed to drawBalloon.
         leftX = -halfWidth;
         boxWidth = totalWidth - 1;
      }
   }

   /**
    * Paint balloon.
    * @param x    Center of label.
    * @param y    Top of label.
    */
   public void drawBalloon(Graphics g, int x, int y)
   {
      TextPainter style = ListScreen.scrollMetrics;

      // Nothing is drawn when the first line is empty and there is no tag.
      if (leftText == null && rightLabel == null) {
         return;
      }

      // y is moved to the bottom edge and drawing uses y - boxHeight, so the given y stays the
      // top.
      y += boxHeight;

      if (rightLabel != null) {
         textY = y - boxHeight;
         if (rightText != null) {
            // With a second line, the tag box covers only the first line; otherwise it takes the
            // full height.
            arrowHeight = boxHeight - style.lineHeight - 2;
         } else {
            arrowHeight = boxHeight;
         }
      }

      // Draw background
      g.setColor(Colors.palette[219]);
      g.fillRect(x + leftX, y - boxHeight, boxWidth, boxHeight);

      if (rightLabel != null) {
         g.setColor(Colors.palette[220]);
         g.fillRect(x + arrowX, textY, arrowWidth, arrowHeight);
         g.setColor(Colors.palette[217]);
         g.drawRect(x + arrowX, textY, arrowWidth, arrowHeight);
         g.setColor(Colors.palette[218]);
         style.drawText(g, rightLabel, x + arrowX + 5, textY + 3);
      }

      g.setColor(Colors.palette[217]);
      g.drawRect(x + leftX, y - boxHeight, boxWidth, boxHeight);
      g.setColor(Colors.palette[218]);

      if (leftText != null) {
         if (rightLabel != null) {
            // With a tag, the first line starts 5 pixels after the tag box's right edge.
            style.drawText(g, leftText, x + arrowX + arrowWidth + 1 + 5, y - boxHeight + 3);
         } else {
            style.drawText(g, leftText, x + leftX + 5, y - boxHeight + 3);
         }
      }
      if (rightText != null) {
         style.drawText(g, rightText, x + leftX + 5, y - boxHeight + 3 + style.lineHeight);
      }
   }
}
