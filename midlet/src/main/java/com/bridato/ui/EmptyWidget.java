package com.bridato.ui;

/**
 * Stands in an empty slot: never focused, never drawn.
 */
public final class EmptyWidget extends Widget {
    private static final EmptyWidget instance = new EmptyWidget();

    public static EmptyWidget getInstance() {
        return instance;
    }

    public boolean isEmpty() {
        return true;
    }

    public boolean isFocusable() {
        return false;
    }
}
