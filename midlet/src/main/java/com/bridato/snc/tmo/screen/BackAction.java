/*
 * Back command for the server settings screen. It reloads the client IP field from the stored
 * identity, which drops any unsaved edit. It clears the changed flag so Save is disabled again,
 * then fires the main back event that pops the current screen.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.command.Action;

final class BackAction implements Action
{

    BackAction(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
        settingsScreen = settingsscreenbuilder;
    }

    public void run()
    {
        // Discard the edited address by reloading the stored one
        if(ServerSettingsScreenBuilder.getClientIpField(settingsScreen) != null)
        {
            ServerSettingsScreenBuilder.getClientIpField(settingsScreen).loadIdentity();
        }
        ServerSettingsScreenBuilder.setChanged(settingsScreen, false);
        EventBus.fire("EVENT_MAIN_BACK");
    }

    private final ServerSettingsScreenBuilder settingsScreen;
}
