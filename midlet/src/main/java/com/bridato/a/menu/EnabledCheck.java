/*
 * Condition that holds while the given MenuScreen's command labels are visible; MenuScreen uses it
 * to enable its bottom bar.
 */
package com.bridato.a.menu;

import com.bridato.ui.command.Condition;

final class EnabledCheck implements Condition {
    private final MenuScreen menuScreen;

    EnabledCheck(MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
    }

    public final boolean check() {
        return MenuScreen.isLabelsVisible(this.menuScreen);
    }
}
