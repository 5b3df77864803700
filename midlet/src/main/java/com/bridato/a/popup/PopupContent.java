/*
 * Text and callbacks for one popup: its title, body and footer, plus the two button handlers.
 */
package com.bridato.a.popup;

public interface PopupContent {
	
	String getTitle();
	
	String getBody();
	
	String getFooter();

	void onPrimary();
	
	void onSecondary();
}
