/*
 * A shared condition whose check always returns false; ItemList starts with it as its focus
 * condition.
 */
package com.bridato.ui.command;

public final class FalseCondition implements Condition {
    private static FalseCondition INSTANCE = new FalseCondition();

    private FalseCondition() {
    }

    public final boolean check() {
        return false;
    }

    public static Condition getInstance() {
        return INSTANCE;
    }
}
