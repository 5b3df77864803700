/*
 * Save command for the server settings screen. It stores the client IP as the identity setting and
 * saves the application settings. It then writes the selected option's site root into the
 * SETTINGS_SERVER protocol configuration, saves the protocol defaults, and shows a popup asking
 * for a restart.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.protocol.ProtocolConfig;
import com.bridato.ui.command.Action;

import java.util.Hashtable;

final class SaveSettingsAction implements Action
{

    SaveSettingsAction(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
        settingsScreen = settingsscreenbuilder;
    }

    public void run()
    {
        // The changed flag is cleared first, so Save reads as disabled again whichever of the
        // later steps run.
        ServerSettingsScreenBuilder.setChanged(settingsScreen, false);
        if(ServerSettingsScreenBuilder.getClientIpField(settingsScreen) != null)
        {
            SettingsStore.getInstance().put("identity", ServerSettingsScreenBuilder.getClientIpField(settingsScreen).getValue());
            (new AppSettings(RmsStorage.getInstance(), SettingsStore.getInstance())).save();
        }
        if(ServerSettingsScreenBuilder.getSelectedOption(settingsScreen) != null)
        {
            System.out.println(ServerSettingsScreenBuilder.getSelectedOption(settingsScreen).protocol);
            // The site root goes under the siteroot key, the same key the settings screen reads to
            // find which option to tick.
            Hashtable hashtable = ProtocolConfig.forService("SETTINGS_SERVER");
            hashtable.put("siteroot", ServerSettingsScreenBuilder.getSelectedOption(settingsScreen).protocol);
            ProtocolConfig.saveDefaults();
            EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new SettingsUpdatedPrompt(settingsScreen)));
        }
    }

    private final ServerSettingsScreenBuilder settingsScreen;
}
