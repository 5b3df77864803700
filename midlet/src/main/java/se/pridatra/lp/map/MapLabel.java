/*
 * Gives a map position a text label drawn as a framed box with a triangular stem whose tip sits at
 * a given screen point. drawLabel paints the box, its frame, the text and the stem from palette
 * colours. drawMarker paints only a skewed grey shadow of the same box and stem. Both compute the
 * same geometry from the selected list style's text width and line height, and the anchor decides
 * where the box sits relative to the stem.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.GeoPoint;

/**
 * Text label with a pointing stem, placed at a map position.
 */
public class MapLabel extends GeoPoint {

    /**
     * 0 puts the box to the right of the stem, 1 puts it to the left, and any other value centres
     * it.
     */
    public byte anchor;

    public String text;

    public boolean selected = false;

    public MapLabel(int left, int top, byte anchor, String text) {
        super(left, top);
        this.anchor = anchor;
        this.text = text;
    }

    /**
     * x, y is the tip of the stem.
     */
    public void drawLabel(Graphics g, int x, int y) {

        TextPainter textRenderer = ListScreen.selectedStyle;
        int textWidth = textRenderer.measureWidth(text);
        int textHeight = textRenderer.lineHeight;
        int margin = 2;
        int arrowH = margin * 2;
        int arrowW = margin;
        // Example: text width 40 and line height 12 give w = 43 and h = 14, with the box top at y
        // - 18. Centred, the box starts at x - 21; with anchor 0 it starts at x - 4, and with
        // anchor 1 it starts at x - 39.
        int w = 2 * margin + textWidth - 1;
        int h = margin + textHeight;
        int titleRenderX = x - w / 2;
        int top = y - h - arrowH;
        if (anchor == 0) { //start
            titleRenderX = x - arrowW * 2;
        } else if (anchor == 1) { //end
            titleRenderX = x - w + arrowW * 2;
        }


        //Frame
        g.setColor(Colors.palette[183]);
        // The fill is painted before the frame so the frame lines stay on top.
        g.fillRect(titleRenderX + 1, top, w - 1, h);

        g.setColor(Colors.palette[184]);
        // Each edge stops one pixel short of the corners, leaving the corners open.
        g.drawLine(titleRenderX + 1, top, titleRenderX + w - 1, top); //top
        g.drawLine(titleRenderX, top + 1, titleRenderX, top + h - 1); //left
        g.drawLine(titleRenderX + w, top + 1, titleRenderX + w, top + h - 1); //right
        // The bottom edge is split into two lines, leaving a gap of 2 * arrowW + 1 pixels over x
        // where the stem joins the box.
        g.drawLine(titleRenderX + 1, top + h, x - arrowW - 1, top + h); //bottom-left
        g.drawLine(x + arrowW + 1, top + h, titleRenderX + w - 1, top + h); //bottom-right

        //Text
        g.setColor(Colors.palette[182]);
        textRenderer.drawText(g, text, titleRenderX + margin, top + margin + 1);

        //Stem
        g.setColor(Colors.palette[183]);
        // The stem is filled in the box colour and only its two slanted sides are outlined, so its
        // base merges into the box.
        g.fillTriangle(x, y, x + arrowW, y - arrowH, x - arrowW, y - arrowH);
        g.setColor(Colors.palette[184]);
        g.drawLine(x, y, x + arrowW, y - arrowH);
        g.drawLine(x, y, x - arrowW, y - arrowH);
    }

    public void drawMarker(Graphics g, int x, int y) {

            TextPainter textRenderer = ListScreen.selectedStyle;
            int textWidth = textRenderer.measureWidth(text);
            int textHeight = textRenderer.lineHeight;
            int margin = 2;
            int arrowH = margin * 2;
            int arrowW = margin;
            int w = 2 * margin + textWidth - 1;
            int h = margin + textHeight;
            int titleRenderX = x - w / 2;
            int top = y - h - arrowH;
            if (anchor == 0) { //start
                titleRenderX = x - arrowW * 2;
            } else if (anchor == 1) { //end
                titleRenderX = x - w + arrowW * 2;
            }

        // Skewed shadow of the label box and its stem
        int shadowH = h + arrowH;
        int stemH = arrowH;
        // The vertical offsets are 60 % and the horizontal offsets 30 % of the heights. With h =
        // 14 and arrowH = 4, shadowH is 18, offsetY is 10 and offsetX is 5, while stemOffsetY is 2
        // and stemOffsetX is 1.
        int offsetY = 6 * shadowH / 10;
        int stemOffsetY = 6 * stemH / 10;
        int offsetX = 3 * shadowH / 10;
        int stemOffsetX = 3 * stemH / 10;
        int shadowTop = top + offsetY;
        int shadowBottom = top + h + stemOffsetY;
        int shadowRight = titleRenderX + w + offsetX;
        int shadowBottomRight = titleRenderX + w + stemOffsetX;
        int shadowLeft = titleRenderX + offsetX;
        int shadowBottomLeft = titleRenderX + stemOffsetX;
        int stemRight = x + arrowW + stemOffsetX;

        // A fixed grey, not taken from the palette.
        int fillColor = 0x00777777;
            g.setColor(fillColor);
            // The two triangles share a diagonal and form a parallelogram. Its top edge is shifted
            // by offsetX and its bottom edge by stemOffsetX, which slants the shadow to the right.
            g.fillTriangle(shadowBottomLeft, shadowBottom, shadowRight, shadowTop, shadowLeft, shadowTop);
            g.fillTriangle(shadowBottomLeft, shadowBottom, shadowRight, shadowTop, shadowBottomRight, shadowBottom);
            // The stem's shadow runs from the tip to the shadow's bottom edge.
            g.fillTriangle(x, y, x, shadowBottom, stemRight, shadowBottom);
    }
}
