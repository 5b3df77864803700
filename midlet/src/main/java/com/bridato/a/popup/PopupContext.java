/*
 * Holds the host canvas, the slider and the popup screen that PopupFactory creates together, so
 * ShowPopupHandler and HidePopupHandler work on the same three objects.
 */
package com.bridato.a.popup;

import com.bridato.ui.MainCanvas;
import com.bridato.ui2.SliderView;

public final class PopupContext {
	private MainCanvas host;

	private SliderView stack;

	private PopupScreen screen;

	public PopupContext(final MainCanvas host, final SliderView stack,
			final PopupScreen screen) {
		this.host = host;
		this.stack = stack;
		this.screen = screen;
	}

	/**
	 * Static package-level accessors let the handlers read the private fields.
	 */
	static PopupScreen getScreen(final PopupContext context) {
		return context.screen;
	}

	static SliderView getStack(final PopupContext context) {
		return context.stack;
	}

	static MainCanvas getHost(final PopupContext context) {
		return context.host;
	}
}
