/*
 * A single no-argument operation that a command performs when triggered.
 */
package com.bridato.ui.command;

public interface Action {
    void run();
}
