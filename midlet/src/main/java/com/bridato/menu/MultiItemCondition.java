/*
 * Condition that holds only while the NavigationStack history has more than one screen, which
 * gates the back command.
 */
package com.bridato.menu;

import com.bridato.ui.command.Condition;

final class MultiItemCondition implements Condition {
	
	private final NavigationStack owner;
	
	MultiItemCondition(NavigationStack owner) {
		this.owner = owner;
	}

	public final boolean check() {
		return owner.history.size() > 1;
	}
}
