/*
 * Keeps an ordered, Vector-backed list of Command2 objects and answers lookups by priority: the
 * first default command, the second primary one, the first special or selectable one. Lookups that
 * run past the end return the shared EmptyCommand rather than null, so callers can call methods on
 * any result. Mutating steps lock the vector, and sort orders the list through QuickSort, which
 * reads and writes it via the SwappableList get and set methods using CommandComparator.
 */
package com.bridato.ui.command;

import com.bridato.snc.sort.QuickSort;
import com.bridato.snc.sort.SwappableList;

import java.util.Vector;

public class CommandList implements SwappableList {
    private Vector items = new Vector<>();

    public final int size() {
        return this.items.size();
    }

    public final Object get(int index) {
        return getCommand(index);
    }

    /**
     * Replaces the element at pos by removing it and inserting o at the same index; pos must be a
     * valid index or removeElementAt throws. If the list became empty, pos was 0 and o is simply
     * appended.
     */
    public final void set(Object o, int pos) {
        synchronized (this.items) {
            this.items.removeElementAt(pos);
            if (this.items.size() == 0) {
                this.items.addElement(o);
            } else {
                this.items.insertElementAt(o, pos);
            }
        }
    }

    /**
     * Any index at or past the end yields the EmptyCommand singleton; a negative index reaches
     * elementAt and throws.
     */
    public final Command2 getCommand(int pos) {
        if (pos < this.items.size()) {
            return (Command2) this.items.elementAt(pos);
        }
        return EmptyCommand.getInstance();
    }

    public final void add(Command2 command) {
        synchronized (this.items) {
            this.items.addElement(command);
        }
    }

    /**
     * Appends newItems' commands in their order; the same Command2 objects then belong to both
     * lists.
     */
    public final void addAll(CommandList newItems) {
        for (int i = 0; i < newItems.items.size(); i++) {
            add(newItems.getCommand(i));
        }
    }

    /**
     * Returns the first command with priority 0; when none has it, i ends equal to size and
     * getCommand returns EmptyCommand.
     */
    public final Command2 firstSelectable() {
        int i = 0;
        while (i < this.items.size() && getCommand(i).priority != 0) {
            i++;
        }
        return getCommand(i);
    }

    /**
     * Returns the first command of priority 8 or 7 that has no children, e.g. priorities [3, 7
     * with children, 8] give the third; with no match i equals size, giving EmptyCommand.
     */
    public final Command2 findDefault() {
        boolean matches;
        int i;
        for (i = 0; i < this.items.size(); i++) {
            Command2 command = getCommand(i);
            if (command.priority == 8 || command.priority == 7) {
                if (!command.hasChildren()) {
                    matches = true;
                } else {
                    matches = false;
                }
            } else {
                matches = false;
            }
            if (matches) {
                return getCommand(i);
            }
        }
        return getCommand(i);
    }

    /**
     * Returns the first command with priority 9, 4 or 3, or EmptyCommand when none matches.
     */
    public final Command2 findSpecial() {
        int i = 0;
        while (i < this.items.size() && getCommand(i).priority != 9 && getCommand(i).priority != 4 && getCommand(i).priority != 3) {
            i++;
        }
        return getCommand(i);
    }

    /**
     * Builds a new list of the priority 7 and 6 commands in their current order, leaving this list
     * unchanged.
     */
    public final CommandList filterPrimary() {
        boolean matches;
        CommandList primaryItems = new CommandList();
        for (int i = 0; i < this.items.size(); i++) {
            Command2 command = getCommand(i);
            if (command.priority == 7 || command.priority == 6) {
                matches = true;
            } else {
                matches = false;
            }
            if (matches) {
                primaryItems.add(getCommand(i));
            }
        }
        return primaryItems;
    }

    /**
     * Counts the primary commands from filterPrimary; false for an empty list, as is hasSingle.
     */
    public final boolean hasMultiple() {
        if (filterPrimary().items.size() > 1) {
            return true;
        }
        return false;
    }

    public final boolean hasSingle() {
        if (filterPrimary().items.size() == 1) {
            return true;
        }
        return false;
    }

    public final void removeDisabled() {
        // Walks backwards so removing index i does not shift the indexes still to be checked.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (!getCommand(i).isEnabled()) {
                synchronized (this.items) {
                    this.items.removeElementAt(i);
                }
            }
        }
    }

    public final void sort() {
        QuickSort.sort(this, new CommandComparator());
    }

    // Keeps only the first command with priority 4 or 3.
    public final void removeDuplicates() {
        // Set once the first priority 4 or 3 command is seen; every later one is removed.
        boolean found = false;
        int i = 0;
        while (i < this.items.size()) {
            if (getCommand(i).priority == 4 || getCommand(i).priority == 3) {
                if (found) {
                    synchronized (this.items) {
                        // The post-decrement cancels the i++ below, so the element that shifted
                        // into slot i is checked next; e.g. priorities [3, 4, 7] remove index 1
                        // and then examine the 7 at index 1.
                        this.items.removeElementAt(i--);
                    }
                }
                found = true;
            }
            i++;
        }
    }

    /**
     * Returns the second command of priority 7 or 6 without children, e.g. priorities [7, 6, 7]
     * give index 1; with fewer than two matches it returns EmptyCommand.
     */
    public final Command2 findSecond() {
        boolean matches;
        boolean foundFirst = false;
        for (int i = 0; i < this.items.size(); i++) {
            Command2 command = getCommand(i);
            if (command.priority == 7 || command.priority == 6) {
                if (!command.hasChildren()) {
                    matches = true;
                } else {
                    matches = false;
                }
            } else {
                matches = false;
            }
            if (matches) {
                if (foundFirst) {
                    return getCommand(i);
                }
                foundFirst = true;
            }
        }
        return EmptyCommand.getInstance();
    }
}
