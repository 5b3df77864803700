package com.bridato.ui.graphics;

import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.PaintContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {

    /**
     * Draws an image split into three vertical slices as a horizontal strip:
     * left and right caps with the middle slice tiled between them.
     */
    public static void drawHorizontalStrip(PaintContext graphics,
            Picture background, int width, int x, int y) {
        // A transparent picture draws nothing at all.
        if (background.isTransparent()) {
            return;
        }
        // Integer division drops leftover pixels; a 31 px wide image gives 10 px slices.
        int slice = background.getWidth() / 3;

        graphics.drawRegion(background.getImage(), 0, 0, slice,
                background.getHeight(), Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
        // With slice 10, x 0 and width 100: left cap at 0, middle tiles at 10 to 80, right
        // cap at 90.
        int end = x + width - slice;

        int pos = x + slice;
        while (pos < end) {
            graphics.drawRegion(background.getImage(), slice, 0, slice,
                    background.getHeight(), Sprite.TRANS_NONE, pos, y,
                    Graphics.TOP | Graphics.LEFT);
            pos += slice;
        }

        // The right cap is drawn last, so it covers any middle tile that runs past end.
        graphics.drawRegion(background.getImage(), background.getWidth()
                - slice, 0, slice, background.getHeight(), Sprite.TRANS_NONE, end,
                y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * this draws any 3x3 splitable image: edges and middle are tiled,
     * corners are drawn once.
     */
    public static void drawNinePatch(PaintContext g, Picture splitable, int x, int y,
            int w, int h) {
        if (splitable.isTransparent()) {
            return;
        }

        // A 30 x 30 image gives 10 x 10 cells; any remainder rows or columns are never drawn.
        int slice = splitable.getWidth() / 3, hslice = splitable.getHeight() / 3;

        // vertical left edge
        for (int i = y + hslice; i < y + h - hslice; i += hslice) {
            g.drawRegion(splitable.getImage(), 0, hslice, slice, hslice, Sprite.TRANS_NONE, x,
                    i, Graphics.TOP | Graphics.LEFT);
        }

        // horizontal top edge
        for (int i = x + slice; i < x + w - slice; i += slice) {
            g.drawRegion(splitable.getImage(), slice, 0, slice, hslice, Sprite.TRANS_NONE, i, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        // vertical right edge
        for (int i = y + hslice; i < y + h - hslice; i += hslice) {
            g.drawRegion(splitable.getImage(), splitable.getWidth() - slice,
                    hslice, slice, hslice, Sprite.TRANS_NONE, x + w - slice, i,
                    Graphics.TOP | Graphics.LEFT);
        }

        // horizontal bottom edge
        for (int i = x + slice; i < x + w - slice; i += slice) {
            g.drawRegion(splitable.getImage(), slice, splitable.getHeight()
                    - hslice, slice, hslice, Sprite.TRANS_NONE, i, y + h - hslice,
                    Graphics.TOP | Graphics.LEFT);
        }

        // draw the middle part of the background image
        for (int j = y + hslice; j < y + h - hslice; j += hslice) {
            for (int i = x + slice; i < x + w - slice; i += slice) {
                // The middle cell is read from x = slice.
                g.drawRegion(splitable.getImage(), slice,
                        hslice, slice, hslice, Sprite.TRANS_NONE, i, j, Graphics.TOP
                                | Graphics.LEFT);
            }
        }

        // draw the corners of the background image
        g.drawRegion(splitable.getImage(), 0, 0, slice, hslice, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(splitable.getImage(), splitable.getWidth() - slice, 0,
                slice, hslice, Sprite.TRANS_NONE, x + w - slice, y, Graphics.TOP
                        | Graphics.LEFT);
        g.drawRegion(splitable.getImage(), 0, splitable.getHeight() - hslice,
                slice, hslice, Sprite.TRANS_NONE, x, y + h - hslice, Graphics.TOP
                        | Graphics.LEFT);
        g.drawRegion(splitable.getImage(), splitable.getWidth() - slice,
                splitable.getHeight() - hslice, slice, hslice, Sprite.TRANS_NONE, x + w
                        - slice, y + h - hslice, Graphics.TOP | Graphics.LEFT);
    }

    private static Painter INSTANCE;

    /**
     * Every drawing method is static; this instance holds no state.
     */
    public static Painter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Painter();
        }
        return INSTANCE;
    }
}
