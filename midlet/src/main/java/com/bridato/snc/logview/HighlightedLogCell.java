/*
 * List cell that always reports focusable and, when visible, draws a one-pixel outline in the
 * registry's "highlightColor" over its normal painting.
 */
package com.bridato.snc.logview;

import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.PaintContext;
import com.bridato.ui.widget.ItemList;

public final class HighlightedLogCell extends ItemList {
    /**
     * Always reports focusable.
     */
    public final boolean isFocusable() {
        return true;
    }

	public final void paint(PaintContext ctx) {
		super.paint(ctx);
		if (this.isVisible()) {
			ctx.setColor(ColorRegistry.getColor("highlightColor").toRgb());
			
			// Subtracting 1 from width and height keeps the outline inside the cell's bounds.
			ctx.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
		}
	}
}
