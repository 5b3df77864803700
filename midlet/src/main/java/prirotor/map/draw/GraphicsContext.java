package prirotor.map.draw;

import javax.microedition.lcdui.Graphics;

import com.mivalor.debug.DebugLog;
import prirotor.PointArray;
import prirotor.map.graphics.Font2;
import prirotor.map.graphics.Graphics2;

/**
 * A wrapper of javax.microedition.lcdui.Graphics which implements the Graphics2
 * interface.
 */
public final class GraphicsContext implements Graphics2 {

    /**
     * Both drawing paths in drawPolyline write to this one lcdui target, because the constructor
     * hands it to the line renderer as well.
     */
    private final Graphics graphics; // The javax.microedition.lcdui.Graphics object
    private final LineRenderer polygonPainter;
    // A GraphicsFont implementation
    private GraphicsFont font = null;
    /**
     * The style of line to draw.
     */
    private int lineStyle = 1;

    /**
     * Initialize a new GraphicsContext with a javax.microedition.lcdui.Graphics instance.
     *
     * @param graphics The target context
     */
    public GraphicsContext(final Graphics graphics) {
        this.graphics = graphics;
        this.polygonPainter = new LineRenderer();
        polygonPainter.setGraphics(graphics);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final int getColor() {
        return this.graphics.getColor();
    }

    /**
     * Set the line style to use with drawPolyline().
     * @param lineStyle the line style
     */
    public final void setStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    /**
     * The current linestyle used with drawPolyline.
     *
     * @return The line style.
     */
    public final int getLineStyle() {
        return this.lineStyle;
    }

    /**
     * Sets the font used for text; only GraphicsFont instances are accepted.
     *
     * @param font a GraphicsFont implementation
     */
    public final void setFont(Font2 font) {
        // Any other Font2 is logged and ignored, so the font set before (possibly none) stays in
        // effect for text.
        if (!(font instanceof GraphicsFont)) {
            DebugLog.logError("Font of wrong type");
            return;
        }
        this.font = (GraphicsFont) font;
        this.graphics.setFont(this.font.getFont());
    }

    public final void drawPolyline(PointArray points) {
        // With fewer than two points this loop draws nothing; each segment joins point i-1 to
        // point i.
        if (lineStyle == 1) {
            // Style 1: plain segments drawn directly on the lcdui Graphics
            for (int i = 1; i < points.getCount(); i++) {
                int x1 = points.getX(i - 1);
                int y1 = points.getY(i - 1);
                int x2 = points.getX(i);
                int y2 = points.getY(i);
                graphics.drawLine(x1, y1, x2, y2);
            }
            return;
        }

        // Otherwise the line renderer draws it, using the style as line width.
        polygonPainter.setColor(getColor());
        polygonPainter.setLineWidth(getLineStyle());
        polygonPainter.drawPolyline(points.getData(), points.getCount());
    }

    public final void fillPolygon(PointArray points) {
        // fromPoints copies the coordinates, so filling never changes the PointArray.
        EarClipper clipper = EarClipper.fromPoints(points);
        clipper.fill(graphics);
    }

    /**
     * Draws the specified String using the current font and color.
     *
     * @param str     the string to be drawn
     * @param x     the x coordinate of the anchor point
     * @param y     the y coordinate of the anchor point
     * @param anchor the anchor flags, mapped onto the lcdui anchor constants
     * @see javax.microedition.lcdui.Graphics#drawString
     */
    public final void drawString(final String str, final int x, final int y, final int anchor) {
        graphics.drawString(str, x, y, toAnchorFlags(anchor));
    }

    /**
     * Draws the specified String clipped at maxWidth using the current font's text renderer.
     *
     * @param s     the string to be drawn
     * @param x     the x coordinate of the anchor point
     * @param y     the y coordinate of the anchor point
     * @param anchor the anchor flags
     * @param maxWidth the maximum width of the text
     * @param maxLen not used
     */
    public final void drawStringClipped(String s, int x, int y, int anchor, final int maxWidth, final int maxLen) {
        // Needs a GraphicsFont set through setFont first, since font starts null and drawString
        // alone never sets it.
        GlyphRenderer fr = font.getTextRenderer();
        // The renderer is cached by the font and may be shared, so its target is set again on
        // every call.
        fr.setTarget(graphics);
        fr.drawText(s, x, y, anchor, maxWidth);
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    // Maps the anchor bits onto the lcdui anchor constants.
    private static int toAnchorFlags(int anchor) {
        // Bits 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE; other bits
        // are ignored. Example: 20 (4|16) gives LEFT|TOP. Set at most one bit per axis, because
        // lcdui rejects anchors with two horizontal or two vertical constants.
        int mask = 0;
        if ((anchor & 4) == 4) {
            // Plain assignment equals |= here only because mask is still 0; keep this test first.
            mask = Graphics.LEFT;
        }

        if ((anchor & 1) == 1) {
            mask |= Graphics.HCENTER;
        }
        if ((anchor & 8) == 8) {
            mask |= Graphics.RIGHT;
        }
        if ((anchor & 16) == 16) {
            mask |= Graphics.TOP;
        }

        if ((anchor & 2) == 2) {
            mask |= Graphics.VCENTER;
        }
        if ((anchor & 32) == 32) {
            mask |= Graphics.BOTTOM;
        }
        if ((anchor & 64) == 64) {
            mask |= Graphics.BASELINE;
        }
        return mask;
    }
}
