/*
 * Paints a non-focusable strip by repeating one picture left to right from x 0 across the widget's
 * width, all at y 0. Its preferred height is the picture height, whatever width is offered.
 */
package com.bridato.ui.widget;

import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;

public final class TiledBackground extends Widget {
    private final Picture tile;

    public TiledBackground(Picture picture) {
        this.tile = picture;
    }

    public final void paint(PaintContext context) {
        int width = this.tile.getWidth();
        // A tile width of zero or less would never advance pos, so painting is skipped entirely.
        if (width > 0) {
            int pos = 0;
            // The last tile may extend past getWidth().
            while (pos < getWidth()) {
                // For example, a 30 px tile on a 100 px widget is drawn at 0, 30, 60 and 90.
                DrawUtils.drawImageIfPresent(context, this.tile, pos, 0);
                pos += width;
            }
        }
    }

    public final int getPreferredHeight(int width) {
        return this.tile.getHeight();
    }

    public final boolean isFocusable() {
        return false;
    }
}
