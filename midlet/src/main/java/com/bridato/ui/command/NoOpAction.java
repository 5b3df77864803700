/*
 * An action that does nothing when run; EmptyCommand uses it.
 */
package com.bridato.ui.command;

public final class NoOpAction implements Action {
    public final void run() {
    }
}
