/*
 * WidgetGroup that splits its height equally among its children, stacking them full-width from top
 * to bottom, and passes key moves to a FocusNavigator.
 */
package com.bridato.menu;

import com.bridato.ui.WidgetGroup;
import com.bridato.ui.list.nav.FocusNavigator;

public class EqualSpacingLayout extends WidgetGroup {
	FocusNavigator layout;

	public EqualSpacingLayout() {
		layout = new FocusNavigator();
	}

	public void layoutChildren() {

		int spacing = 0;			
		// The zero-child check avoids a division by zero; integer division leaves any remainder
		// unfilled at the bottom.
		if (this.childCount()== 0)
			spacing =0;
		else
			spacing = this.getHeight()/this.childCount();		
		for(int i = 0; i < this.childCount(); i++){
			this.getChild(i).setSize(this.getWidth(), spacing);
			// E.g. getHeight() 90 with 3 children gives a spacing of 30, so the children get 0, 30 and
			// 60.
			this.getChild(i).setLocation(0, (i * spacing));
		}
	}

	public int mapKeyCode(int keyCode) {
		return layout.navigate(this, keyCode);
	}
}
