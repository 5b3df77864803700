/*
 * Draws a caption beside a skin icon, with a panel behind it only while active. FIRE on a visible
 * button sends its command to the owning screen.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;

public class IconButton extends Widget {

	private String caption;

	private short command;

	/**
	 * Shared by all instances and set by the first constructor call to at least 20 pixels, or the
	 * font line height plus 2; a 22-pixel line height gives 24.
	 */
	public static int defaultHeight = 0;

	public IconButton(ListScreen canvas, String caption, short command) {
		super(canvas);
		this.caption = caption;
		this.command = command;
		if (defaultHeight == 0) {
			defaultHeight = Math.max(20, ListScreen.scrollMetrics.lineHeight + 2);
		}
	}

	public void paint(Graphics g, int x, int y) {
		Image image = Skin.getImage(9);
		if (active) {
			NavigationUtils.drawPanel(g, x, y, width - 1, height - 1);
			g.setColor(Skin.colors[31]);
		} else {
			g.setColor(Skin.colors[30]);
		}

		TextPainter font = ListScreen.scrollMetrics;
		// Text starts 24 pixels in, leaving room for the icon centered at x + 11, and is centered
		// vertically with one extra pixel down.
		int tx = x + 24;
		int ty = y + (height - font.lineHeight) / 2 + 1;
		if (image != null) {
			g.drawImage(image, x + 11, y + height / 2, Graphics.VCENTER
					| Graphics.HCENTER);
		}

		font.drawText(g, caption, tx, ty);
	}

	public boolean keyPressed(int keyCode, boolean repeat) {
		// A button that is not visible ignores FIRE.
		if (keyCode == Canvas.FIRE && visible) {
			owner.onCode(command);
			return true;
		}
		return false;
	}
}
