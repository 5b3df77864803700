package com.bridato.menu;

import com.bridato.ui.WidgetGroup;
import com.bridato.ui.list.nav.FocusNavigator;

/**
 * Stacks its children from the top, each as wide as the container and as high as it asks for.
 */
public class LayoutContainer extends WidgetGroup {
	private final FocusNavigator navigator = new FocusNavigator();

	public void layoutChildren() {
		int y = 0;
		for (int i = 0; i < childCount(); i++) {
			int spacing = getChild(i).getPreferredHeight(getWidth());
			getChild(i).setLocation(0, y);
			getChild(i).setSize(getWidth(), spacing);
			y += spacing;
		}
	}

	public int getPreferredHeight(int width) {
		int spacing = 0;
		for (int i = 0; i < childCount(); i++) {
			spacing += getChild(i).getPreferredHeight(width);
		}
		return spacing;
	}

	public int mapKeyCode(int keyCode) {
		return navigator.navigate(this, keyCode);
	}
}
