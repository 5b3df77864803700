/*
 * Primary button action: fires the popup hide event unless the body is exactly empty, then calls
 * the content's onPrimary.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.command.Action;

final class PopupPrimaryAction implements Action {
	private PopupScreen screen;

	public PopupPrimaryAction(PopupScreen screen) {
		this.screen = screen;
	}

	public void run() {
		// A null body is not equal to "", so it still hides the popup.
		if (!"".equals(screen.getContent().getBody())) {
			EventBus.fire("HIDE_POPUP_WITH_TRANSPARENCY");
		}
		screen.getContent().onPrimary();
	}
}
