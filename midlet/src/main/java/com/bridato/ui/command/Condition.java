/*
 * A yes/no test deciding whether a command is currently enabled.
 */
package com.bridato.ui.command;

public interface Condition {
    boolean check();
}
