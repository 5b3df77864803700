/*
 * Wraps a fixed CommandList as a MenuModel; showMenu uses it to feed an item's children to the
 * submenu.
 */
package com.bridato.a.menu;

import com.bridato.ui.command.CommandList;

final class GraphicsContext implements MenuModel {
    private final CommandList commandList;

    GraphicsContext(MenuScreen menuScreen, CommandList commandList) {
        this.commandList = commandList;
    }

    public final CommandList getMenuItems() {
        return this.commandList;
    }
}
