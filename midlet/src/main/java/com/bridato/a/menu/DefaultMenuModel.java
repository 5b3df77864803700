/*
 * Menu model whose item list is a newly created CommandList on every call.
 */
package com.bridato.a.menu;

import com.bridato.ui.command.CommandList;

public final class DefaultMenuModel implements MenuModel {

	public CommandList getMenuItems() {
		return new CommandList();
	}

}
