/*
 * Toggle behind one site-root radio option on the server settings screen. The screen keeps a
 * single selected option, and enabling an option clears the previous option's flag before this one
 * takes its place and marks the screen changed.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.a.flag.Toggle;

final class ProtocolOption implements Toggle
{

    public ProtocolOption(ServerSettingsScreenBuilder settingsscreenbuilder, String s)
    {
        settingsScreen = settingsscreenbuilder;
        protocol = s;
    }

    public void setEnabled(boolean flag)
    {
        if(flag)
        {
            if(ServerSettingsScreenBuilder.getSelectedOption(settingsScreen) != null)
            {
                ServerSettingsScreenBuilder.getSelectedOption(settingsScreen).selected = false;
            }
        } else
        if(ServerSettingsScreenBuilder.getSelectedOption(settingsScreen) == this)
        {
            // Disabling the option that is currently selected is ignored, so a ticked radio cannot
            // untick itself.
            return;
        }
        ServerSettingsScreenBuilder.setChanged(settingsScreen, true);
        selected = flag;
        ServerSettingsScreenBuilder.setSelectedOption(settingsScreen, this);
    }

    public boolean isEnabled()
    {
        return selected;
    }

    public String protocol;
    private boolean selected;
    private final ServerSettingsScreenBuilder settingsScreen;
}
