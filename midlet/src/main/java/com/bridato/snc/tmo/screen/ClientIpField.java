/*
 * Holds the client IP text edited on the server settings screen and starts from the stored
 * identity setting. Writing a value that differs from the current one marks the settings screen as
 * changed.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.a.stringvalue.StringValue;

final class ClientIpField implements StringValue
{

    public ClientIpField(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
        settingsScreen = settingsscreenbuilder;
        clientIp = "";
        loadIdentity();
    }

    public void loadIdentity()
    {
        String s;
        // A missing or empty identity setting falls back to the loopback address, so the field
        // never starts empty.
        if((s = SettingsStore.getInstance().getString("identity")) == null || s.equals(""))
        {
            s = "127.0.0.1";
        }
        clientIp = s;
    }

    public void setValue(String s)
    {
        if(!clientIp.equals(s))
        {
            ServerSettingsScreenBuilder.setChanged(settingsScreen, true);
        }
        clientIp = s;
    }

    public String getValue()
    {
        return clientIp;
    }

    private String clientIp;
    private final ServerSettingsScreenBuilder settingsScreen;
}
