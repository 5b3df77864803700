package com.bridato.menu;

import com.bridato.ui.WidgetGroup;
import com.bridato.ui.list.nav.FocusNavigator;

public class EqualSpacingLayout extends WidgetGroup {
	FocusNavigator layout;

	public EqualSpacingLayout() {
		layout = new FocusNavigator();
	}

	public void layoutChildren() {
		EqualSpacingLayout instance = this;

		int spacing = 0;			
		// Avoids dividing by zero when there are no children.
		if (instance.childCount()== 0)
			spacing =0;
		else
			spacing = instance.getHeight()/instance.childCount();		
		for(int i = 0; i < instance.childCount(); i++){
			instance.getChild(i).setSize(instance.getWidth(), spacing);
			// E.g. getHeight() 90 with 3 children gives a spacing of 30, so the children get 0, 30 and
			// 60.
			instance.getChild(i).setLocation(0, (i * spacing));
		}
	}

	public int mapKeyCode(int keyCode) {
		// Key navigation is handed to the FocusNavigator.
		return layout.navigate(this, keyCode);
	}
}
