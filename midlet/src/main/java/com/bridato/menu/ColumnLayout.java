/*
 * WidgetGroup that places every child over its full area and passes key, tap and hit-test handling
 * to the current child, which it treats as a nested group.
 */
package com.bridato.menu;

import com.bridato.ui.NullLayout;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;

public final class ColumnLayout extends WidgetGroup {

	public final void layoutChildren() {
		for (int i = 0; i < childCount(); i++) {
			layoutItem(getChild(i));
		}
	}

	public final void paintChildren(PaintContext aContext) {
		for (int i = 0; i < childCount(); i++) {
			paintChild(aContext, getChild(i));
		}
	}

	public final void addChild(Widget aChild) {
		super.addChild(aChild);
		layoutItem(aChild);
	}

	/**
	 * Each child is set to 0,0 with the group's full size, so the children overlap rather than
	 * stand in a column.
	 */
	private void layoutItem(Widget aChild) {
		aChild.setLocation(0,0);
		aChild.setSize(this.getWidth(), this.getHeight());
	}

	/**
	 * Makes the child at pos the current one; ItemList calls this with 0 or 1 to switch a row
	 * between its two slots.
	 */
	public final void deselectItem(int pos) {
		setCurrent(getChild(pos));
	}

	public final int mapKeyCode(int keyCode) {
		return getCurrentChild().mapKeyCode(keyCode);
	}

	/**
	 * An empty current child maps to the shared NullLayout; any other current child must be a
	 * WidgetGroup or the cast throws ClassCastException.
	 */
	private WidgetGroup getCurrentChild() {
		if (getCurrent().isEmpty()) {
			return NullLayout.getInstance();
		} else {
			return (WidgetGroup) getCurrent();
		}
	}

	public final void onTap(int x, int y) {
		setCurrent(getCurrentChild());
		// The tap is shifted into the current child's own coordinates by subtracting that child's
		// position.
		getCurrentChild().onTap(x - getCurrentChild().getX(), y - getCurrentChild().getY());
	}

	public final Widget childAt(int pointerX, int aY) {
		return getCurrentChild().childAt(pointerX, aY);
	}
}
