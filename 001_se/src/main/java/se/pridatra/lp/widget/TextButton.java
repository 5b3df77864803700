/*
 * Draws a focusable button with centred, truncated text. FIRE, whether from a key or a pointer
 * release, sends actionCode and actionData to canvas.handleCommand. LEFT and RIGHT are forwarded
 * as canvas actions 1 and 6 when enabled. The class's own active field gates visibility and input.
 * Painting and focus checks read Widget's active flag through super.active.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

public class TextButton extends Widget {
	public String text;
	public short actionCode;
	public Object actionData;
	public boolean rightEnabled = false;
	public boolean leftEnabled = false;
	/**
	 * Hides Widget's active field. When false, the button reports itself invisible and ignores
	 * keys and pointers.
	 */
	protected boolean active = true;

	public TextButton(WidgetPanel panel, String text, short actionCode, Object actionData) {
		super(panel);
		this.text = text;
		this.actionCode = actionCode;
		this.actionData = actionData;
	}
	
	/**
	 * actionData stays null with this constructor.
	 */
	public TextButton(WidgetPanel panel, String text, short actionCode) {
		super(panel);
		this.text = text;
		this.actionCode = actionCode;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setActionCode(short actionCode) {
		this.actionCode = actionCode;
	}

	public boolean isVisible() {
		return visible && active;
	}

	public void paint(Graphics g, int pX, int pY) {
		// The highlighted look needs Widget's active flag, a focused canvas, and either a busy
		// canvas or a highlighted button.
		boolean active = super.active && canvas.isFocused() && (canvas.isBusy() || highlighted);
		DrawUtil.drawButton(g, active, pX, pY, width, height);
		if (text != null) {
			// Truncating to width - 10 keeps at least 5 pixels free on each side before centring.
			String t = WidgetPanel.scrollStyle
				.truncateToWidth(text, width - 10);
			final int textWidth = WidgetPanel.scrollStyle.getStringWidth(t);
			final int textX = pX + (width - textWidth) / 2;
			final int textY = pY + 1 + (height - WidgetPanel.scrollStyle.lineHeight) / 2;
			if (active) {
				WidgetPanel.scrollStyle.drawTextAligned(g, t,
					false, textX, textY, 32,
					31);
			} else {
				WidgetPanel.scrollStyle.drawTextAligned(g, t,
					false, textX, textY, 27,
					26);
			}
		}
	}

	public boolean keyPressed(int keyCode, boolean repeated) {
		if (active) {
			if (keyCode == Canvas.FIRE && visible
				&& !repeated) {
				canvas.handleCommand(actionCode, actionData);
				return true;
			} else if (keyCode == Canvas.LEFT && leftEnabled) {
				canvas.handleAction(1, repeated);
				return true;
			} else if (keyCode == Canvas.RIGHT && rightEnabled) {
				canvas.handleAction(6, repeated);
				return true;
			}
		}
		return false;
	}
	
	public void pointerEvent(int x, int y, int type) {
		if (active) {
			// Captured before selectWidget, so that a first tap that does not fire repaints once.
			boolean wasFocused = super.active;
			if (!super.active) {
				canvas.selectWidget(this);
			}
			if (type == 0) {
				// Only pointer type 0 triggers feedback.
				DrawUtil.directFeedback();
			}
			// Types 2 and 3 fire through keyPressed, so the visible and repeat checks apply to
			// pointers too.
			if (type == 2 || type == 3) {
				keyPressed(Canvas.FIRE, false/*press*/);
			} else {
				if (!wasFocused) {
					repaint();
				}
			}
		}
	}

	public int getPreferredWidth(int minWidth) {
		// Adds 10 pixels of margin on each side. Example: 60 pixels of text gives 80 unless
		// minWidth is larger. IconButton overrides this method.
		return Math.max(minWidth, WidgetPanel.scrollStyle.getStringWidth(getText()) + 20);
	}
}
