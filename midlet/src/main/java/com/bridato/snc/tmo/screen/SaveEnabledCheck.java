/*
 * Condition on the Save command: it holds only while the settings screen reports unsaved changes,
 * so Save becomes available only after an edit.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.ui.command.Condition;

final class SaveEnabledCheck implements Condition
{

    SaveEnabledCheck(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
        settingsScreen = settingsscreenbuilder;
    }

    public boolean check()
    {
        return ServerSettingsScreenBuilder.isChanged(settingsScreen);
    }

    private final ServerSettingsScreenBuilder settingsScreen;
}
