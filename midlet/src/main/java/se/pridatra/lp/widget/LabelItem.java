/*
 * A button-style label that draws a button background with its text centred and truncated to fit.
 * FIRE sends the stored command code to the owner. LEFT and RIGHT can be forwarded to the owner as
 * list navigation. getPreferredWidth sizes the button from its text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.UiUtil;

public class LabelItem extends WidgetBase {
	public String text;
	public short command;
	public boolean downEnabled;
	public boolean upEnabled;
	public LabelItem(final ListScreen owner, String title, short command) {
		super(owner);
		this.downEnabled = false;
		this.upEnabled = false;
		this.text = title;
		this.command = command;
	}
	public void setText(String s) {
		this.text = s;
	}
	public boolean isVisible() {
		return this.visible;
	}
	public String getText() {
		return this.text;
	}
	public void setCommand(short command) {
		this.command = command;
	}
	public void paint(Graphics g, int x, int y) {
		final boolean selected = this.focused && this.owner.canClose() && (this.owner.isBusy() || this.pressed);
		UiUtil.drawButton(g, selected, x, y, this.width, this.height);
		if (this.text != null) {
			final TextPainter styleMetrics = ListScreen.scrollMetrics;
			// Truncated to 2 pixels less than the width before centring.
			final String text = styleMetrics.truncateToWidth(this.text, this.width - 2);
			final int w = styleMetrics.measureWidth(text);
			x += (this.width - w) / 2;
			y += 1 + (this.height - styleMetrics.lineHeight) / 2;
			// Palette pairs 29/28 when selected and 24/23 otherwise.
			if (selected)
				styleMetrics.drawOutlinedText(g, text, false, x, y + styleMetrics.lineHeight, 29, 28);
			else
				styleMetrics.drawOutlinedText(g, text, false, x, y + styleMetrics.lineHeight, 24, 23);
		}
	}
	public boolean handleKey(final int input, final boolean repeated) {
		// Repeated FIRE events are ignored, so holding the key sends the command once.
		if (input == Canvas.FIRE && this.visible && !repeated) {
			this.owner.onCode(this.command);
			return true;
		}
		// LEFT becomes UP for the owner and RIGHT becomes DOWN, each only when enabled.
		if (input == Canvas.LEFT && this.upEnabled) {
			this.owner.handleKey(Canvas.UP, repeated);
			return true;
		}
		if (input == Canvas.RIGHT && this.downEnabled) {
			this.owner.handleKey(Canvas.DOWN, repeated);
			return true;
		}
		return false;
	}
	public int getPreferredWidth(final int minWidth) {
		final TextPainter styleMetrics = ListScreen.scrollMetrics;
		final String text = this.getText();
		final int width = styleMetrics.measureWidth(text);
		// Adds 16 pixels of margin to the text width. For example, a 50-pixel text gives
		// max(minWidth, 66).
		return Math.max(minWidth, width + 8 + 6 + 2);
	}
}
