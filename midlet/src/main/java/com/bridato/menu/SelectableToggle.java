/*
 * SelectableItem whose command label is empty once it is selected, and offers only the select
 * label while it is unselected.
 */
package com.bridato.menu;

import com.bridato.snc.a.flag.Toggle;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.Widget;

public final class SelectableToggle extends SelectableItem {

	public SelectableToggle(Widget listedItem, Toggle selectionState, Picture selected, Picture unselected) {
		super(listedItem, selectionState, selected, unselected);
	}

	public final String getValue() {
		return isSelected() ? "" : Localisation.translate("command.select");
	}
}
