/*
 * A checkable row widget that shows a box image beside plain or wrapped text. setBounds pins the
 * widget to x 0 and the canvas content width, and rebuilds the RichText through setText only when
 * that width changes or no text exists yet. paint reads textBox, so setBounds or setText must run
 * before the first paint. A pointer release or the FIRE key flips the checked flag, repaints and
 * sends command 40 to the canvas.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;

/** Box with a text and a checkbox that can be set to on/off */
public class CheckBox extends Widget {
	private String text;
	private boolean multiline;
	private RichText textBox;
	private boolean checked = false;
	private short commandId = -1;

	public CheckBox(WidgetPanel parentPanel, String text, boolean multiline) {
		super(parentPanel);
		this.text = text;
		this.multiline = multiline;
	}

	/**
	 * The x argument and the passed width are ignored. The widget starts at x 0 and spans to the
	 * canvas content end, and text is rewrapped only when that width differs from the current
	 * one or no text box exists yet.
	 */
	public void setBounds(int x, int y, int width, int height) {
		int contentWidth = canvas.getContentEnd();
		boolean widthChanged = contentWidth != this.width || textBox == null;
		originX = 0;
		originY = y;
		this.width = contentWidth;

		if (widthChanged)
			setText(text);
	}

	public void setText(String text) {
		this.text = text;

		TextStyle font = WidgetPanel.scrollStyle;
		int lineHeight = font.lineHeight;
		// Height starts at 50 or one line height if that is larger, so a single line always fits
		// the 40-pixel box slot that paint centres in the same height.
		height = Math.max(50, lineHeight);

		// The text width leaves room for the 40-pixel box, a 5-pixel gap and 20 pixels of margin,
		// so a 320-pixel widget wraps text at 255.
		textBox = new RichText(font, width - 40 - 5 - 20);

		if (text != null) {
			if (multiline) {
				textBox.addText(text);

				// ty repeats the first-line offset used in paint. Wrapped text grows the widget to
				// that offset plus the full text height. With lineHeight 20 the offset is 1 + 15 =
				// 16.
				int ty = 1 + (height - lineHeight) / 2;
				if (textBox.getCount() > 1)
					height = ty + textBox.getHeight2();
			}
			else
				textBox.addLine(text);
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setCheckedState(boolean checkstate) {
		checked = checkstate;
	}

	public void paint(Graphics g, int x, int y) {
		// The highlight appears only for the focused widget on a closable canvas, and only while
		// the canvas is busy or the widget is highlighted.
		boolean selected = focused && canvas.isClosable() && (canvas.isBusy() || highlighted);

		TextStyle font = textBox.font;
		int lineHeight = font.lineHeight;

		int h = Math.max(50, lineHeight);
		// h and cy are computed as in setText. For a taller multi-line widget the box therefore
		// stays level with the first line instead of the whole height.
		int cy = y + (h - 40) / 2;

		String checkmarkImage = "/wiCheckbox.png";
		if (selected && checked)
			checkmarkImage = "/wiCheckboxCheckedSelected.png";
		else if (selected)
			checkmarkImage = "/wiCheckboxSelected.png";
		else if (checked)
			checkmarkImage = "/wiCheckboxChecked.png";

		int tx, tx2;

		// In right-to-left mode the box sits 10 pixels in from the right edge and the text starts
		// at x + 10. Otherwise the text starts after the 10 + 40 + 5 pixels taken by the box.
		if (Settings.rightToLeft) {
			tx = x + width - 10 - 40;
			tx2 = x + 10;
		}
		else {
			tx = x + 10;
			tx2 = x + 10 + 40 + 5;
		}
		int ty = y + 1 + (h - lineHeight) / 2;
		g.setColor(Colors.palette[3]);

		if (selected) {
			DrawUtil.drawGradientRect(g, x, y, width, height, 69, 70);
			g.setColor(Colors.palette[47]);
		}

		g.drawImage(DrawUtil.getImage(checkmarkImage),
				tx, cy,
				0);

		textBox.paintItems(g, tx2, ty);
	}

	public void pointerEvent(int x, int y, int state) {
		// Focus is captured before selectWidget so that a plain repaint happens only when this
		// event newly focused the widget and did not toggle it; keyPressed repaints on its own.
		boolean hadFocus = focused;
		if (!focused)
			canvas.selectWidget(this);

		if (state == 0)
			DrawUtil.directFeedback();

		if (state == 3 || state == 2)
			keyPressed(Canvas.FIRE, false);
		else if (!hadFocus)
			repaint();
	}

	public boolean keyPressed(int key, boolean repeat) {
		if (key == Canvas.FIRE) {
			// The state is flipped before the command is sent, so a handler that reads isChecked
			// sees the new value.
			checked = !checked;
			repaint();
			canvas.handleCommand((short) 40, null);
			return true;
		}
		return false;
	}
}
