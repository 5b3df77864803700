/*
 * Switches screens through one shared instance: show() fetches the lazily created instance and
 * sets a Displayable on its MIDlet's Display, so setMidlet must be called before the first show.
 */
package com.bridato.snc.core.display;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.bridato.snc.a.config.AppProperties;

public final class DisplayManager {

    private static DisplayManager instance;

    private MIDlet midlet = null;

    private Displayable displayable = null;

    private boolean hasDisplay = false;

    public DisplayManager() {

        AppProperties.getString("phonetype").equals("generic");
    }

    public static void show(final Displayable displayable) {

        DisplayManager instance = getInstance();

        // On "generic" phones the current screen is first cleared to null before the new one is
        // set; other phone types get a single setCurrent call.
        if (AppProperties.getString("phonetype").equals("generic")) {
            Display.getDisplay(instance.midlet).setCurrent(null);
        }
        Display.getDisplay(instance.midlet).setCurrent(displayable);

    }

    public static DisplayManager getInstance() {

        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    public final void setMidlet(MIDlet midlet) {

        this.midlet = midlet;

    }

}
