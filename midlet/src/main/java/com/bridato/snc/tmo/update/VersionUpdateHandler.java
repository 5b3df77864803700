/*
 * Update strategy that records the running MIDlet version as the old version, saves the app
 * settings to record storage, then asks the platform to open the update URL and fires an exit
 * event if the platform accepts.
 */
package com.bridato.snc.tmo.update;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.app.update.strategy.UpdateStrategy;

public final class VersionUpdateHandler implements UpdateStrategy
{
    /** @noinspection UnusedDeclaration*/
    public VersionUpdateHandler(HttpConnector client,
            RecordStorage storage)
    {
        new ServiceHttpClient(client, "FileCacheUpdateStrategy");
    }

    public void apply(String url)
    {
        // The version is stored and the settings saved before the URL is opened, so the value is
        // persisted before the application may exit.
        SettingsStore.getInstance().put("oldVersionNumber",
                AppProperties.getProperty("MIDlet-Version"));
        AppSettings settings = new AppSettings(RmsStorage.getInstance(),
                SettingsStore.getInstance());
        settings.save();
        // A true result from openUrl fires EVENT_EXIT; on false the application keeps running.
        if (PlatformRequester.getInstance().openUrl(url))
        {
            EventBus.fire("EVENT_EXIT");
        }
    }
}
