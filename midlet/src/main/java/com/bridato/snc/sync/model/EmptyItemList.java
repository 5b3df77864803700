/*
 * Lazily created shared ItemList whose isEmpty answers true; RetryState starts its result with it
 * instead of null.
 */
package com.bridato.snc.sync.model;

public final class EmptyItemList extends ItemList {
    private static EmptyItemList instance;

    public final boolean isEmpty() {
        return true;
    }

    public static EmptyItemList getInstance() {
        if (instance == null) {
            instance = new EmptyItemList();
        }
        return instance;
    }
}
