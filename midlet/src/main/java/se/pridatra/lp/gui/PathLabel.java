/*
 * Lays out a path string, with an optional label, in a box of one or two lines centred on the
 * drawing x, and draws it. layoutPath truncates the label, then splits the path at '/' into a head
 * line beside the label and a tail line below it, and stores the box geometry in fields. draw uses
 * only those cached fields, so layoutPath must run before draw with the same font,
 * ListScreen.selectedStyle. Layout is recomputed only when the path, the label reference or the
 * width changes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

/**
 * Path text laid out in up to two lines, optionally with a box
 * holding a label.
 */
public class PathLabel {
    /** Layout lines, results stored in headText, tailText and labelText. */
    public void layoutPath(String[] texts, int maxWidth, int point) {
        // Reserves 5 px of padding on each side.
        maxWidth -= 5+5;
        String path = texts[0];
        String label = texts[1];
        // Compares string references, not contents: passing the same objects again skips the
        // layout, while equal strings in new objects recompute it.
        if (label!=labelText || path!=pathText || maxWidth!=this.maxWidth) {
            final TextPainter font = ListScreen.selectedStyle;
            int fixed = 0;
            pathText = path;
            labelText = label;
            this.maxWidth = maxWidth;
            if (labelText != null) {
                labelText = font.truncateToWidth(labelText, this.maxWidth);
                fixed = font.measureWidth(labelText);
            }
            
            // Space left for the head line beside the label: the label width plus its 10 px of
            // padding is subtracted.
            final int totalMax = (fixed > 0 ? this.maxWidth - fixed - 10 : this.maxWidth);
            headText = pathText;
            tailText = null;

            if (headText != null) {
                // When point is 1, the head is truncated to one line with no wrapping.
                if (point==1) {
                    headText = font.truncateToWidth(pathText, totalMax);
                } else {
                    // Wrap headText.
                    int w = font.measureWidth(headText);

                    if (w > totalMax) {
                        // Each pass cuts the head just before the last '/', also dropping the
                        // character before it, and starts the tail two characters after that '/'
                        // in the full path. Example: "a / b / c" gives head "a / b" and tail "c".
                        int sep = headText.lastIndexOf('/');
                        while (w > totalMax && sep != -1) {
                            headText = pathText.substring(0, Math.max(sep - 1, 0));
                            tailText = pathText.substring(Math.min(sep + 2, pathText.length()));
                            sep = headText.lastIndexOf('/');
                            w = font.measureWidth(headText);
                        }

                        // If no '/' is left and the head is still too wide: without a label, one
                        // truncated line is used; with a label, the label's line holds no path and
                        // the whole path goes to the second line.
                        if (sep == -1 && w > totalMax) {
                            if (labelText == null) {
                                headText = font.truncateToWidth(pathText, this.maxWidth);
                                tailText = null;
                            } else {
                                headText = null;
                                tailText = font.truncateToWidth(pathText, this.maxWidth);
                            }
                        } else if (tailText != null) {
                            // The tail line has no label beside it, so it may use the full width.
                            tailText = font.truncateToWidth(tailText, this.maxWidth);
                        }
                    }
                }
            }

            int boxWidth = 0;
            {
                int headWidth = (headText != null ? font.measureWidth(headText)+5 + 5 : 0);
                int labelWidth = (labelText != null ? fixed + 5 + 5 : 0);
                // The box is as wide as the wider of the first line (head plus label, each padded
                // by 10) and the padded tail.
                boxWidth = Math.max(headWidth+labelWidth, tailText != null ? font.measureWidth(tailText) + 5 + 5 : 0);
            }

            int horizontalAlignment = boxWidth / 2;
            // One line plus 3 px, or two lines plus 3 px when a tail exists.
            height = (tailText == null ? font.lineHeight + 3 : (font.lineHeight * 2 + 3));

            if (pathText!=null) {
                secondOffsetX = -horizontalAlignment;
                // The label box spans the whole box when the label sits alone on the first line;
                // otherwise it covers only the padded label.
                if (labelText!=null && headText==null && tailText!=null) {
                    secondWidth = boxWidth - 1;
                } else {
                    secondWidth = (fixed > 0 ? fixed + 10 : 0) - 1;
                }
            } else {
                // Only label, modified to bounds of full text width.
                secondOffsetX = -horizontalAlignment;
                secondWidth = boxWidth -1;
            }
            
            // Path box always full width.
            offsetX = -horizontalAlignment;
            // Subtracts 1 because MIDP drawRect covers width + 1 pixels.
            width = boxWidth-1;
        }
    }
    
    /**
     * Draw Path.
     */
    public void draw(Graphics g, int x, int y) {
        final TextPainter font = ListScreen.selectedStyle;
        if (headText != null || labelText != null) {
            final int height = this.height;
            final int doubledHeight = y + height;
            if (labelText != null) {
                // The label box starts at y; with a tail line it is shortened to about the first
                // line (height - lineHeight - 2).
                secondY = doubledHeight - height;
                secondHeight = (tailText != null ? height - font.lineHeight - 2 : height);
            }

            // Draws in this order: box fill, label fill and outline, label text, box outline, then
            // the path lines.
            g.setColor(Colors.palette[219]);
            g.fillRect(x + offsetX, y, width, height);

            if (labelText != null) {
                g.setColor(Colors.palette[220]);
                g.fillRect(x + secondOffsetX, secondY, secondWidth, secondHeight);

                g.setColor(Colors.palette[217]);
                g.drawRect(x + secondOffsetX, secondY, secondWidth, secondHeight);

                g.setColor(Colors.palette[218]);
                font.drawText(g, labelText, x + secondOffsetX + 5, secondY + 3);
            }

            g.setColor(Colors.palette[217]);
            g.drawRect(x + offsetX, y, width, height);

            g.setColor(Colors.palette[218]);
            if (headText != null) {
                int xOffset;
                if (labelText != null) {
                    // With a label, the head starts just right of the label box.
                    xOffset = x + secondOffsetX + secondWidth + 1;
                } else {
                    xOffset = x + offsetX;
                }
                font.drawText(g, headText, xOffset + 5, y + 3);
            }
            if (tailText != null) {
                // The tail starts at the box's left edge, one line below the head.
                font.drawText(g, tailText, x + offsetX + 5, y + 3 + font.lineHeight);
            }
        }
    }
        
    private String headText;
    private String tailText;
    
    private String labelText;
    private String pathText;
    private int maxWidth;

    public int width;
    private int offsetX;
    public int height;

    private int secondOffsetX;
    private int secondWidth;
    private int secondHeight;
    private int secondY;

}
