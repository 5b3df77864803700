/*
 * Event listener that takes the NavigationStack back to an earlier screen named by the event's
 * text.
 */
package com.bridato.menu;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventListener;

final class BackToScreenListener implements EventListener {
	
	private final NavigationStack owner;
	
	BackToScreenListener(NavigationStack owner) {
		this.owner = owner;
	}

	public final void onEvent(Event event) {
		String screen = event.getDataText();
		// Pops entries up to and including the named screen, or the whole history if the name is
		// absent; showScreen then pushes the name back on top.
		for (int i = owner.history.size() - 1; i >= 0; --i) {
			if (screen.equals(owner.history.pop())) {
				break;
			}
		}
		owner.showScreen(screen);
		RepaintManager.getInstance().repaint();
	}

}
