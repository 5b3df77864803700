package com.bridato.menu;

import com.bridato.ui.NullLayout;
import com.bridato.ui.WidgetGroup;

import java.util.Hashtable;

public class ScreenNavigator extends WrapperLayout {

	Hashtable screens = new Hashtable();

	/**
	 * Starts as the shared NullLayout, so the first showScreen() has a screen to call onHide() on.
	 */
	WidgetGroup current2 = NullLayout.getInstance();


	public final void addScreen(String name, WidgetGroup screen) {
		screens.put(name, screen);
		addChild(screen);
		// A new screen is shown only while the current screen reports empty.
		if (current2.isEmpty()) {
			showScreen(name);
		}
	}

	public void showScreen(String name) {
		current2.onHide();
		if (screens.containsKey(name)) {
			current2 = (WidgetGroup) screens.get(name);
		} else {
			// An unknown name falls back to NullLayout, so current2 is never null.
			current2 = NullLayout.getInstance();
		}
		current2.onShow();
		setCurrent(current2);
		layoutChildren();
	}

	public final WidgetGroup getContent() {
		return current2;
	}

	public final void onTap(int pointerX, int pointerY) {
		setCurrent(current2);
		current2.onTap(pointerX - current2.getX(), pointerY - current2.getY());
	}

}
