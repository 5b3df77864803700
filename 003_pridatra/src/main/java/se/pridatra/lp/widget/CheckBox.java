/*
 * Draws a labeled check box: a 16-pixel square filled in a color that depends on focus, with a
 * skin image inside when checked. FIRE, LEFT or RIGHT toggles the state and notifies the owning
 * screen each time.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextFont;
import se.pridatra.lp.gui.WidgetScreen;

public class CheckBox extends Widget {

	private String label = null;

	private boolean checked = false;

	public CheckBox(WidgetScreen canvas, String label) {
		super(canvas);
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void paint(Graphics g, int x, int y) {
		TextFont font = WidgetScreen.boldFont;

		g.setColor((focused) ? Skin.colors[19] :
				Skin.colors[56]);
		
		int checkSize = font.ascent;
		// Centers the 16-pixel square vertically; with a height of 20 the square starts at y + 2.
		int yPos = y + (height - 16) / 2;
		g.fillRect(x + 1, yPos + 1, 14, 14);

		g.setColor(Skin.colors[57]);
		g.drawRect(x, yPos, 15, 15);
		if (checked) {
			g.drawImage(Skin.getImage(10), x + 2, yPos + 2, 0);
		}

		g.setColor(Skin.colors[3]);		
		// The label starts 3 pixels right of the square and is centered using the font ascent, not
		// the full line height.
		font.drawText(g, label, x + 16 + 3, y + 1 + (height - checkSize) / 2);
	}

	/**
	 * Each of the three keys toggles the value, repaints and sends command 40 to the screen before
	 * reporting the key as consumed; other keys return false so the screen can handle them.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		if (keyCode == Canvas.FIRE || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) {
			checked = !checked;
			refresh();
			canvas.handleCommand((short) 40);
			return true;
		}
		return false;
	}
}
