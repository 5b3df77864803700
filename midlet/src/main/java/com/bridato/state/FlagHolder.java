/*
 * Lazily creates one shared FlagHolder; nothing in the class changes its two private flags from
 * false.
 */
package com.bridato.state;

public final class FlagHolder {
    private static FlagHolder instance = null;
    private boolean ready = false;
    private boolean enabled = false;

    public static FlagHolder getInstance() {
        if (instance == null) {
            instance = new FlagHolder();
        }
        return instance;
    }

}
