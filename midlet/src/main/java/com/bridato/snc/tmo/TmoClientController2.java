/*
 * Drives client start-up: it loads stored communities, settings, the HTTP cache, authentication
 * and metadata, then queues the update task and keeps an ancillary update task for later.
 * Package-level static helpers take the controller as argument and perform authentication retries,
 * the initial login and save, and the mapping of start-up failures to popups. All data goes
 * through the upload queue of the activity's runner, which is read fresh on each getDataStore
 * call. Server error codes decide which popup command is dispatched on the event bus, and the
 * redirectHandled flag keeps authenticate from opening the activation page more than once.
 */
package com.bridato.snc.tmo;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.ServerDelayException;
import com.bridato.http.client.ServerFault;
import com.bridato.http.client.ServiceError;
import com.bridato.snc.util.Platform;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.util.ThreadUtils;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.ancillary.AncillaryUpdater;
import com.bridato.snc.populator.AuthenticationPopulator;
import com.bridato.snc.populator.CommunityPopulator;
import com.bridato.snc.populator.HttpCacheLoader;
import com.bridato.snc.populator.MetadataPopulator;
import com.bridato.snc.c.c.b.sync.SocialNetworkSync;
import com.bridato.snc.e.auth.AuthService;
import com.bridato.snc.task.TaskQueue;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.tmo.auth.TermsRequest;
import com.bridato.snc.tmo.auth.SngErrorHandler;
import com.bridato.snc.tmo.engine.ServerError;
import com.bridato.snc.tmo.engine.ServerException;

import java.util.Vector;

public final class TmoClientController2 {
    /**
     * Built at the end of start and queued only when runAncillaryUpdate finds updates enabled, so
     * it is null until start has run.
     */
    private AncillaryUpdater ancillaryTask;
    /**
     * Set true by authenticate after its first redirect attempt. openRedirectUrl resets it to
     * false on an empty address or a failed launch.
     */
    private boolean redirectHandled = false;
    TmoClientController activity;

    public TmoClientController2(final TmoClientController tmoClientController) {
        this.activity = tmoClientController;
    }

    public final void start() {
        // Stored community data is optional: any Throwable here is swallowed, so start-up carries
        // on with the settings load.
        try {
            final CommunityPopulator communityPopulator = new CommunityPopulator(RmsStorage.getInstance());
            communityPopulator.populate(this.getDataStore());
        }
        catch (Throwable t) {}
        final SettingsStore instance = SettingsStore.getInstance();
        final AppSettings appSettings = new AppSettings(RmsStorage.getInstance(), instance);
        appSettings.load();
        final HttpCacheLoader httpCacheLoader = new HttpCacheLoader(RmsStorage.getInstance());
        httpCacheLoader.load();
        // Both listeners are registered before UpdateCallback is queued below.
        EventBus.addListener("EVENT_QUEUE_IS_NOW_EMPTY", new QueueEmptyListener(this));
        EventBus.addListener("EVENT_RESET_DB", new ResetDbListener(this));
        try {
            // Each part is timed and logged on its own; for example, a 120 ms authentication load
            // logs "LoadSnss Pt1 = 120". A failure in either part silently skips the rest of this
            // block.
            final long currentTimeMillis = System.currentTimeMillis();
            final AuthenticationPopulator authenticationPopulator = new AuthenticationPopulator(RmsStorage.getInstance(), this.getDataStore());
            authenticationPopulator.populate();
            final StringBuffer sb = new StringBuffer();
            sb.append("LoadSnss Pt1 = ");
            sb.append(System.currentTimeMillis() - currentTimeMillis);
            Logger.logTiming(sb.toString());
            final long currentTimeMillis2 = System.currentTimeMillis();
            new MetadataPopulator(RmsStorage.getInstance()).populate(this.getDataStore());
            final StringBuffer sb2 = new StringBuffer();
            sb2.append("LoadSnss Pt2 = ");
            sb2.append(System.currentTimeMillis() - currentTimeMillis2);
            Logger.logTiming(sb2.toString());
        }
        catch (Throwable t2) {}
        Logger.log("TmoClientController.startAuthTask");
        // Only the update task is queued now. The ancillary task is merely created and waits for
        // runAncillaryUpdate.
        TaskQueue.getInstance().enqueue(new UpdateCallback(this));
        this.ancillaryTask = new AncillaryUpdateCallback(this, this.getDataStore(), RmsStorage.getInstance(), HttpConnector.getInstance(), new CommunityPopulator(RmsStorage.getInstance()));
    }

    /**
     * With the updates property off, the ancillary task is skipped and completion is signalled at
     * once through onAncillaryFinished.
     */
    public final void runAncillaryUpdate() {
        if (AppProperties.getBoolean("updates")) {
            Logger.log("Performing Ancillary update");
            TaskQueue.getInstance().enqueue(this.ancillaryTask);
            return;
        }
        this.onAncillaryFinished();
    }

    private void onAncillaryFinished() {
        Logger.log("Ancillary Has Run");
        // Reached directly and through notifyAncillaryFinished. It marks the runner started, then
        // fires EVENT_QUEUE_IS_NOW_EMPTY for the QueueEmptyListener added in start.
        this.activity.getRunner().markStarted(true);
        EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
    }

    /**
     * Precondition: t must be a ServerException carrying a ServerError, or the casts throw
     * ClassCastException. The message is the error's text for the current locale; when that text
     * is empty it becomes the translated unknown-error text, a colon and the code. Any code other
     * than the four checked below dispatches nothing.
     */
    private void handleServerError(final Throwable t) {
        final ServerException ex = (ServerException)t;
        final ServerError serverError = (ServerError)ex.getError();
        String b;
        if ((b = serverError.getParam(Platform.getLocale())).equals("")) {
            final StringBuffer sb = new StringBuffer();
            sb.append(Localisation.translate("error.unknownerror"));
            sb.append(": ");
            sb.append(serverError.getCode());
            b = sb.toString();
        }
        // An inactive account goes straight to the redirect address held in the error data,
        // without showing the message.
        if (serverError.getCode().equals("tmo.clw.error.service.not.active")) {
            this.openRedirectUrl(serverError.getData());
            return;
        }
        if (serverError.getCode().equals("tmo.clw.error.service.not.allowed")) {
            EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new ExitPopupCommand(this, b)));
            return;
        }
        if (serverError.getCode().equals("tmo.clw.error.msisdn.not.available")) {
            EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new BrowserPopupCommand(this, Localisation.translate("privacy.error"), serverError.getData())));
            return;
        }
        if (serverError.getCode().equals("tmo.clw.error.generic")) {
            EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new MinimiseExitCommand(this, b)));
        }
    }

    /**
     * A null or empty address, or a launch that throws, leaves redirectHandled false. A launch the
     * platform accepts fires EVENT_EXIT.
     */
    private void openRedirectUrl(final String s) {
        if (s == null || s.equals("")) {
            this.redirectHandled = false;
            return;
        }
        try {
            if (PlatformRequester.getInstance().openUrl(s)) {
                EventBus.fire("EVENT_EXIT");
            }
        }
        catch (RuntimeException ex) {
            this.redirectHandled = false;
            EventBus.dispatch(new Event("SHOW_ERROR", Localisation.translate("error.open.browser")));
        }
        // A RefreshTimerTask is created on every path past the empty check, including after a
        // failed launch.
        new RefreshTimerTask(this);
    }

    public final void showUploadPopup() {
        EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new UploadPopupCommand(this, Localisation.translate("upload.popup"))));
    }

    /**
     * The queue is looked up on the runner on each call rather than held in a field, so callers
     * get whatever queue the runner currently has.
     */
    private UploadManager getDataStore() {
        return this.activity.getRunner().getQueue();
    }

    final void loadConfiguration() {
        new SocialNetworkSync(HttpConnector.getInstance()).loadSocialNetworks(this.getDataStore());
    }

    final void clearLocalData() {
        // Every store name is logged, but only names that do not contain sngproperties are
        // deleted.
        final Vector list = RmsStorage.getInstance().list("*");
        for (int index = 0; index < list.size(); index++) {
            final String string = list.elementAt(index).toString();
            final StringBuffer sb = new StringBuffer();
            sb.append("deleting recordstore = ");
            sb.append(string);
            Logger.log(sb.toString());
            if (!StringUtils.contains(string, "sngproperties")) {
                RmsStorage.getInstance().delete(string);
            }
        }
        Logger.log("cleaning snss");
        // Once the record stores are removed, the in-memory queue is emptied too, so storage and
        // memory are cleared together.
        this.getDataStore().clear();
    }

    /**
     * Writes the community list and then the authentication data from the current queue to record
     * storage. initialise calls it as its last step.
     */
    public final void saveSnsDetails() {
        final UploadManager dataStore = this.getDataStore();
        new CommunityPopulator(RmsStorage.getInstance()).write(dataStore);
        new AuthenticationPopulator(RmsStorage.getInstance(), this.getDataStore()).writeAuthentication();
    }

    static void notifyAncillaryFinished(final TmoClientController2 controller) {
        controller.onAncillaryFinished();
    }

    // Retries authentication until it succeeds; local data is cleared when the account changed.
    static void authenticate(final TmoClientController2 controller) {
        // The queue tag is read before registering, so a change of account can be detected once
        // the loop ends.
        final String accountId = controller.getDataStore().getTag();
        boolean authenticated = false;
        // The loop ends only on success. ServerException and ServerDelayException are retried; any
        // other exception leaves the method without the account check.
        while (!authenticated) {
            try {
                new TermsRequest(HttpConnector.getInstance()).register(controller.getDataStore());
                // When MTC is enabled in the auth settings, MC is marked on the queue as part of a
                // successful registration.
                if (com.bridato.snc.tmo.auth.SettingsStore.isMtcEnabled()) {
                    controller.getDataStore().markItem("MC");
                }
                authenticated = true;
            }
            catch (ServerException ex) {
                Logger.log(new StringBuffer().append("ServerErrorCodeException: ").append(ex).toString());
                final ServerError serverError;
                if ((serverError = (ServerError)ex.getError()).getCode().equals("tmo.clw.error.service.not.active")) {
                    Logger.log(new StringBuffer().append("ServerErrorCode.ACCOUNT_NOT_ACTIVE, redirect to: ").append(serverError.getData()).toString());
                    // The redirect is tried once per controller: the flag is set true right after
                    // the attempt, whatever openRedirectUrl left in it.
                    if (!controller.redirectHandled) {
                        controller.openRedirectUrl(serverError.getData());
                        controller.redirectHandled = true;
                    }
                }
                // Every server error, whatever its code, waits a fixed 30 seconds before the next
                // attempt.
                Logger.log("Retrying auth in 30000 millis");
                ThreadUtils.sleep(30000L);
            }
            catch (ServerDelayException ex) {
                ex.printStackTrace();
                // The wait is at least 5 seconds: a requested 2000 ms becomes 5000, while 12000 ms
                // is kept as is.
                final int delay = ex.getDelayMillis() > 5000 ? ex.getDelayMillis() : 5000;
                Logger.log(new StringBuffer().append("Retrying auth in ").append(delay).append(" millis").toString());
                ThreadUtils.sleep(delay);
            }
        }
        // A different tag after registration means a different account, so data stored for the
        // previous one is wiped.
        if (!accountId.equals(controller.getDataStore().getTag())) {
            controller.clearLocalData();
        }
    }

    static void postStartupTask(final TmoClientController2 controller) {
        // Queues SyncCallback on the shared task queue instead of running it on the caller's
        // thread.
        TaskQueue.getInstance().enqueue(new SyncCallback(controller));
    }

    /**
     * Maps a start-up failure to a single popup. A ServerFault is judged by its error list, a
     * ProtocolException by its type, and a ServerException by its code through handleServerError;
     * anything else gets the unknown-error exit popup.
     */
    static void handleStartupError(final TmoClientController2 controller, final Throwable error) {
        if (error instanceof ServerFault) {
            final ServerFault fault;
            // service.not.allowed takes priority over msisdn.not.available when a fault carries
            // both. An empty or missing fault text falls back to a translated message.
            if ((fault = (ServerFault)error).hasError("tmo.clw.error.service.not.allowed")) {
                String message;
                if ((message = fault.findError("tmo.clw.error.service.not.allowed").getText()) == null || message.equals("")) {
                    message = Localisation.translate("service.not.allowed");
                }
                EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new ExitMenuCommand(controller, message)));
            }
            else {
                // Faults with neither recognised code get the generic minimise-or-exit popup.
                if (!fault.hasError("tmo.clw.error.msisdn.not.available")) {
                    EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new MinimiseExitCommand(controller, Localisation.translate("tmo.clw.error.generic"))));
                    return;
                }
                final ServiceError serviceError;
                String message;
                if ((message = (serviceError = fault.findError("tmo.clw.error.msisdn.not.available")).getText()) == null || message.equals("")) {
                    message = Localisation.translate("msisdn.not.allowed");
                }
                // The browser popup takes the URL from the fault's error; if that URL is empty,
                // the popup's primary action does nothing.
                EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new BrowserPopupCommand(controller, message, serviceError.getUrl())));
            }
        }
        else {
            if (error instanceof ProtocolException && ((ProtocolException)error).getType() == ProtocolException.TYPE_SERVER_DELAY) {
                final ProtocolException protocolException = (ProtocolException)error;
                Logger.log(new StringBuffer().append("protocolException.getMessage(): ").append(protocolException.getMessage()).toString());
                Logger.log(new StringBuffer().append("protocolException.getDetail(): ").append(protocolException.getDetail()).toString());
                Logger.log(new StringBuffer().append("protocolException.getStatusCode(): ").append(protocolException.getStatusCode()).toString());
                Logger.log(new StringBuffer().append("protocolException.getType(): ").append(protocolException.getType()).toString());
                try {
                    // A server-delay reply is parsed for an embedded server error. If parsing
                    // throws ServerException it is handled by code; otherwise the network-problems
                    // popup follows.
                    new SngErrorHandler(controller.getDataStore()).parse(protocolException.getDetail());
                }
                catch (ServerException ex) {
                    controller.handleServerError(ex);
                    return;
                }
                EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new ExitMenuCommand(controller, Localisation.translate("error.networkproblems"))));
                return;
            }
            if (error instanceof ProtocolException && ((ProtocolException)error).getType() == ProtocolException.TYPE_CONNECTION) {
                // Connection failures get the exit popup, whose primary action still leads to the
                // upload screen.
                Logger.logError("Exception on startup", error);
                EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new ExitPopupCommand(controller, Localisation.translate("error.connectionerror"))));
                return;
            }
            if (error instanceof ServerException) {
                Logger.logError("ServerErrorCodeException on startup", error);
                controller.handleServerError(error);
                return;
            }
            Logger.logError("Unknown Exception on startup", error);
            EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND", new ExitPopupCommand(controller, Localisation.translate("error.unknownerror"))));
        }
    }

    static void resetItemState(final TmoClientController2 controller) {
        controller.getDataStore().getItem("PV").setState(-1);
    }

    /**
     * Runs three timed steps in order: the social network configuration load, the PV login when PV
     * is not yet selected, and the save of details. Each duration is logged.
     */
    static void initialise(final TmoClientController2 controller) {
        final long currentTimeMillis = System.currentTimeMillis();
        controller.loadConfiguration();
        Logger.logTiming(new StringBuffer().append("SNGInitilati = ").append(System.currentTimeMillis() - currentTimeMillis).toString());
        final long currentTimeMillis2 = System.currentTimeMillis();
        final com.bridato.snc.tmo.engine.UploadManager session = controller.activity.getRunner();
        // The login happens only when PV is not selected. The item gets a username and password
        // from UploadManager.createCredential, logs in, and is then marked on the queue.
        if (!session.getQueue().getItem("PV").isSelected()) {
            final UploadManager dataStore;
            final UploadItem item;
            (item = (dataStore = controller.getDataStore()).getItem("PV")).setUsername(UploadManager.createCredential());
            item.setPassword(UploadManager.createCredential());
            new AuthService(HttpConnector.getInstance()).login(item, dataStore);
            dataStore.markItem("PV");
        }
        Logger.logTiming(new StringBuffer().append("checkPVALogin = ").append(System.currentTimeMillis() - currentTimeMillis2).toString());
        final long currentTimeMillis3 = System.currentTimeMillis();
        // The save runs whether or not a login was needed.
        controller.saveSnsDetails();
        Logger.logTiming(new StringBuffer().append("Save sns details = ").append(System.currentTimeMillis() - currentTimeMillis3).toString());
    }

    static void showUploadActivity(final TmoClientController2 controller) {
        controller.activity.showApplicationScreen("UPLOAD_ACTIVITY");
    }
}
