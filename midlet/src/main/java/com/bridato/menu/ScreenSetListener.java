/*
 * Event listener that shows the screen named by the event, resets the history to just that screen,
 * and requests a repaint.
 */
package com.bridato.menu;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class ScreenSetListener implements EventListener {
	
	private final NavigationStack owner;
	
	ScreenSetListener(NavigationStack owner) {
		this.owner = owner;
	}

	public final void onEvent(Event event) {
		owner.showScreen(event.getDataText());
		// Read after showScreen has pushed the name, so the reset history holds only this screen
		// and the back condition is false.
		String screen = owner.currentScreen();
		owner.history.removeAllElements();
		owner.history.addElement(screen);
		RepaintManager.getInstance().repaint();
	}
	
}
