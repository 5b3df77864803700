/*
 * Builds the main navigation stack and opens screens by id in response to bus events. create()
 * maps ids to screen builders and adds the log screen when logging is on. It then hooks three
 * listeners that call back into this factory: EVENT_GOTO_SCREEN opens a screen, while
 * EVENT_HIDE_LOG and EVENT_MAIN_BACK pop the top one. A screen already on the stack is shown again
 * rather than rebuilt.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.snc.logview.LogWindow;
import com.bridato.snc.tmo.TmoClientController;
import com.bridato.snc.tmo.ui.UploadScreenBuilder;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.ManagedAction;
import com.bridato.menu.NavigationStack;

import java.util.Hashtable;

public final class FullscreenScreenFactory
{
    public FullscreenScreenFactory(TmoClientController tmoclientcontroller)
    {
        screens = new Hashtable();
        application = tmoclientcontroller;
    }

    /**
     * create() must run before any listener fires, because the static helpers use the container it
     * assigns here.
     */
    public WidgetGroup create()
    {
        Logger.log("TmoFullscreenFactory.create()");
        container = new NavigationStack();
        registerScreen("UPLOAD_ACTIVITY", new UploadScreenBuilder());
        registerScreen("ABOUT_SCREEN", new AboutScreenBuilder());
        String s = AppProperties.getString("serverSettings");
        // The settings screen is registered only when the serverSettings property is exactly
        // "true"; otherwise the table holds no builder for SETTINGS_SERVER.
        if(s.equals("true"))
        {
            registerScreen("SETTINGS_SERVER", new ServerSettingsScreenBuilder());
        }
        if(Logger.isInitialised())
        {
            // With logging initialised, the log window is placed on the stack up front. The Log
            // command's EVENT_GOTO_SCREEN with payload LOG then finds it present and only shows
            // it.
            container.addScreen("LOG", (new LogWindow()).buildMenu());
            Command2 command2 = new Command2("Log", 6, 0, new ManagedAction(new Event("EVENT_GOTO_SCREEN", "LOG")));
            container.addDetail(command2);
        }
        container.pushScreenLoaded("EVENT_RESET_SCREEN");
        container.popScreenLoaded("EVENT_RESET_SCREEN_TO");
        EventBus.addListener("EVENT_HIDE_LOG", new HideLogHandler(this));
        EventBus.addListener("EVENT_GOTO_SCREEN", new GotoScreenHandler(this));
        EventBus.addListener("EVENT_MAIN_BACK", new BackEventHandler(this));
        return container;
    }

    private void registerScreen(String s, ScreenBuilder screenbuilder)
    {
        screens.put(s, screenbuilder);
    }

    static NavigationStack getContainer(FullscreenScreenFactory fullscreenscreenfactory)
    {
        return fullscreenscreenfactory.container;
    }

    // Screens are built lazily the first time they are shown
    static void setActiveContainer(FullscreenScreenFactory fullscreenscreenfactory, String s)
    {
        Logger.log((new StringBuffer()).append("going to setActiveContainer(").append(s).append(")").toString());
        // A translated opening message stays on the status line while the screen is looked up or
        // built, and is cleared to empty once it is shown.
        EventBus.dispatch(new Event("EVENT_SET_STATUS", Localisation.translate("opening")));
        ScreenBuilder screenbuilder;
        if(!fullscreenscreenfactory.container.hasScreen(s))
        {
            // The id must have been registered in create(); the builder receives the controller's
            // runner as its upload manager.
            screenbuilder = (ScreenBuilder)fullscreenscreenfactory.screens.get(s);
            fullscreenscreenfactory.container.addScreen(s, screenbuilder.createScreen(fullscreenscreenfactory.application.getRunner()));
        }
        fullscreenscreenfactory.container.showScreen(s);
        EventBus.dispatch(new Event("EVENT_SET_STATUS", ""));
    }

    private Hashtable screens;
    private NavigationStack container;
    private TmoClientController application;
}
