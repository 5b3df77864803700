package com.bridato.menu;

import com.bridato.ui.NullLayout;
import com.bridato.ui.WidgetGroup;

import java.util.Hashtable;

public class ScreenNavigator extends WrapperLayout {

	Hashtable screens = new Hashtable();

	/**
	 * Starts as the shared NullLayout, so the first showScreen() has a screen to call onHide() on.
	 */
	WidgetGroup shownScreen = NullLayout.getInstance();


	public final void addScreen(String name, WidgetGroup screen) {
		screens.put(name, screen);
		addChild(screen);
		// A new screen is shown only while the current screen reports empty.
		if (shownScreen.isEmpty()) {
			showScreen(name);
		}
	}

	public void showScreen(String name) {
		shownScreen.onHide();
		if (screens.containsKey(name)) {
			shownScreen = (WidgetGroup) screens.get(name);
		} else {
			// An unknown name falls back to NullLayout, so shownScreen is never null.
			shownScreen = NullLayout.getInstance();
		}
		shownScreen.onShow();
		setCurrent(shownScreen);
		layoutChildren();
	}

	public final WidgetGroup getContent() {
		return shownScreen;
	}

	public final void onTap(int pointerX, int pointerY) {
		setCurrent(shownScreen);
		shownScreen.onTap(pointerX - shownScreen.getX(), pointerY - shownScreen.getY());
	}

}
