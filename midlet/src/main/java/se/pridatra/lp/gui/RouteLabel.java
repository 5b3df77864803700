/*
 * Lays out and draws a boxed label from a two-string route: r[0] is an optional prefix drawn in
 * its own framed sub-box, and r[1] is the position text. setRoute does all measuring with
 * ListScreen.scrollMetrics and caches the geometry, centering the box on x. When the text is too
 * wide it is split at '/' into a first line and a subtitle line, or truncated. paint draws from
 * that cache at a given y, using Skin.colors 83 to 87, so setRoute must run before paint.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

public class RouteLabel {

    void setRoute(String[] r, int width, int x) {
        // The comparison is by reference, so changing the contents of the same array does not
        // trigger a new layout.
        if (this.route == r) {
            return;
        }

        TextPainter ts = ListScreen.scrollMetrics;

        this.route = r;
        this.prefixText = r[0];

        String displayText = r[1];
        int prefixWidth = 0;

        if (this.prefixText != null) {
            // The prefix is truncated to the whole width. Each other element takes 10px of padding
            // in addition.
            this.prefixText = ts.truncateToWidth(this.prefixText, width);
            prefixWidth = ts.measureWidth(this.prefixText);
        }

        // For example, with width 150 and a 40px prefix, 150-(40+10) = 100px remain for the
        // position text.
        int remainingWidth = width - ((prefixWidth > 0) ? (prefixWidth + 10) :
                                                          0);

        this.positionText = displayText;
        this.subTitle = null;

        // Too wide:
        if (this.positionText != null) {
            int displayWidth = ts.measureWidth(this.positionText);

            if (displayWidth > remainingWidth) {
                int cutAt = displayText.lastIndexOf('/');

                while (displayWidth > remainingWidth && cutAt != -1) {
                    // Split at the last '/' of the first line; the text after it goes to the second line.
                    this.positionText = displayText.substring(0, Math.max(cutAt - 1, 0));
                    this.subTitle = displayText.substring(Math.min(cutAt + 2, displayText.length()));
                    cutAt = this.positionText.lastIndexOf('/');
                    displayWidth = ts.measureWidth(this.positionText);
                }

                // If no slash is left and the text is still too wide, it is truncated on one line
                // when there is no prefix. With a prefix, the first line is left to the prefix
                // alone and the text moves to the subtitle.
                if (cutAt == -1 && displayWidth > remainingWidth) {
                    if (this.prefixText == null) {
                        this.positionText = ts.truncateToWidth(displayText, width);
                        this.subTitle = null;
                    } else {
                        this.positionText = null;
                        this.subTitle = ts.truncateToWidth(displayText, width);
                    }
                } else if (this.subTitle != null) {
                    this.subTitle = ts.truncateToWidth(this.subTitle, width);
                }
            }
        }

        // The box is as wide as the wider of its two lines, each padded by 10px. For example, text
        // 80 and prefix 40 give 80+10+40+10 = 140.
        int boxWidth = Math.max(((this.positionText != null) ? ts.measureWidth(this.positionText) +
                                                               10 : 0) +
                                prefixWidth +
                                ((this.prefixText != null) ? 10 : 0),
                                (this.subTitle != null) ? ts.measureWidth(this.subTitle) +
                                                          10 : 0);
        int halfWidth = boxWidth / 2;
        int midpoint = x;

        // The box is one or two lines high, plus 1px.
        this.totalHeight = (this.subTitle == null) ? (ts.lineHeight + 1) :
                            ts.lineHeight * 2 + 1;

        if (displayText != null) {
            this.prefixX = (midpoint - halfWidth);

            // When the prefix stands alone above a subtitle, its sub-box spans the whole width.
            if (this.prefixText != null && this.positionText == null &&
                this.subTitle != null) {
                this.prefixWidth = boxWidth - 1;
            } else {
                this.prefixWidth = ((prefixWidth > 0) ? (prefixWidth + 10) :
                                                        0) - 1;
            }
        } else {
            this.prefixX = (midpoint - halfWidth);
            this.prefixWidth = boxWidth - 1;
        }

        this.left = (midpoint - halfWidth);
        // Widths are one less than the box because MIDP drawRect covers width+1 pixels.
        this.totalWidth = boxWidth - 1;
    }


    void paint(Graphics g, int y) {
        TextPainter ts = ListScreen.scrollMetrics;

        // Nothing is drawn without a prefix or first-line text, even if a subtitle exists.
        if (this.positionText == null && this.prefixText == null) {
            return;
        }

        int top = y + this.totalHeight;

        if (this.prefixText != null) {
            this.prefixY = top - this.totalHeight;

            if (this.subTitle != null) {
                // With a subtitle, the prefix box covers only the first line. For example,
                // lineHeight 14 gives totalHeight 29 and a prefix height of 13.
                this.prefixHeight = this.totalHeight - ts.lineHeight - 2;
            } else {
                this.prefixHeight = this.totalHeight;
            }
        }

        g.setColor(Skin.colors[85]);
        g.fillRect(this.left, y, this.totalWidth, this.totalHeight);

        if (this.prefixText != null) {
            g.setColor(Skin.colors[86]);
            g.fillRect(this.prefixX, this.prefixY, this.prefixWidth, this.prefixHeight);
            g.setColor(Skin.colors[83]);
            g.drawRect(this.prefixX, this.prefixY, this.prefixWidth, this.prefixHeight);
            g.setColor(Skin.colors[84]);
            ts.drawText(g, this.prefixText, this.prefixX + 5, this.prefixY + 2);
        }

        g.setColor(Skin.colors[83]);
        g.drawRect(this.left, y, this.totalWidth, this.totalHeight);

        // Outer fading border:
        g.setColor(Skin.colors[87]);
        // Right:
        g.drawLine(this.left + this.totalWidth + 1, y + 1,
                   this.left + this.totalWidth + 1,
                   y + this.totalHeight + 1);
        // Bottom:
        g.drawLine(this.left + 1, y + this.totalHeight + 1,
                   this.left + this.totalWidth + 1,
                   y + this.totalHeight + 1);

        // First-line text starts just right of the prefix box, plus 5px padding. The subtitle
        // always starts at the box's left edge.
        int textLeft = (this.prefixText == null) ? this.left : this.prefixX +
                                                               this.prefixWidth +
                                                               1;

        g.setColor(Skin.colors[84]);

        if (this.positionText != null) {
            ts.drawText(g, this.positionText, textLeft + 5, y + 2);
        }

        if (this.subTitle != null) {
            ts.drawText(g, this.subTitle, this.left + 5,
                        y + 2 + ts.lineHeight);
        }
    }


    private String[] route;
    private String prefixText;
    private String positionText;
    private String subTitle;
    private int left;
    public int totalHeight;
    private int totalWidth;
    private int prefixX;
    private int prefixY;
    private int prefixWidth;
    private int prefixHeight;
}
