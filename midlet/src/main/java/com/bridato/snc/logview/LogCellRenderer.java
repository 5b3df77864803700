/*
 * Paints each log entry as bold small text, word-wrapped inside a bordered box. An unselected
 * entry is white with a light grey border, and a selected one is light grey with a black border.
 * getItemExtent wraps to the same width as the drawing code, so the height it reports fits the
 * lines that are drawn.
 */
package com.bridato.snc.logview;

import com.bridato.menu.ItemRenderer;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.dropdown.WrappingText;

import java.util.Vector;

public final class LogCellRenderer implements ItemRenderer {

	private TextFont font;
	
	public LogCellRenderer() {
		this.font = TextFont.createBoldSmall();
	}

	public final void paintItem(Object item, PaintContext ctx, int width, int height) {
		
        DrawUtils.fillRectWithColor(ctx, ColorRegistry.getColor("white"),
                0, 0, width - 1, height - 1);
        
        // Text is drawn between the fill and the border so the border stays on top.
        drawLines(item, ctx, width);

        DrawUtils.drawRectWithColor(ctx, ColorRegistry.getColor("lightlightGrey"),
                0, 0, width - 1, height - 1);
	}
	
	private void drawLines(Object item, PaintContext ctx, int width) {
		// Wrapping to width minus 4 leaves a 2-pixel margin on each side, matching the x offset of
		// 2 used when drawing.
		Vector lines = wrapText(width - 4, item.toString());
        
		for (int i = 0; i < lines.size(); i++) {
        	String line = lines.elementAt(i).toString();
            // Each line sits one font height lower; with a font height of 10, lines start at y =
            // 2, 12, 22.
            DrawUtils.drawText(ctx, ColorRegistry.getColor("black"), this.font, line, 2, 2 + (i * this.font.getHeight()));
        }
	}

	public final void paintSelectedItem(Object item, PaintContext ctx, int width, int height) {
		
		DrawUtils.fillRectWithColor(ctx, ColorRegistry.getColor("lightlightGrey"),
                0, 0, width - 1, height - 1);
		
        drawLines(item, ctx, width);

        DrawUtils.drawRectWithColor(ctx, ColorRegistry.getColor("black"),
                0, 0, width - 1, height - 1);
    }

	public final int getItemExtent(Object item, int width) {
        
		Vector lines = wrapText(width - 4, item.toString());
        // Line count times font height plus 4 for the top and bottom margins: three lines at
        // height 10 give 34.
        return (this.font.getHeight() * lines.size()) + 4;
    }

    private Vector wrapText(int width, String line) {
        return WrappingText.wrapText(line, width, this.font);
    }
}
