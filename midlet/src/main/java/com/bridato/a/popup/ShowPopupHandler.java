/*
 * Shows a popup on SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND. The event data is cast to PopupContent,
 * which throws ClassCastException for any other type. The handler installs the content, puts the
 * screen back into slider child 0, selects the slider at fraction 0.5, shows it with host widget 4
 * and fires REPAINT.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.event.EventListener;
import com.bridato.ui.WidgetGroup;

final class ShowPopupHandler implements EventListener {
	private final PopupContext context;

	ShowPopupHandler(final PopupContext context) {
		this.context = context;
	}

	public void onEvent(final Event e) {
		PopupContext.getScreen(context).setContent((PopupContent) e.getData());
		final WidgetGroup stack = PopupContext.getStack(context);
		final PopupScreen screen = PopupContext.getScreen(context);
		// Re-inserting the screen makes sure child 0 is the popup screen before the slider is
		// shown.
		stack.setChild(0, screen);
		PopupContext.getStack(context).setSelected(true);
		PopupContext.getStack(context).setFraction(0.5);
		PopupContext.getStack(context).onShow();
		PopupContext.getHost(context).showWidget(4);
		EventBus.fire("REPAINT");
	}

}
