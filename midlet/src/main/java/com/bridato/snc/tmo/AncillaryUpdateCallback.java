/*
 * Runs the periodic ancillary update for the controller. onStart proceeds only when isUpdateDue
 * allows, then reloads configuration, saves SNS details, stamps the time and saves the settings
 * store. Completion and failure both minimise the activity and notify the controller, and
 * buildTasks adds a "newVersion" handler to the base tasks.
 */
package com.bridato.snc.tmo;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.ancillary.AncillaryUpdater;
import com.bridato.snc.populator.CommunityPopulator;
import com.bridato.snc.app.update.strategy.UpdateDispatcher;
import com.bridato.snc.tmo.update.VersionUpdateHandler;

final class AncillaryUpdateCallback extends AncillaryUpdater {
    private final TmoClientController2 controller;

    AncillaryUpdateCallback(TmoClientController2 controller, UploadManager profile,
            RecordStorage storage, HttpConnector client, CommunityPopulator communityPopulator) {
        super(profile, storage, client, communityPopulator);
        this.controller = controller;
    }

    public final void onStart() {
        if (isUpdateDue()) {
            // The timestamp is written only after the base start, configuration load and detail
            // save all return, so a throw among them leaves the old time and the next check still
            // finds the update due.
            super.onStart();
            this.controller.loadConfiguration();
            this.controller.saveSnsDetails();
            SettingsStore.getInstance().put("lastAncillaryUpdateTime",
                    new StringBuffer().append("").append(System.currentTimeMillis()).toString());
            new AppSettings(RmsStorage.getInstance(), SettingsStore.getInstance()).save();
        }
    }

    public final void onComplete() {
        this.controller.activity.minimise();
        TmoClientController2.notifyAncillaryFinished(this.controller);
    }

    public final void onError(Throwable t) {
        this.controller.activity.minimise();
        TmoClientController2.notifyAncillaryFinished(this.controller);
    }

    /**
     * Due when the stored old version equals the running MIDlet-Version, or when at least a week
     * has passed since the last recorded run.
     */
    private static boolean isUpdateDue() {
        String version;
        String lastUpdate;
        long due;
        long delta;
        try {
            version = SettingsStore.getInstance().getString("oldVersionNumber");
            if (version != null && !version.equals("")
                    && version.equals(AppProperties.getProperty("MIDlet-Version"))) {
                SettingsStore.getInstance().put("update.version", "0");
                return true;
            }
            lastUpdate = SettingsStore.getInstance()
                    .getString("lastAncillaryUpdateTime");
            // A missing or non-numeric timestamp throws here and is caught below, which counts as
            // due, so a device with no stored time updates.
            due = Long.parseLong(lastUpdate, 10);
            delta = System.currentTimeMillis() - due;
            // one week in milliseconds
            return delta >= 604800000L;
        } catch (Throwable t) {
            Logger.logError("Error gettting LAST_ANCILLARY_UPDATE_TIME", t);
            return true;
        }
    }

    protected final UpdateDispatcher buildTasks() {
        UpdateDispatcher tasks = super.buildTasks();
        tasks.register("newVersion", new VersionUpdateHandler(this.context, this.storage));
        return tasks;
    }
}
