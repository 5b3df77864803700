/*
 * Draws a menu row for a choice list in one of two layouts and lets a CellLayout see key presses
 * before the inherited handling does. The variant number set by each constructor picks a set of
 * palette indices: 39–42 by default, 44–47 for 2 and 55–58 for 3. In the one-line layout, variant
 * 3 also drops the side icon. paint sends a row with twoLine set to paintTwoLine, which puts the
 * label or alternate text above centered text, and every other row to paintOneLine, which puts an
 * icon at the side, optional right-hand text and then the main text. In both layouts a selected
 * row whose text is too wide scrolls it inside a clip rectangle, while an unselected one truncates
 * it. The static width helpers use the same pixel numbers as the painting.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

/**
 * Special menu item used for choice boxes. The keyPressed method is overridden
 * to suit the CellLayout.
 */
public class ChoiceRow extends MenuItem {
    
    /**
     * Colour scheme number. 2 and 3 select their own palette indices, 3 also hides the one-line
     * icon, and any other value uses the default indices.
     */
    private int variant = 0;
    
    /**
     * Set to <code>true</code> if this choice field should have two lines
     * instead of one.
     */
    public boolean twoLine = false;
    
    /**
     * Set to <code>true</code> if this choice field has an alternate text
     * instead of the name.
     */
    public boolean hasAltText = false;
    
    /**
     * Set to <code>true</code> for the narrower two-line layout.
     */
    public boolean bold = false;
    
    /**
     * When set, will receive navigation events before we handle them
     * ourselves.
     */
    public CellLayout listener = null;
    
    /**
     * The alternate text to use instead of the name.
     */
    private String altText = null;
    
    /**
     * Passes every list setting through to MenuItem unchanged; only colorScheme is kept here, as
     * variant.
     */
    public ChoiceRow(WidgetPanel display, String name, String value, String title, short command, boolean cyclic, Vector items, int markedIndex, String marker, int colorScheme) {
        super(display, name, value, title, command, cyclic, items, markedIndex, marker);
        variant = colorScheme;
    }
    
    /**
     * Creates a cyclic row with no item list, marked index 0 and no icon label.
     */
    public ChoiceRow(WidgetPanel display, String name, String title, String value, short type, int scheme) {
        super(display, name, title, value, type, true, null, 0, Colors.noIcon);
        variant = scheme;
    }
    
    /**
     * alt replaces the label in the two-line layout only when hasAltText is also set to true.
     */
    public ChoiceRow(WidgetPanel display, String name, String alt, String title, String action, short kind, int index) {
        super(display, name, title, action, kind, true, null, 0, Colors.noIcon);
        altText = alt;
        variant = index;
    }
    
    /**
     * The result is the largest of 20, the button line height plus 2, and the scheme's ink width
     * plus 8. Example: scheme 0 gives 96 + 8 = 104 unless the line height is larger. Scheme 1 has
     * no ink width, so it yields max(20, lineHeight + 2).
     */
    public static int getColumnWidth(int scheme) {
        int colWidth = 20;
        int inkWidth = 0;
        
        if (scheme == 3) {
            inkWidth = 28;
        } else if (scheme == 2) {
            inkWidth = 40;
        } else if (scheme == 0) {
            inkWidth = 96;
        }
        
        colWidth = Math.max(colWidth, WidgetPanel.buttonStyle.lineHeight + 2);
        colWidth = Math.max(colWidth, inkWidth + 8);
        
        return colWidth;
    }
    
    private static int getBaseWidth(boolean bold, boolean hasAlt) {
        // Always 36 when bold is set; otherwise 83 with alternate text and 96 without.
        // paintTwoLine uses this as the height of the icon area above the text.
        int avatarWidth = (bold ?
            (hasAlt ? 36 : 36) :
            (hasAlt ? 83 : 96));
        return avatarWidth;
    }
    
    public static int getTotalWidth(boolean bold, boolean hasAlt) {
        int spacing = 8;
        int avatarPadding = WidgetPanel.bodyStyle.lineHeight;
        // Example: bold with a body line height of 14 gives 8 + 36 + 14 = 58. paintTwoLine centers
        // a block of this height in the row.
        int result = spacing + getBaseWidth(bold, hasAlt) + avatarPadding;
        return result;
    }
    
    public static int getFittedWidth(boolean bold, boolean hasAlt, int availableWidth) {
        int spacing = 8;
        int totalWidth = getBaseWidth(bold, hasAlt) + spacing;
        // Raises the width to at least a quarter of the space. Example: not bold, no alternate
        // text, 240 available gives 96 + 8 = 104, which beats 60. With 480 available, 120 wins.
        if (totalWidth < availableWidth / 4) {
            totalWidth = availableWidth / 4;
        }
        return totalWidth;
    }
    
    public void paint(Graphics g, int x, int y) {
        // Clearing rightText here is not undone by painting, so the one-line layout shows no
        // right-hand text while the flag holds.
        if (WidgetPanel.flag) {
            rightText = null;
        }
        
        if (twoLine) {
            paintTwoLine(g, x, y);
        } else {
            paintOneLine(g, x, y);
        }
    }
    
    private void paintTwoLine(Graphics g, int x, int y) {
        TextStyle font = WidgetPanel.bodyStyle;
        int avatarWidth = getBaseWidth(bold, hasAltText);
        int mLeft = 2;
        
        int centerX = x + width / 2;
        // Centers the icon-plus-text block vertically and adds 4. Example: height 80 and total 58
        // give (80 − 58) / 2 + 4 = 15, so the baseline sits at y + 15 + 36 + 2 for a bold row.
        int topMargin = (height - getTotalWidth(bold, hasAltText)) / 2 + 4;
        
        int baseline = y + topMargin + avatarWidth + 2;
        int textWidth = font.getStringWidth(
                this.text);
        
        // selected?
        boolean isSelected = (active &&
                canvas.isFocused() &&
                (highlighted || canvas.isBusy()));
        
        int scrollLimit = 1000;
        
        // Default palette indices; the variant branches below replace all four at once.
        int selectedColor = 39;
        int selectedBorder = 40;
        int selectionTextColor = 42;
        int textColor = 41;
        
        if (variant == 2) {
            selectedColor = 44;
            selectedBorder = 45;
            selectionTextColor = 47;
            textColor = 46;
        } else if (variant == 3) {
            selectedColor = 55;
            selectedBorder = 56;
            selectionTextColor = 58;
            textColor = 57;
        }
        
        if (isSelected) {
            // Unlike the one-line layout, the selection box is skipped when the palette has -1 for
            // the fill index.
            if (Colors.palette[selectedColor] != -1) {
                DrawUtil.drawBorderedBox(g, x, y, this.width - 1, this.height, selectedColor, selectedBorder, -1);
            }
            
            // Disabled rows use index 61 when selected and 60 otherwise, whatever the variant.
            g.setColor(Colors.palette[this.enabled ? selectionTextColor : 61]);
        } else {
            g.setColor(Colors.palette[this.enabled ? textColor : 60]);
        }
        
        // Falls back to the label when altText is null, even if hasAltText is set.
        String at = this.hasAltText && this.altText != null ? this.altText : this.label;
        DrawUtil.drawIconSelected(g,
                centerX,
                y + topMargin,
                at,
                isSelected,
                Graphics.TOP|Graphics.HCENTER);
        // Width minus 2 px margins on both sides plus 1; for a 100 px row this gives 97.
        int availWidth = this.width - mLeft * 2 + 1;
        if (availWidth > 0) {
            // Text that fits is centered under the icon; text too wide scrolls only while selected
            // and is truncated otherwise.
            if (textWidth > availWidth) {
                if(isSelected) {
                    // Scroll the text that doesn't fit.
                    g.setClip(x + mLeft, y, availWidth, this.height);
                    
                    if (Settings.rightToLeft) {
                        // The text's right end starts at the right margin and the scroll offset
                        // shifts it right, mirroring the left-to-right case.
                        font.drawText(g,
                                this.text,
                                x + this.width -
                                    (mLeft - getScrollOffset(textWidth, availWidth)) -
                                    textWidth,
                                baseline);
                    } else {
                        font.drawText(g,
                                this.text,
                                x + mLeft - getScrollOffset(textWidth, availWidth),
                                baseline);
                    }

                    // Restores the full-screen clip so that later painting is not cut to this row.
                    canvas.clipToScreen(g);
                } else {
                    if (Settings.rightToLeft) {
                        String trunc = font.truncateToWidth(this.text, availWidth);
                        
                        // Mirrored
                        font.drawText(g,
                                trunc,
                                x + this.width - mLeft -
                                    font.getStringWidth(trunc),
                                baseline);
                    } else {
                        font.drawText(g,
                                font.truncateToWidth(
                                    this.text, availWidth),
                                x + mLeft,
                                baseline);
                    }
                }
            } else {
                font.drawTextCentered(g,
                        this.text,
                        centerX,
                        baseline);
            }
        }
    }
    
    private void paintOneLine(Graphics g, int left, int top) {
        boolean hasIcon = variant != 3;
        // The 28 and 40 px slots match the ink widths getColumnWidth gives schemes 3 and 2.
        int avatarWidth = (variant == 3 ?
            28 : 40);
        int mLeft = 4;
        
        int keyRightSpace = mLeft;
        
        // Text start offset. With an icon it is 3 × 4 + 40 = 52; variant 3, without an icon, uses
        // 8.
        int mPadding =
        (hasIcon ? mLeft * 3 + avatarWidth : mLeft * 2);
        
        int x = left + mPadding;
        int baseline =
        top + (height - WidgetPanel.buttonStyle.lineHeight) / 2 + 1;
        int textWidth = WidgetPanel.buttonStyle.getStringWidth(
                this.text);
        
        int scrollLimit = 1000;
        
        // selected?
        boolean isSelected = (active &&
                canvas.isFocused() &&
                (highlighted || canvas.isBusy()));
        
        int selectedColor = 39;
        int selectedBorder = 40;
        int selectionTextColor = 42;
        int textColor = 41;
        
        if (variant == 2) {
            selectedColor = 44;
            selectedBorder = 45;
            selectionTextColor = 47;
            textColor = 46;
        } else if (variant == 3) {
            selectedColor = 55;
            selectedBorder = 56;
            selectionTextColor = 58;
            textColor = 57;
        }
        
        if (isSelected) {
            // A selected one-line row always gets the bordered box, with no -1 check.
            DrawUtil.drawBorderedBox(g, left, top, this.width, this.height, selectedColor, selectedBorder, -1);
            
            g.setColor(Colors.palette[this.enabled ? selectionTextColor : 61]);
        } else {
            g.setColor(Colors.palette[this.enabled ? textColor : 60]);
        }
        
        // The icon is centered in its slot 4 px from the row edge, on the left, or on the right
        // for right-to-left locales.
        if (this.label != Colors.noIcon && hasIcon) {
            if (Settings.rightToLeft) {
                DrawUtil.drawIconSelected(g,
                        (left + this.width - keyRightSpace) - (avatarWidth / 2),
                        top + this.height / 2,
                        this.label,
                        isSelected,
                        Graphics.VCENTER|Graphics.HCENTER);
            } else {
                DrawUtil.drawIconSelected(g,
                        left + keyRightSpace + (avatarWidth / 2),
                        top + this.height / 2,
                        this.label,
                        isSelected,
                        Graphics.VCENTER|Graphics.HCENTER);
            }
        }
        
        // Example: left 0, width 200, with icon: 200 − 52 − 3 = 145, or 141 when selected, which
        // reserves the right margin.
        int availWidth = (left + this.width) - x -
            2 - (isSelected ? keyRightSpace : 0) - 1;
        
        if (this.rightText != null) {
            TextStyle rightFont = WidgetPanel.bodyStyle;
            TextStyle leftFont = WidgetPanel.buttonStyle;
            
            // Right-aligns rightText, leaving space for the margin and one icon. The main text
            // then ends a margin before it.
            int rightPos =
                (left + this.width) - rightFont.getStringWidth(this.rightText) -
                keyRightSpace - WidgetPanel.iconSize;

            availWidth =
                rightPos - x - keyRightSpace;

            if (Settings.rightToLeft) {
                // Subtracting this moves rightPos to left + keyRightSpace + iconSize, mirroring
                // the right-hand text to the left side.
                rightPos = rightPos -
                    (this.width - (rightFont.getStringWidth(this.rightText)) -
                        (2 * keyRightSpace) - (2 * WidgetPanel.iconSize));
            }

            rightFont.drawText(g,
                    this.rightText,
                        rightPos,
                        baseline + (leftFont.lineHeight - rightFont.lineHeight) / 2);
        }
        
        if (availWidth > 0) {
            TextStyle font = WidgetPanel.buttonStyle;
            
            if (isSelected && textWidth > availWidth) {
                // Scroll the text that doesn't fit.
                if (Settings.rightToLeft) {
                    // The clip starts at the mirrored text area, which ends mPadding from the
                    // right edge, and is availWidth + 3 wide, as in the left-to-right branch.
                    g.setClip((left + this.width) - (x - left) - availWidth, top,
                            availWidth + keyRightSpace - 1, this.height);
                    font.drawText(g, this.text,
                            (left + this.width) - (x - left) - font.getStringWidth(
                                this.text)
                                    + getScrollOffset(textWidth, availWidth),
                            baseline);
                } else {
                    g.setClip(x, top, availWidth + keyRightSpace - 1,
                            this.height);
                    font.drawText(g, this.text, x
                            - getScrollOffset(textWidth, availWidth), baseline);
                }
                canvas.clipToScreen(g);
            } else {
                // Unselected rows and text that fits are truncated to availWidth instead of
                // scrolled.
                String trunc = font.truncateToWidth(this.text, availWidth);
                if (Settings.rightToLeft) {
                    // Mirrored
                    font.drawText(g,
                            trunc,
                            (left + this.width) - (x - left) - font.getStringWidth(trunc),
                            baseline);
                } else {
                    font.drawText(g,
                            trunc,
                            x,
                            baseline);
                }
            }
        }
    }
    
    public boolean keyPressed(int index, boolean scroll) {
        // The CellLayout gets the key first; only when navigate returns false does MenuItem handle
        // it.
        if (listener != null) {
            if (listener.navigate(this, index, scroll)) {
                return true;
            }
        }
        return super.keyPressed(index, scroll);
    }
    
    
    
}
