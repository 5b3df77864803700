/*
 * Adapts an lcdui Font to the Font2 type: height and string width are read from the wrapped font,
 * and getTextRenderer builds one GlyphRenderer for it on its first call and reuses it afterwards.
 * The no-argument constructor leaves the font null until init installs the platform default font.
 */
package prirotor.map.draw;

import javax.microedition.lcdui.Font;

import prirotor.map.graphics.Font2;

public class GraphicsFont extends Font2 {

    private Font font = null;
    private GlyphRenderer textRenderer;

    public GraphicsFont() {}

    public GraphicsFont(Font font) {
        this.font = font;
    }

    public final int getHeight() {    
        return font.getHeight();
    }

    public final Font getFont() {
        return font;
    }

    public final GlyphRenderer getTextRenderer() {
        if (textRenderer != null) {
            return textRenderer;
        }

        textRenderer = new GlyphRenderer(font);
        return textRenderer;
    }    

    protected final void init() {
        font = Font.getDefaultFont();
    }
    
    public final int stringWidth(String str) {        
        return font.stringWidth(str);
    }
}
