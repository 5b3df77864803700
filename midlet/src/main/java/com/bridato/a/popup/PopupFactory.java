/*
 * Builds the popup: a slider holding a PopupScreen as child 0, a PopupContext shared by both
 * handlers, and listeners that show and hide the popup on events. The slider is returned so the
 * caller can place it in its layout.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.MainCanvas;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui2.SliderView;

public final class PopupFactory {
	public static WidgetGroup createPopup(MainCanvas host) {
		final PopupScreen screen = new PopupScreen();
		final SliderView stack = new SliderView();
		stack.setChild(0, screen);
		final PopupContext popupData = new PopupContext(host, stack, screen);
		EventBus.addListener("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND",
				new ShowPopupHandler(popupData));
		// The hide event name differs from the show one; PopupPrimaryAction and
		// PopupSecondaryAction fire exactly this name.
		EventBus.addListener("HIDE_POPUP_WITH_TRANSPARENCY",
				new HidePopupHandler(popupData));
		return stack;
	}
}
