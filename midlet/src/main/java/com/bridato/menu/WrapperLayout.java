/*
 * Abstract WidgetGroup that sizes, paints and forwards keys to the single content group returned
 * by getContent(), and ignores any other children.
 */
package com.bridato.menu;

import com.bridato.ui.PaintContext;
import com.bridato.ui.WidgetGroup;

public abstract class WrapperLayout extends WidgetGroup {

	public abstract WidgetGroup getContent();

	public final void layoutChildren() {
		getContent().setSize(this.getWidth(), this.getHeight());
		getContent().setLocation(0, 0);
	}

	public final void paintChildren(PaintContext aContext) {
		paintChild(aContext, getContent());
	}

	public final int mapKeyCode(int keyCode) {
		repaintOnKey(keyCode);
		return getContent().mapKeyCode(keyCode);
	}

	public final void show() {
		super.show();
		// The content is made current after showing, so key focus lands on it.
		setCurrent(getContent());
	}

}
