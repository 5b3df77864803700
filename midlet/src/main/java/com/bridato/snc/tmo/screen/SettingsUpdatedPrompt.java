/*
 * Popup shown after the server settings are saved. Its title asks the user to restart, and its
 * body and footer carry translated yes and no labels. Confirming fires EVENT_EXIT and declining
 * does nothing.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.a.popup.PopupContent;

final class SettingsUpdatedPrompt implements PopupContent 
{

    public SettingsUpdatedPrompt(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
    }

    public String getTitle()
    {
        return "You settings have been updated. Restart the application to view the results.";
    }

    public String getBody()
    {
        return Localisation.translate("command.yes");
    }

    public String getFooter()
    {
        return Localisation.translate("command.no");
    }

    public void onPrimary()
    {
        EventBus.fire("EVENT_EXIT");
    }

    public void onSecondary()
    {
    }
}
