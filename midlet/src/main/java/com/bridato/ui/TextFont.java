package com.bridato.ui;

import javax.microedition.lcdui.Font;

/**
 * A system font of one size and style.
 */
public final class TextFont {
    private final Font font;

    private TextFont(int style, int size) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    public static TextFont createSmall() {
        return new TextFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static TextFont createMedium() {
        return new TextFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static TextFont createBoldSmall() {
        return new TextFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static TextFont createBoldMedium() {
        return new TextFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static TextFont createDefault() {
        return new TextFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int getStringWidth(String text) {
        return text == null ? 0 : font.stringWidth(text);
    }

    public final int getCharWidth(char c) {
        return font.charWidth(c);
    }

    public final void applyTo(PaintContext pc) {
        pc.graphics.setFont(font);
    }
}
