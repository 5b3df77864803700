/*
 * Wraps a system font with a line height, padding and baseline shift, and draws strings with it:
 * plain, centred, outlined, or inside a framed bubble that drawBubble crops, centres above the
 * anchor point and returns as a LayoutLabel. Width checks use the same font, so cropping matches
 * what is drawn.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.LayoutLabel;

// Wrapper around a system font
//
public final class TextRenderer {
    public Font me = null;
    public int lineHeight = 0;
    public int baselineOffset = 0;
    public int padding = 0;
    
    // Load font
    //
    public TextRenderer(int family, int style, int size, int padding, int baselineOffset) {
        // lineHeight is the font height plus padding, e.g. a 16 pixel font with padding 2 gives
        // 18.
        this.me = Font.getFont(family , style, size);
        this.lineHeight = this.me.getHeight() + padding;
        this.padding = padding;
        this.baselineOffset = baselineOffset;
    }
    
    // Returns the width of str in pixels when rendered with this font
    //
    public final int textWidth(String str) 
    {
        return (str == null ? 0 : me.stringWidth(str));
    }

    // Renders str at px, py
    //
    public final void drawText(Graphics g, String str, int px, int py) {
        if (str != null) 
        {
            g.setFont(me);
            // MIDP reads anchor 0 as TOP | LEFT, so px is the left edge and the top of the text
            // sits baselineOffset below py.
            g.drawString(str, px, py + baselineOffset, 0);
        }
    }
    
    public final int paddedWidth(String str) {
        return textWidth(str) + 8;
    }
    
    public final LayoutLabel drawBubble(Graphics g, String str, int px, int py, boolean hasImage, int mx) {
        if (str.length() > 0) {
            final int minSize = 22;
            boolean alpha = Lightpilot.navigation.isWalking();
            int leftPadding = 10;
            // The box height is the line height plus one, but at least 22, plus 3; with lineHeight
            // 16 that is max(22, 17) + 3 = 25.
            int topPadding = Math.max(minSize, lineHeight + 1) + 3;
            int imageSize = 10;
            int textPadding = 5;
            String corner = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";
            
            if (hasImage) {
                // The arrow takes 2 * 10 + 2 = 22 pixels at the left, so both the box edge and the
                // text start move right by that much.
                leftPadding += 2 * imageSize + 2;
                textPadding += 2 * imageSize + 2;
            }
            
            // Label text is cropped if it exceeds the box
            py -= topPadding;
            // Moving py up by the box height makes the box end at the anchor point; cropping to mx
            // minus the left padding keeps the whole box within mx.
            str = truncateText(str, mx - leftPadding);
            int w = leftPadding + textWidth(str);
            px -= w/2;
            Formatter.drawFrame(g, px, py, w, topPadding, 127, 129, corner);

            if (hasImage) {
                int vCenter = py + 2 + topPadding/2;
                Formatter.drawArrow(g, 90, px + 1 + imageSize + 2, vCenter, imageSize, alpha, true);
            }

             g.setColor(Colors.palette[205]);
             // Centres the line vertically in the box: 3 pixels below py plus half the height left
             // over after one line.
             int textYPos = py + 3 + (topPadding - lineHeight)/2;
             drawText(g, str, px + textPadding, textYPos);

             return new LayoutLabel(px, py, w, topPadding);
                    
        } else {
            return null;
        }
    }
    
    public final void drawLeftText(Graphics g, String str, int px, int py) {
        if (str != null) 
        {
            g.setFont(me);
            // TOP | HCENTER makes px the horizontal centre of the string, not its left edge.
            g.drawString(str, px, py + baselineOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void drawAlignedText(Graphics g, String str, boolean centered, int px, int py, int frameCol, int textCol) {
        drawOutlinedText(g, str, (centered ? Graphics.TOP | Graphics.HCENTER : 0), px, py, frameCol, textCol);
    }

    // Renders str with an outline
    //
    public final void drawOutlinedText(Graphics g, String str, int align, int px, int py, int shadow, int col) {
        if (str != null) 
        {
            // Eight copies in the shadow colour, each one pixel off in a different direction, form
            // the outline; the copy in col is drawn last so it stays on top.
            g.setColor(Colors.palette[shadow]);
            py += baselineOffset;
            g.setFont(me);
            g.drawString(str, px + 1, py + 1, align);
            g.drawString(str, px + 1, py, align);
            g.drawString(str, px + 1, py - 1, align);
            g.drawString(str, px, py + 1, align);
            g.drawString(str, px, py - 1, align);
            g.drawString(str, px - 1, py + 1, align);
            g.drawString(str, px - 1, py, align);
            g.drawString(str, px - 1, py - 1, align);
            g.setColor(Colors.palette[col]);
            g.drawString(str, px, py, align);
        }
    }
    
    // Truncates a string so that it fits width
    //
    public String truncateText(String str, int width) {
        if (str != null && me.stringWidth(str) > width) 
        {
            // Reserves room for the ellipsis, then walks i back from two characters short of the
            // end until the prefix fits.
            width -= me.stringWidth("...");
            int i = str.length() - 2;
            while (me.substringWidth(str, 0, i) > width)
                i--;
            // A space just before the cut is dropped, so "Main Street" cut after "Main " gives
            // "Main..." rather than "Main ...".
            if (i > 0 && str.charAt(i-1) == ' ')
                i--;
            str = str.substring(0, i) + "...";
        }
        return str;
    }
}
