/*
 * Contract through which MenuScreen2 gets the commands it turns into menu rows.
 */
package com.bridato.a.menu;

import com.bridato.ui.command.CommandList;

public interface MenuModel {
	
	CommandList getMenuItems();
	
}
