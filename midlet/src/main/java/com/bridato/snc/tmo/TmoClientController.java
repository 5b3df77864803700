/*
 * Drives the MIDlet's lifecycle: it owns the main canvas, the upload runner and a lazily created
 * TmoClientController2. init must run first, since it stores the MIDlet and builds the runner and
 * canvas that every other method uses. The start methods show a splash layout, build the
 * application screen once and start the second controller, while minimise, resume and destroy
 * manage visibility and persistence.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.display.DisplayManager;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.snc.tmo.screen.FullscreenScreenFactory;
import com.bridato.snc.tmo.screen.SplashScreenBuilder;
import com.bridato.ui.MainCanvas;
import com.bridato.ui.MainScreenFactory;
import com.bridato.ui.WidgetGroup;
import com.bridato.midlet.MidletBase;

import javax.microedition.lcdui.Display;

public final class TmoClientController {

    /**
     * Cleared by markDestroyed so that destroy skips saving the queue, history and settings.
     */
    private boolean active = true;
    private TmoClientController2 controller;
    private boolean fromCamera;
    private MidletBase midlet;
    /**
     * Only a flag; the display itself is changed separately in minimise and resume.
     */
    private boolean minimised = false;
    private MainCanvas screen;
    private WidgetGroup applicationScreen;
    private UploadManager runner;

    public final void init(MidletBase midlet) {
        Logger.log("init");
        this.midlet = midlet;
        this.runner = new UploadManager();
        AppProperties.getInstance().setMidlet(this.midlet);
        PlatformRequester.getInstance().setMidlet(this.midlet);
        MainCanvas createMainCanvas = MainScreenFactory.createMainCanvas();
        createMainCanvas.setBackgroundColor(ColorRegistry.getColor("white"));
        this.screen = createMainCanvas;
    }

    public final void startApp() {
        setMainScreen();
        showDisplay();
        createApplicationScreen();
        startController();
    }

    public final void startWithArgs(String[] args) {
        setMainScreen();
        showDisplay();
        createApplicationScreen();
        // Arguments reach the runner before the controller starts, so startup already sees them.
        passArgs(args);
        startController();
    }

    /**
     * Expects an earlier start to have created the controller; this path builds neither the
     * controller nor the application screen.
     */
    public final void startFromCamera(String[] args) {
        Logger.log("startFromCameraHot()");
        passArgs(args);
        setMinimised(false);
        this.runner.scheduleCallback();
        DisplayManager.show(this.screen);
        Logger.log(new StringBuffer().append("_tmoClientController: ").append(this.controller)
                .toString());
        this.controller.showUploadPopup();
        Logger.log("startFromCameraHot() end");
    }

    public final void resume() {
        Logger.log("setUnMinimised()");
        setMinimised(false);
        showDisplay();
    }

    public final void minimise() {
        Logger.log("setMinimised()");
        setMinimised(true);
        // Setting a null current Displayable asks the platform to move the MIDlet to the
        // background.
        Display.getDisplay(this.midlet).setCurrent(null);
    }

    public final void destroy() {
        Logger.log("setDestroyed()");
        // Persists queue, history, then settings; skipped after markDestroyed so cleared data is
        // not written back.
        if (this.active) {
            this.runner.getEngine().getQueue().persistQueue();
            this.runner.getEngine().getHistory().saveHistory();
            new AppSettings(RmsStorage.getInstance(), SettingsStore.getInstance()).save();
        }
    }

    public final boolean isMinimised() {
        return this.minimised;
    }

    public final MainCanvas getScreen() {
        return this.screen;
    }

    public final void setFromCamera(boolean b) {
        Logger.log(new StringBuffer().append("setFromCamera(").append(b).append(")").toString());
        this.fromCamera = b;
    }

    public final boolean isScreenShown() {
        return Display.getDisplay(this.midlet).getCurrent().isShown();
    }

    private void setMainScreen() {
        this.screen.showLayout(new SplashScreenBuilder().createSplashScreen(this));
    }

    private void showDisplay() {
        Logger.log("showDisplay()");
        Display.getDisplay(this.midlet).setCurrent(this.screen);
    }

    public final void showApplicationScreen(String key) {
        Logger.log("showApplicationScreen()");
        this.screen.showLayout(this.applicationScreen);
        // Switches to the application layout first, then announces the target screen through
        // EVENT_GOTO_SCREEN with key as its payload.
        EventBus.dispatch(new Event("EVENT_GOTO_SCREEN", key));
    }

    private void startController() {
        // Created once and reused, but start runs again on every startApp or startWithArgs.
        if (this.controller == null) {
            this.controller = new TmoClientController2(this);
        }
        this.controller.start();
    }

    private void createApplicationScreen() {
        // Built only on the first start; later starts reuse the same screen.
        if (this.applicationScreen == null) {
            this.applicationScreen = new FullscreenScreenFactory(this).create();
        }
    }

    public final UploadManager getRunner() {
        return this.runner;
    }

    public final boolean isFromCamera() {
        return this.fromCamera;
    }

    private void passArgs(String[] args) {
        this.runner.setParams(args);
    }

    public final void markDestroyed() {
        this.active = false;
        // Expects a prior start to have created the controller.
        this.controller.clearLocalData();
    }

    public final void setMinimised(boolean b) {
        Logger.log(new StringBuffer().append("setMinimised(").append(b).append(")").toString());
        this.minimised = b;
    }
}
