/*
 * Secondary button action: fires the popup hide event unless the footer is exactly empty, then
 * calls the content's onSecondary.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.command.Action;

final class PopupSecondaryAction implements Action {
	private PopupScreen screen;

	public PopupSecondaryAction(PopupScreen screen) {
		this.screen = screen;
	}

	public void run() {
		// A null footer is not equal to "", so it still hides the popup.
		if (!"".equals(screen.getContent().getFooter())) {
			EventBus.fire("HIDE_POPUP_WITH_TRANSPARENCY");
		}
		screen.getContent().onSecondary();
	}
}
