/*
 * Wraps an LCDUI Font with a cached line height and ellipsis width, and draws strings shifted down
 * by a fixed baseline offset. updateMetrics must run again after font or leading change, because
 * lineHeight and ellipsisWidth are derived from them. drawLabel combines truncate, textWidth and
 * drawText with MapUtil's frame and marker drawing. The outlined variant gets contrast by drawing
 * a one-pixel halo before the fill.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.Rect;

/**
 * A font with cached metrics plus helpers for drawing single lines, alignment,
 * an outlined ("stroked") variant, truncation, and a centred style.
 */
public final class TextRenderer {

    public Font font = null;
    public int lineHeight = 0;
    /**
     * Added to y by every draw method, so callers pass the top of the line rather than the anchor
     * point.
     */
    public int baseline = 0;
    /**
     * Extra spacing added to the font height to form lineHeight.
     */
    public int leading = 0;
    private int ellipsisWidth = 0; // cached width of "..."

    public TextRenderer(int typeface, int style, int size, int leading_, int baseline_) {
        this.font = Font.getFont(typeface, style, size);
        this.leading = leading_;
        this.baseline = baseline_;
        updateMetrics();
    }

    public void updateMetrics() {
        this.lineHeight = this.font.getHeight() + this.leading;
        this.ellipsisWidth = this.font.stringWidth("...");
    }

    public final int textWidth(String s) {
        return (s == null) ? 0 : this.font.stringWidth(s);
    }

    public final void drawText(Graphics g, String s, int x, int y) {
        if (s != null) {
            g.setFont(this.font);
            // Anchor 0 is treated by MIDP Graphics as TOP|LEFT.
            g.drawString(s, x, y + this.baseline, 0);
        }
    }

    public final int paddedWidth(String s) {
        // Adds a fixed 8 pixels of padding to the measured width; null text yields 8.
        return textWidth(s) + 8;
    }

    /**
     * Draws a framed label centred on x with its bottom edge at y, optionally
     * with a car marker on the left, truncating the text to fit.
     *
     * @param g the graphics context.
     * @param text the label text.
     * @param x horizontal centre of the box.
     * @param y bottom edge of the box.
     * @param showCar whether to show a car marker on the left.
     * @param maxWidth the maximum width of the box.
     * @return the bounding rectangle, or null for empty text.
     */
    public final Rect drawLabel(Graphics g, String text, int x, int y, boolean showCar, int maxWidth) {
        if (text.length() <= 0) {
            return null;
        }
        boolean mirror = Lightpilot.navigation.isActive();

        int innerX = 10;
        // The box is at least 22 + 3 high. With lineHeight 15 it is max(22, 16) + 3 = 25.
        int boxH = Math.max(22, lineHeight + 1) + 3;
        int carIcon = 10;
        int textOffsetX = 5;

        String cornerName = se.pridatra.lp.Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";
        if (showCar) {
            // A car marker widens both the padding and the text start by 22.
            innerX += carIcon * 2 + 2;
            textOffsetX += carIcon * 2 + 2;
        }

        int boxY = y - boxH;
        // Text is truncated to the room left after padding, and the box is then sized to the
        // truncated text and centred on x.
        String cleaned = truncate(text, maxWidth - innerX);

        int boxTotalW = innerX + textWidth(cleaned);
        int boxX = x - boxTotalW / 2;

        MapUtil.drawCornerFrame(g, boxX, boxY, boxTotalW, boxH, 136, 138, cornerName);

        if (showCar) {
            int carX = boxX + 1 + carIcon + 2;
            int carY = boxY + 2 + boxH / 2;
            MapUtil.drawCarMarker(g, 90, carX, carY, carIcon, mirror, true);
        }

        g.setColor(se.pridatra.lp.Colors.palette[217]);
        // Centres the line vertically in the box, shifted 3 pixels down.
        int textY = 3 + boxY + (boxH - lineHeight) / 2;
        drawText(g, cleaned, boxX + textOffsetX, textY);

        return new Rect(boxX, boxY, boxTotalW, boxH);
    }

    public final void drawTextTop(Graphics g, String s, int x, int y) {
        if (s != null) {
            g.setFont(this.font);
            // Anchor 17 is TOP|HCENTER, so s is centred on x.
            g.drawString(s, x, y + this.baseline, 17);
        }
    }

    public final void drawAligned(Graphics g, String text, boolean alignRight, int x, int y, int strokePaletteIdx, int fillPaletteIdx) {
        // true selects TOP|HCENTER (text centred on x); false selects anchor 0, treated as
        // TOP|LEFT.
        int anchor = alignRight ? 17 : 0;
        drawOutlinedText(g, text, anchor, x, y, strokePaletteIdx, fillPaletteIdx);
    }

    public final void drawOutlinedText(Graphics g, String s, int anchor, int x, int y, int strokePaletteIdx, int fillPaletteIdx) {
        if (s != null) {
            g.setColor(se.pridatra.lp.Colors.palette[strokePaletteIdx]);
            int textY = y + this.baseline;
            g.setFont(this.font);
            // Eight stroke-coloured copies at every one-pixel neighbour form the outline. The fill
            // copy must be drawn last so it sits on top.
            g.drawString(s, x + 1, textY + 1, anchor);
            g.drawString(s, x + 1, textY, anchor);
            g.drawString(s, x + 1, textY - 1, anchor);
            g.drawString(s, x, textY + 1, anchor);
            g.drawString(s, x, textY - 1, anchor);
            g.drawString(s, x - 1, textY + 1, anchor);
            g.drawString(s, x - 1, textY, anchor);
            g.drawString(s, x - 1, textY - 1, anchor);

            g.setColor(se.pridatra.lp.Colors.palette[fillPaletteIdx]);
            g.drawString(s, x, textY, anchor);
        }
    }

    /**
     * Null or fitting text is returned unchanged. Otherwise the kept prefix is first estimated in
     * proportion to width. Example: 20 chars 200 wide with room 100 and ellipsis 12 keeps 20 * 88
     * / 200 = 8 chars, which is then corrected.
     */
    public String truncate(String text, int maxWidth) {
        if (text != null) {
            int len = text.length();
            int startPos = this.font.stringWidth(text);
            if (startPos > maxWidth) {
                int prefixEllipsisWidth = maxWidth - this.ellipsisWidth;
                int approxCount = len * prefixEllipsisWidth / startPos;
                int prefixWidth = this.font.substringWidth(text, 0, approxCount);
                // Positive means the estimate is too wide; trailing characters are dropped until
                // their width covers the excess. A shortfall of up to 2 pixels is accepted; a
                // larger one adds characters while they fit.
                startPos = prefixWidth - prefixEllipsisWidth;
                if (startPos > 0) {
                    int count = 1;
                    while (this.font.substringWidth(text, approxCount - count, count) < startPos) {
                        count++;
                    }
                    approxCount -= count;
                } else if (startPos < -2) {
                    int count = 0;
                    while (this.font.substringWidth(text, approxCount, count + 1) < -startPos) {
                        count++;
                    }
                    approxCount += count;
                }
                // Drops one trailing space so the ellipsis follows a word directly.
                if (approxCount > 0 && text.charAt(approxCount - 1) == 32) { // = ' '
                    approxCount--;
                }
                // Chooses whether the ellipsis goes after the prefix or before it.
                if (!Settings.getLocale().baudRate) { // set for right-to-left text
                    text = new StringBuffer(String.valueOf(text.substring(0, approxCount))).append("...").toString();
                } else {
                    text = new StringBuffer("...").append(text.substring(0, approxCount)).toString();
                }
            }
        }
        return text;
    }
}
