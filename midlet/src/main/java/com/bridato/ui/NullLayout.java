package com.bridato.ui;

/**
 * The empty group: a screen or column with nothing in it.
 */
public final class NullLayout extends WidgetGroup {
    private static final NullLayout instance = new NullLayout();

    public static NullLayout getInstance() {
        return instance;
    }

    public void layoutChildren() {
    }

    public boolean isEmpty() {
        return true;
    }
}
