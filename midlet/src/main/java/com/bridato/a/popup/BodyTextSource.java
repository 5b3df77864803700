/*
 * Live string for the popup's primary command label: the current content's body, or
 * PopupScreen.emptyText while no content is set.
 */
package com.bridato.a.popup;

import com.bridato.snc.a.stringvalue.AbstractStringValue;

final class BodyTextSource extends AbstractStringValue {

	private PopupScreen screen;

	public BodyTextSource(PopupScreen screen) {
		this.screen = screen;
	}
	
	public String getValue() {
		final PopupContent popupInfo = screen.getContent();
		// Evaluated on each read, so the label follows PopupScreen.setContent.
		return popupInfo != null ? popupInfo.getBody() : PopupScreen.emptyText;
	}

}
