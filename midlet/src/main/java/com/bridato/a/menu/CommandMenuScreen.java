/*
 * A menu screen with a transparent bottom bar whose height comes from the commandMenuHeight
 * property, 20 if unset; the root fills the screen and the bar overlays its bottom.
 */
package com.bridato.a.menu;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.ui.color.TransparentColor;

public final class CommandMenuScreen extends MenuScreen {
    public CommandMenuScreen() {
        this.bottomBar.backgroundColor = TransparentColor.getInstance();
        this.bottomBar.setFixedHeight(AppProperties.getIntOrDefault("commandMenuHeight", 20));
    }

    public final void layoutChildren() {
        getChild(0).setLocation(0, 0);
        getChild(0).setSize(getWidth(), getHeight());
        getChild(1).setLocation(0, getHeight() - barHeight());
        getChild(1).setSize(getWidth(), barHeight());
    }
}
