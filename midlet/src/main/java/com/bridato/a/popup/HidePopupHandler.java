/*
 * Hides the popup on HIDE_POPUP_WITH_TRANSPARENCY: removes host widget 4, the one ShowPopupHandler
 * shows, then notifies the slider through onHide.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class HidePopupHandler implements EventListener {
	private final PopupContext context;

	HidePopupHandler(final PopupContext context) {
		this.context = context;
	}

	public void onEvent(final Event e) {
		PopupContext.getHost(context).hideWidget(4);
		PopupContext.getStack(context).onHide();
	}

}
