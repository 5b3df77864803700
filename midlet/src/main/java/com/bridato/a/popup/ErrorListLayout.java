package com.bridato.a.popup;

import com.bridato.ui.widget.ItemList;

final class ErrorListLayout extends ItemList {

	ErrorListLayout(ErrorPopupScreen errorPopupScreen) {
	}

	// One font line per wrapped text line, plus one more.
	public int getPreferredHeight(int width) {
		// Example: font height 10 and three wrapped lines give 40.
		return getMeasurer().getHeight() * (wrapText(getText(), width).size() + 1);
	}

}
