/*
 * Draws a button that shows a named icon instead of text, and reuses TextButton's key handling,
 * pointer handling and action dispatch.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

public class IconButton extends TextButton {
	private String iconName;

	public IconButton(WidgetPanel panel, String iconName, short actionCode) {
		super(panel, null, actionCode);
		this.iconName = iconName;
	}

	public void paint(Graphics g, int pX, int pY) {
		// The cast reads Widget's own active flag, because TextButton declares an active field of
		// its own that hides it.
		final boolean active = ((Widget) this).active && canvas.isFocused() && (canvas.isBusy() || highlighted);
		DrawUtil.drawButton(g, active, pX, pY, width, height);
		if (iconName != null) {
			// The icon is taken as 26 by 26 pixels and centred in the button, with the same extra
			// pixel downward that TextButton gives its text.
			DrawUtil.drawIcon(g, pX + (width - 26) / 2, pY + 1 + (height - 26) / 2, iconName,
				Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getPreferredWidth(int minWidth) {
		// Asks for a width of at least the button height, so the button comes out square unless
		// minWidth is larger.
		return Math.max(minWidth, height);
	}
}
