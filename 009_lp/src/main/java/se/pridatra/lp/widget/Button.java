package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MapUtil;

/**
 * A focusable button widget that triggers an action when FIRE is pressed.
 */
public class Button extends Widget {

	public String label;
	public short actionCode;
	public boolean rightEnabled = false;
	public boolean leftEnabled = false;

	/** Create a button with the given label and action code. */
	public Button(WidgetScreen display, String label, short actionCode) {
		super(display);
		this.label = label;
		this.actionCode = actionCode;
	}

	/** Set the button label. */
	public void setLabel(String label) {
		this.label = label;
	}

	/** Get the button label. */
	public String getLabel() {
		return label;
	}

	/** Set the action code fired when this button is activated. */
	public void setActionCode(short actionCode) {
		this.actionCode = actionCode;
	}

	/**
	 * Unlike ScrollBar, visibility depends only on the flag, not on size.
	 */
	public boolean isVisible() {
		return visible;
	}

	/** Paint the button and its centered label. */
	public void paint(Graphics g, int x, int y) {
		boolean selected = focused && display.canGoBack() && (display.isInteractive() || active);
		MapUtil.drawButton(g, selected, x, y, width, this.height);
		if (label != null) {
			TextRenderer font = WidgetScreen.scrollMetrics;
			// Labels wider than the button are cut to width minus 2 px, then centred.
			String truncated = font.truncate(label, width - 2);
			int textX = x + (width - font.textWidth(truncated)) / 2;
			int textY = y + 1 + (this.height - font.lineHeight) / 2;
			if (selected) {
				font.drawAligned(g, truncated, false, textX, textY, 32, 31);
			} else {
				font.drawAligned(g, truncated, false, textX, textY, 27, 26);
			}
		}
	}

	/** Get the preferred width based on label text. */
	public int getPreferredWidth(int minWidth) {
		// The label gets 8 px on each side, never less than minWidth: a 60 px label gives 76.
		return Math.max(minWidth, WidgetScreen.scrollMetrics.textWidth(getLabel()) + 2 * 8);
	}

	/** Handle key events — FIRE fires the action, LEFT/RIGHT are forwarded as UP/DOWN when enabled. */
	public boolean handleKey(int keyCode, boolean repeat) {
		// Key repeats are ignored, so holding FIRE triggers the action once.
		if (keyCode == GameCanvas.FIRE && this.visible && !repeat) {
			display.handleEvent(this.actionCode, null);
			return true;
		} else if (keyCode == GameCanvas.LEFT && leftEnabled) {
			// Arrows are passed to the screen as UP/DOWN only when enabled; otherwise they return
			// false.
			display.handleKey(GameCanvas.UP, repeat);
			return true;
		} else if (keyCode == GameCanvas.RIGHT && rightEnabled) {
			display.handleKey(GameCanvas.DOWN, repeat);
			return true;
		} else {
			return false;
		}
	}
}
