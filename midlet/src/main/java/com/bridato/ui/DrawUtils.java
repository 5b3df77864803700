package com.bridato.ui;

import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.image.Picture;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers; coloured calls skip transparent colours.
 */
public final class DrawUtils {

    public static void drawText(PaintContext pc, Color color, TextFont font, String text, int x, int y) {
        if (text == null || color.isTransparent()) {
            return;
        }
        font.applyTo(pc);
        pc.setColor(color.toRgb());
        pc.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The shadow sits one pixel right of and below the text.
    public static void drawShadowedText(PaintContext pc, Color color, Color shadow, TextFont font, String text, int x, int y) {
        drawText(pc, shadow, font, text, x + 1, y + 1);
        drawText(pc, color, font, text, x, y);
    }

    // Cuts the text to the width, ending in "..", and centres it vertically in height.
    public static void drawFittedText(PaintContext pc, Color color, TextFont font, String text, int x, int y, int width, int height, boolean centred) {
        if (text == null) {
            return;
        }
        String fitted = text;
        if (font.getStringWidth(fitted) > width) {
            while (fitted.length() > 0 && font.getStringWidth(fitted + "..") > width) {
                fitted = fitted.substring(0, fitted.length() - 1);
            }
            fitted += "..";
        }
        int left = centred ? x + (width - font.getStringWidth(fitted)) / 2 : x;
        drawText(pc, color, font, fitted, left, y + (height - font.getHeight()) / 2);
    }

    public static void fillRectWithColor(PaintContext pc, Color color, int x, int y, int width, int height) {
        if (!color.isTransparent()) {
            pc.setColor(color.toRgb());
            pc.fillRect(x, y, width, height);
        }
    }

    public static void drawRectWithColor(PaintContext pc, Color color, int x, int y, int width, int height) {
        if (!color.isTransparent()) {
            pc.setColor(color.toRgb());
            pc.drawRect(x, y, width, height);
        }
    }

    // Centres the picture in the box; clipped to the box when clip is set.
    public static void drawImageCentered(PaintContext pc, Picture picture, int x, int y, int width, int height, boolean clip) {
        if (picture == null || picture.getImage() == null) {
            return;
        }
        int clipX = pc.getClipX();
        int clipY = pc.getClipY();
        int clipWidth = pc.getClipWidth();
        int clipHeight = pc.getClipHeight();
        if (clip) {
            pc.graphics.clipRect(x, y, width, height);
        }
        pc.drawImage(picture.getImage(), x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        pc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawImageIfPresent(PaintContext pc, Picture picture, int x, int y) {
        if (picture != null && picture.getImage() != null) {
            pc.drawImage(picture.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
