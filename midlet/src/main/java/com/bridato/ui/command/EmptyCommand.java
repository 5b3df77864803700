/*
 * A lazily created shared placeholder command with empty title, priority 0 and kind 0 that runs
 * nothing, reports itself as a group and ignores setTitle and setCondition. CommandList returns it
 * instead of null whenever a lookup finds nothing.
 */
package com.bridato.ui.command;

public final class EmptyCommand extends Command2 {
    private static EmptyCommand instance;

    protected EmptyCommand() {
        super("", 0, 0, new NoOpAction());
    }

    public static EmptyCommand getInstance() {
        if (instance == null) {
            instance = new EmptyCommand();
        }
        return instance;
    }

    public final boolean isGroup() {
        return true;
    }

    public final void run() {
    }

    public final String getTitle() {
        return "";
    }

    public final void setTitle(String value) {
    }

    public final void setCondition(Condition condition) {
    }
}
