package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;

/**
 * Label with an optional title tag and a text that may be split onto a second line.
 */
public class TwoLineLabel {
    private int boxX;
    private int boxWidth;
    public int height;
    private int primaryX;
    private int primaryY;
    private int primaryWidth;
    private int primaryHeight;
    private String mainText;
    private String subText;
    private String tagText;
    private String fullText;

    /**
     * Sets the text to be rendered in this label.
     * 
     * @param texts array containing text and title
     * @param maxWidth maximum width available
     * @param centerX the box is centered on this x position
     * @param mode 1 = truncate the text to one line, otherwise it may be split at '/' onto a second line
     */
    public void setText(String[] texts, int maxWidth, int centerX, int mode) {
        String text = texts[0];
        String title = texts[1];

        // Strings are compared by reference, so layout is redone whenever different String objects
        // are passed, even with equal content.
        if(title != tagText || text != fullText) {
            TextPainter font = ListScreen.titleStyle;
            int titleWidth = 0;
            fullText = text;
            tagText = title;
            if(tagText != null) {
                tagText = font.truncateToWidth(tagText, maxWidth);
                titleWidth = font.measureWidth(tagText);
            }
            // A title takes its width plus 10 px of padding from the space available for the text.
            int maxTextWidth = maxWidth - (titleWidth > 0 ? titleWidth + 10 : 0);
            mainText = fullText;
            subText = null;
            if(mainText != null) {
                if(mode == 1) {
                    mainText = font.truncateToWidth(fullText, maxTextWidth);
                } else {
                    int textWidth = font.measureWidth(mainText);
                    if(textWidth > maxTextWidth) {
                        // Splitting drops one character before and one after each '/', as in "A /
                        // B", which gives "A" and "B". A '/' at an end empties one side. Each pass
                        // moves the split to the last '/' left of it, so the second line grows.
                        int linebreakIndex = mainText.lastIndexOf('/');
                        while(textWidth > maxTextWidth && linebreakIndex != -1) {
                            mainText = fullText.substring(0, Math.max(linebreakIndex - 1, 0));
                            subText = fullText.substring(Math.min(linebreakIndex + 2, fullText.length()));
                            linebreakIndex = mainText.lastIndexOf('/');
                            textWidth = font.measureWidth(mainText);
                        }
                        // If no '/' is left and the text is still too wide, it is truncated at
                        // full width. Without a title it stays on line one; with a title it moves
                        // wholly to line two.
                        if(linebreakIndex == -1 && textWidth > maxTextWidth) {
                            if(tagText == null) {
                                mainText = font.truncateToWidth(fullText, maxWidth);
                                subText = null;
                            } else {    // put text on second line below the title
                                mainText = null;
                                subText = font.truncateToWidth(fullText, maxWidth);
                            }
                        } else {
                            if(subText != null) {
                                // The second line has no title, so it may use the full width.
                                subText = font.truncateToWidth(subText, maxWidth);
                            }
                        }
                    }
                }
            }
            // The width is the text plus 10, the title, and 10 more when a title is present, but
            // never less than the second line plus 10.
            int itemWidth = (mainText != null ? font.measureWidth(mainText) + 10 : 0) + titleWidth + (tagText != null ? 10 : 0);
            int subTextWidth = subText != null ? font.measureWidth(subText) + 10 : 0;
            itemWidth = Math.max(itemWidth, subTextWidth);
            int dx = itemWidth / 2;
            int dh = font.lineHeight;
            int midlineX = centerX;
            // The height is one or two text lines plus 1.
            height = subText == null ? dh + 1 : dh * 2 + 1;
            if(fullText != null) {
                primaryX = midlineX - dx;
                // The title box spans the whole label when the text sits only on the second line;
                // otherwise it is just the title plus 10.
                if(tagText != null && mainText == null && subText != null) {
                    primaryWidth = itemWidth - 1;
                } else {
                    primaryWidth = (titleWidth > 0 ? titleWidth + 10 : 0) - 1;
                }
            } else {
                primaryX = midlineX - dx;
                primaryWidth = itemWidth - 1;
            }
            boxX = midlineX - dx;
            boxWidth = itemWidth - 1;
        }
    }

    /**
     * Paints this label on the given graphics at the given y coordinate.
     * @param g the graphics
     * @param y the display y coordinate
     */
    public void paint(Graphics g, int y) {
        TextPainter font = ListScreen.titleStyle;
        if(mainText != null || tagText != null) {
            int y2 = y + height;
            if(tagText != null) {
                primaryY = y2 - height;
                if(subText != null) {
                    // With a second line present, the title box covers only the first line.
                    primaryHeight = height - font.lineHeight - 2;
                } else {
                    primaryHeight = height;
                }
            }
            g.setColor(Skin.palette[106]);
            g.fillRect(boxX, y, boxWidth, height);
            if(tagText != null) {
                g.setColor(Skin.palette[107]);
                g.fillRect(primaryX, primaryY, primaryWidth, primaryHeight);
                g.setColor(Skin.palette[104]);
                g.drawRect(primaryX, primaryY, primaryWidth, primaryHeight);
                g.setColor(Skin.palette[105]);
                font.drawText(g, tagText, primaryX + 5, primaryY + 2);
            }
            g.setColor(Skin.palette[104]);
            g.drawRect(boxX, y, boxWidth, height);
            g.setColor(Skin.palette[108]);
            // The shadow lines are drawn one pixel right of and below the border.
            g.drawLine(boxX + boxWidth + 1, y + 1, boxX + boxWidth + 1, y + height + 1);
            g.drawLine(boxX + 1, y + height + 1, boxX + boxWidth + 1, y + height + 1);
            g.setColor(Skin.palette[105]);
            if(mainText != null) {
                // The main text starts right of the title box when a title is present.
                int labelX = tagText != null ? primaryX + primaryWidth + 1 : boxX;
                font.drawText(g, mainText, labelX + 5, y + 2);
            }
            if(subText != null) {
                font.drawText(g, subText, boxX + 5, y + 2 + font.lineHeight);
            }
        }
    }
}
