package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.util.UiUtil;

/**
 * Button showing truncated, centred text that sends its command to the owner.
 */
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
			final TextRenderer styleMetrics = ListScreen.styleMetrics;
			// Truncated 2 px short of the width, then centred horizontally and vertically.
			final String text = styleMetrics.truncate(this.text, this.width - 2);
			final int w = styleMetrics.getTextWidth(text);
			x += (this.width - w) / 2;
			y += 1 + (this.height - styleMetrics.lineHeight) / 2;
			if (selected)
				styleMetrics.drawAligned(g, text, false, x, y, 29, 28);
			else
				styleMetrics.drawAligned(g, text, false, x, y, 24, 23);
		}
	}
	public boolean handleKey(final int input, final boolean repeated) {
		// Repeats are ignored so holding the key fires the command once.
		if (input == 8 && this.visible && !repeated) {
			this.owner.handleEvent(this.command, null);
			return true;
		}
		// Input 2 becomes owner key 1 and input 5 becomes owner key 6, each only when enabled.
		if (input == 2 && this.upEnabled) {
			this.owner.onKey(1, repeated);
			return true;
		}
		if (input == 5 && this.downEnabled) {
			this.owner.onKey(6, repeated);
			return true;
		}
		return false;
	}
	public int getPreferredWidth(final int minWidth) {
		final TextRenderer styleMetrics = ListScreen.styleMetrics;
		final String text = this.getText();
		final int width = styleMetrics.getTextWidth(text);
		// Text width plus 16 px of padding, never below minWidth.
		return Math.max(minWidth, width + 8 + 6 + 2);
	}
}
