/*
 * A shared condition whose check always returns true; Command2 uses it as the default enable
 * condition.
 */
package com.bridato.ui.command;

public final class TrueCondition implements Condition {
    private static TrueCondition INSTANCE = new TrueCondition();

    private TrueCondition() {
    }

    public final boolean check() {
        return true;
    }

    public static Condition getInstance() {
        return INSTANCE;
    }
}
