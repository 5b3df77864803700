/*
 * Supplies the TmoClientController that the DefaultApp base drives.
 */
package com.bridato.snc.tmo;

import com.bridato.midlet.DefaultApp;

public class TmoClientApp extends DefaultApp {
    protected final TmoClientController createController() {
        return new TmoClientController();
    }
}
