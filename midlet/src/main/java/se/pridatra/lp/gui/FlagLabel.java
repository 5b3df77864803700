/*
 * setLabel does all measuring, splitting and truncation and caches the geometry in fields; paint
 * only reads that geometry, apart from boxY and boxHeight. setLabel must therefore run before
 * paint, and both use ListScreen.titleStyle. Offsets are stored as negative half widths, so
 * paint's left argument acts as the horizontal centre of the label.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

/**
 * Two-part label: an optional framed box text beside the main text. When the
 * main text is too wide it is split at '/' onto a second line, and truncated
 * as needed.
 */
public class FlagLabel {

    /**
     * Left edge of the whole label relative to the centre x; together with width it covers box and
     * text.
     */
    private int offsetX;
    public int width;
    public int height;
    private int boxOffsetX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private String text; // top line
    private String subText; // bottom line
    private String boxText;
    private String rawText; // raw label string

    /**
     * Available width after the 10-pixel margin; it is part of the recompute check in setLabel.
     */
    private int availWidth;

    /**
     * lines[0] is the main text and lines[1] the optional box text. Nothing is recomputed when
     * both strings are the same references and the width is unchanged.
     */
    public void setLabel(String[] lines, int widthHint, int layout) {
        widthHint -= 10; // margin
        String newText = lines[0];
        String newBoxText = lines[1];
        if (!(newBoxText == boxText && newText == rawText && widthHint == availWidth)) {
            final TextPainter font = ListScreen.titleStyle;

            this.rawText = newText;
            this.boxText = newBoxText;
            this.availWidth = widthHint;

            int boxTextWidth = 0;
            if (this.boxText != null) {
                // The box text may use the whole width. The main text then loses the box width
                // plus 10 pixels of padding.
                this.boxText = font.truncateToWidth(this.boxText, this.availWidth);
                boxTextWidth = font.measureWidth(this.boxText);
            }

            int allowedTextWidth = this.availWidth;
            allowedTextWidth -= ((boxTextWidth > 0) ? (boxTextWidth + 10) : 0);

            this.text = this.rawText; // default to raw input
            this.subText = null;
            if (this.text != null) {
                if (layout == 1) {
                    // fixed top line, no split point
                    this.text = font.truncateToWidth(newText, allowedTextWidth);
                } else {
                    // find a split point
                    int curTextWidth = font.measureWidth(this.text);
                    if (curTextWidth > allowedTextWidth) {
                        int splitPoint = this.text.lastIndexOf('/');
                        while ((curTextWidth > allowedTextWidth) && (splitPoint != -1)) {
                            // Splits around " / ": the character before and the two characters
                            // from the slash are dropped. "A / B" gives top "A" and second line
                            // "B". For "A / B / C", if "A / B" is still too wide, the next pass
                            // gives top "A" and second line "B / C".
                            this.text = rawText.substring(0, Math.max(splitPoint - 1, 0));
                            this.subText = rawText.substring(Math.min(splitPoint + 2, rawText.length()));
                            splitPoint = this.text.lastIndexOf('/');
                            curTextWidth = font.measureWidth(this.text);
                        }
                        // With no slash left and still too wide, the whole raw text is truncated
                        // to the full width: onto the top line when there is no box, or onto the
                        // second line under the box.
                        if ((splitPoint == -1) && (curTextWidth > allowedTextWidth)) {
                            if (this.boxText == null) {
                                this.text = font.truncateToWidth(newText, this.availWidth);
                                this.subText = null;
                            } else {
                                this.text = null;
                                this.subText = font.truncateToWidth(newText, this.availWidth);
                            }
                        } else if (subText != null) {
                            // The second line spans the whole label, so it gets the full width
                            // rather than the width left beside the box.
                            subText = font.truncateToWidth(subText, this.availWidth);
                        }
                    }
                }
            }

            // Box width, plus the text width and 10 padding, plus 10 more for a box. Example: box
            // text 30 and text 50 give 30 + 60 + 10 = 100, so width 99 and offsetX -50.
            int totalWidth = boxTextWidth + ((this.text != null) ? (font.measureWidth(this.text) + 10) : 0) + ((this.boxText != null) ? 10 : 0);
            totalWidth = Math.max(totalWidth, (subText == null ? 0 : font.measureWidth(subText) + 10));
            int centeredOffset = totalWidth / 2;
            // One line plus 3, or two lines plus 3 when a second line exists.
            this.height = (subText == null) ? (font.lineHeight + 3) : (font.lineHeight * 2 + 3);

            if (newText != null) {
                // text present
                if (boxText == null) {
                    boxOffsetX = -centeredOffset;
                    boxWidth = (boxTextWidth > 0) ? (boxTextWidth + 10) : 0;
                    boxWidth = boxWidth - 1;
                } else {
                    if (text != null || subText == null) {
                        boxOffsetX = -centeredOffset;
                        boxWidth = (boxTextWidth > 0) ? (boxTextWidth + 10) : 0;
                        boxWidth = boxWidth - 1;
                    } else {
                        // With the top text moved to the second line, the box fills the whole top
                        // row.
                        boxOffsetX = -centeredOffset;
                        boxWidth = totalWidth - 1;
                    }
                }
            } else {
                // just box
                boxOffsetX = -centeredOffset;
                boxWidth = totalWidth - 1;
            }

            offsetX = -centeredOffset;
            width = totalWidth - 1;
        }
    }

    /**
     * left is the label's centre x and top its top edge. The background is filled first, then the
     * box and its text, and the outer frame and texts are drawn last so they stay visible.
     */
    public void paint(Graphics g, int left, int top) {
        int centerX = left;
        int y = top;
        TextPainter _label = ListScreen.titleStyle;
        if (this.text != null || this.boxText != null) {
            if (this.boxText != null) {
                // Evaluates to top.
                this.boxY = (y + this.height) + (-this.height);
                if (this.subText != null) {
                    // When a second line exists the box covers only the first row.
                    this.boxHeight = this.height - _label.lineHeight - 2;
                } else {
                    this.boxHeight = this.height;
                }
            }
            int _bg = se.pridatra.lp.Colors.palette[209];
            g.setColor(_bg);
            g.fillRect(centerX + this.offsetX, y, this.width, this.height);
            if (this.boxText != null) {
                _bg = se.pridatra.lp.Colors.palette[210];
                g.setColor(_bg);
                g.fillRect(centerX + this.boxOffsetX, this.boxY, this.boxWidth, this.boxHeight);
                _bg = se.pridatra.lp.Colors.palette[207];
                g.setColor(_bg);
                g.drawRect(centerX + this.boxOffsetX, this.boxY, this.boxWidth, this.boxHeight);
                _bg = se.pridatra.lp.Colors.palette[208];
                g.setColor(_bg);
                _label.drawText(g, this.boxText, centerX + this.boxOffsetX + 5, this.boxY + 3);
            }
            _bg = se.pridatra.lp.Colors.palette[207];
            g.setColor(_bg);
            g.drawRect(centerX + this.offsetX, y, this.width, this.height);
            _bg = se.pridatra.lp.Colors.palette[208];
            g.setColor(_bg);
            if (this.text != null) {
                // Next to a box, the main text starts just right of the box.
                int drawX = this.boxText != null ? centerX + this.boxOffsetX + this.boxWidth + 1 : centerX + this.offsetX;
                _label.drawText(g, this.text, drawX + 5, y + 3);
            }
            if (this.subText != null) {
                _label.drawText(g, this.subText, centerX + this.offsetX + 5, y + 3 + _label.lineHeight);
            }
        }
    }
}
