/*
 * Draws a button with a horizontally centered caption and a one-pixel shadow when inactive. FIRE
 * on a visible button sends its command to the owning screen.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;

public class TextButton extends Widget {

	private String caption;

	private short command;

	public TextButton(ListScreen canvas, String caption, short command) {
		super(canvas);
		this.caption = caption;
		this.command = command;
	}

	public void paint(Graphics g, int x, int y) {
		NavigationUtils.drawButton(g, active, x, y, width, height);
		
		if (caption != null) {
			TextPainter font = ListScreen.selectedStyle;
			int textWidth = font.measureWidth(caption);
			// With width 80 and a 40-pixel caption, the text starts at x + 20; a caption wider
			// than the button starts left of x.
			int tx = x + (width - textWidth) / 2;
			int ty = y + 4;

			// The shadow copy is drawn first, one pixel down and right, so the main text covers
			// most of it.
			if (!active) {
				g.setColor(Skin.colors[22]);
				font.drawText(g, caption, tx + 1, ty + 1);
			}
			
			g.setColor(Skin.colors[active ? 21 : 20]);
			font.drawText(g, caption, tx, ty);
		}
	}

	public boolean keyPressed(int keyCode, boolean repeat) {
		if (keyCode == Canvas.FIRE && visible) {
			owner.onCode(command);
			return true;
		}
		return false;
	}
}
