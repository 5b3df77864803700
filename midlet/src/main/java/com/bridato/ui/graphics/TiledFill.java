package com.bridato.ui.graphics;

import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.ui.PaintContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledFill {

    /**
     * Every tile is 20 x 20 px, so the filled area grows in 20 px steps.
     */
    private static int tileWidth = 20, tileHeight = 20;

    private static Image tile;

    /**
     * Tiles an image across a rectangular area of the screen, using an Image
     * object filled with the given colour and alpha (in percent).
     */
    public static void fillTiled(PaintContext g, int w, int h,
            int alpha, Color fill) {

        // The tile is rebuilt on every call so each fill uses the given colour and alpha.
        tile = ImageUtils.createFilledImage(tileWidth, tileHeight, fill, alpha);

        // Tiling starts at 0, 0 and the last tile may run past w or h; with w = 50 tiles start at
        // 0, 20 and 40, reaching 60.
        for (int x = 0; x < w; x += tileWidth) {
            for (int y = 0; y < h; y += tileHeight) {
                g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }
}
