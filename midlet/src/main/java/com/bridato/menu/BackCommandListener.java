/*
 * Action that, when run, pops the current screen from the owning NavigationStack's history.
 */
package com.bridato.menu;

import com.bridato.ui.command.Action;

final class BackCommandListener implements Action {
	
	private final NavigationStack owner;
	
	BackCommandListener(NavigationStack owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.popScreen();
	}

}
