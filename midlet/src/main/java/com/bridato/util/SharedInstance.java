/*
 * Creates one SharedInstance on the first getInstance call and returns that same object on later
 * calls; it holds no other state.
 */
package com.bridato.util;

public final class SharedInstance {

    private static SharedInstance INSTANCE;

    public static SharedInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SharedInstance();
        }
        return INSTANCE;
    }

}
