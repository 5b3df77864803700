package com.bridato.ui.command;

import com.bridato.snc.sort.ItemComparator;

public final class CommandComparator implements ItemComparator {
    // Higher priority first; equal priorities ordered by ascending kind.
    public final int compare(Object first, Object second) {
        Command2 command0 = (Command2) first;
        Command2 command1 = (Command2) second;
        // Each key is priority times 1000 minus kind, e.g. priority 7 kind 0 gives 7000 and sorts
        // ahead of priority 3 at 3000.
        return (command1.priority * 1000) - command1.kind - ((command0.priority * 1000) - command0.kind);
    }
}
