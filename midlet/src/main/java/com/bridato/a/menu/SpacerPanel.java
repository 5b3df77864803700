package com.bridato.a.menu;

import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;

/**
 * Paints nothing and only takes up layout space.
 */
public final class SpacerPanel extends Widget {

	public void paint(final PaintContext pc) {
	}

}
