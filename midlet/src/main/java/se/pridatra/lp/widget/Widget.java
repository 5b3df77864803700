/*
 * Base for on-screen controls: it holds the owning ListScreen, the bounds set by setBounds, and
 * the active and visible flags. Subclasses draw in paint and may override keyPressed, which
 * returns false for an unhandled key, and onCode. refresh asks the owner to redraw.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.ListScreen;

public abstract class Widget {
	protected ListScreen owner = null;
	protected boolean active = false;
	public boolean visible = true;
	public int posX, posY, width, height;

	public Widget(ListScreen owner) {
		this.owner = owner;
	}

	public void setBounds(int posX, int posY, int width, int height) {
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean keyPressed(int keyCode, boolean longPress) {
		return false;
	}

	public void onCode(short code) {
	}

	public abstract void paint(Graphics g, int x, int y);

	public void refresh() {
		owner.updateDisplay(false);
	}
}
