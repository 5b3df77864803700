/*
 * A CommandList subtype created through its static create factory.
 */
package com.bridato.ui.command;

public final class CommandGroupList extends CommandList {
    protected CommandGroupList() {
    }

    public static CommandGroupList create() {
        return new CommandGroupList();
    }
}
