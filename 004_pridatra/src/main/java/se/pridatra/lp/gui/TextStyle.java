/*
 * Wraps one Font together with a line height (font height plus spacing) and a baseline offset that
 * is added to every y it draws at. Each draw method sets the font on the Graphics first. The
 * outline method takes Skin.colors indices instead of raw colors.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

public final class TextStyle {

    public TextStyle(int face, int style, int size, int spacing, int margin) {
        this.font = Font.getFont(face, style, size);
        this.lineHeight = this.font.getHeight() + spacing;
        this.baseline = margin;
    }


    public final int measureWidth(String s) {
        return this.font.stringWidth(s);
    }


    public final void drawText(Graphics g, String text, int x, int y) {
        g.setFont(this.font);
        // Anchor 0 counts as TOP|LEFT in MIDP, and 17 is HCENTER|TOP.
        g.drawString(text, x, y + baseline, 0);
    }


    public final void drawTextCentered(Graphics g, String text, int x, int y) {
        g.setFont(this.font);
        g.drawString(text, x, y + baseline, 17);
    }


    public final void drawOutlinedText(Graphics g, String text, boolean isLeft, int x, int y, int stroke, int text_color) {
        g.setColor(Skin.colors[stroke]);

        // In MIDP terms, 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
        int anchor = isLeft ? 17 : 36;
        y += this.baseline;

        g.setFont(this.font);

        // Render 8 surrounding pixels in stroke color:
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);

        g.setColor(Skin.colors[text_color]);
        g.drawString(text, x, y, anchor);
    }


    /**
     * Starts two characters short of the full length and drops one character at a time until the
     * prefix fits in maxWidth minus the width of "...". For example, if "..." is 9px and maxWidth
     * is 60, the prefix is cut to at most 51px before "..." is appended.
     */
    public String ellipsize(String s, int maxWidth) {
        if (this.font.stringWidth(s) > maxWidth) {
            int dotWidth = this.font.stringWidth("...");
            int remainingWidth = maxWidth - dotWidth;
            int i = s.length() - 2;

            while (this.font.substringWidth(s, 0, i) > remainingWidth) {
                i--;
            }

            s = s.substring(0, i) + "...";
        }

        return s;
    }
    public Font font = null;
    public int lineHeight = 0;
    public int baseline = 0;
}
