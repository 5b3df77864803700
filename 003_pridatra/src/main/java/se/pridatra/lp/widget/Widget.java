/*
 * Base for screen widgets: holds the owning screen, a focus flag set by gainFocus and loseFocus,
 * and public bounds set by setBounds, while subclasses draw at the position passed to paint.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.WidgetScreen;

public abstract class Widget {

	protected WidgetScreen canvas = null;

	protected boolean focused = false;

	public boolean selectable = true;

	public int x;

	public int y;

	public int width;

	public int height;

	public Widget(WidgetScreen canvas) {
		this.canvas = canvas;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public abstract void paint(Graphics g, int x, int y);

	public void gainFocus() {
		focused = true;
	}

	public void loseFocus() {
		focused = false;
	}

	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Returns whether the key was consumed; the base widget consumes none.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		return false;
	}

	public void onCommand(short id) {
	}

	/**
	 * Redraws by asking the owning screen to update its view, passing false.
	 */
	public void refresh() {
		canvas.updateView(false);
	}
}
