/*
 * A checkbox row with text, toggled by FIRE, which then reports code 40 to its owner. setText lays
 * the text out into a TextBlock whose width follows the owner's width, and multi-line text grows
 * the row height. setBounds re-runs that layout when the width changes. paint picks one of four
 * checkbox images from the selected and checked states.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;

public class CheckBoxItem extends WidgetBase {
	private String text;
	private boolean multiline;
	/**
	 * Built by setText. paint reads its font, so setText must run before the first paint.
	 */
	private TextBlock content;
	private boolean checked;
	private short index;
	public CheckBoxItem(final ListScreen owner, String text, boolean multiline) {
		super(owner);
		this.checked = false;
		this.index = -1;
		this.text = text;
		this.multiline = multiline;
	}
	/**
	 * The left and height arguments are ignored. The row always starts at 0 and spans the owner's
	 * width.
	 */
	public void setBounds(int left, int top, int width, int height) {
		int oldWidth = this.width;
		this.left = 0;
		this.top = top;
		this.width = owner.width;
		// Compares the requested width with the previous width, although the stored width comes
		// from the owner.
		if (width != oldWidth)
			setText(text);
	}
	public void setText(String s) {
		this.text = s;
		final TextPainter styleMetrics = ListScreen.scrollMetrics;
		int lineHeight = styleMetrics.lineHeight;
		// The row is at least 24 pixels high, enough for the 16-pixel box.
		this.height = Math.max(24, lineHeight);
		// Wrap width leaves room for the box and gaps. For example, a width of 240 gives 240 - 36
		// = 204.
		this.content = new TextBlock(styleMetrics, width - 16 - 4 - 16);
		if (s!=null) {
			if (multiline) {
				this.content.layoutText(s);
				// Height grows only when wrapping produces more than one line. A single line keeps
				// the minimum row height.
				final int offsetY = 1 + (this.height - lineHeight) / 2;
				if (this.content.count() > 1)
					this.height = offsetY + this.content.getHeight();
			} else
				this.content.addText(s);
		}
	}
	public boolean isChecked() {
		return this.checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public void paint(Graphics g, int x, int y) {
		final boolean selected = this.focused && this.owner.canClose() && (this.owner.isBusy() || this.pressed);
		final TextPainter styleMetrics = this.content.font;
		final int textHeight = styleMetrics.lineHeight;
		final int availableHeight = Math.max(24, textHeight);
		// Centres the 16-pixel box within the first row.
		final int boxY = y + (availableHeight - 16) / 2;
		final String checkboxImage = "/wiCheckbox.png";
		String imageName = checkboxImage;
		if (selected && this.checked)
			imageName = "/wiCheckboxCheckedSelected.png";
		else if (selected)
			imageName = "/wiCheckboxSelected.png";
		else if (this.checked)
			imageName = "/wiCheckboxChecked.png";
		g.setColor(Colors.palette[3]);
		if (selected) {
			UiUtil.drawGradientBand(g, x, y, this.width, this.height, 66, 67);
			g.setColor(Colors.palette[44]);
		}
		g.drawImage(UiUtil.loadCachedImage(imageName), x + 8, boxY, 0);
		// Text starts after an 8-pixel margin, the 16-pixel box and a 4-pixel gap.
		this.content.paintItems(g, x + 8 + 16 + 4, y + 1 + (availableHeight - textHeight) / 2);
	}
	public boolean handleKey(final int input, final boolean repeated) {
		if (input == Canvas.FIRE) {
			// Only FIRE toggles, and the owner is told after the repaint request.
			this.checked = !this.checked;
			this.requestRepaint();
			this.owner.onCode((short)40);
			return true;
		}
		return false;
	}
}
