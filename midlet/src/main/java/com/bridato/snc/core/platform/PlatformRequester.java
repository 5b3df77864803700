/*
 * Passes URLs to the device platform through a shared MIDlet. getInstance creates the single
 * instance on first use, and setMidlet must supply the MIDlet before openUrl is called.
 */
package com.bridato.snc.core.platform;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import com.bridato.snc.localisation.Localisation;

public final class PlatformRequester {

    private static PlatformRequester instance;

    private MIDlet midlet;

    public static PlatformRequester getInstance() {
        if (instance == null) {
            instance = new PlatformRequester();
        }
        return instance;
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Returns platformRequest's result, which is true when the MIDlet must exit before the request
     * is handled; a ConnectionNotFoundException becomes an unchecked RuntimeException with the
     * translated platformrequest.error text.
     */
    public final boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            throw new RuntimeException(Localisation.translate("platformrequest.error"));
        }
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

}
