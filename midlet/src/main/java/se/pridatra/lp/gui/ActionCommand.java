/*
 * Command subclass that carries a numeric action code and an enabled flag alongside the standard
 * label, type and priority; instances come only from the two static factories, since the
 * constructor is private.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;

/**
 * Specialized Command with custom action code and current state.
 */

public final class ActionCommand extends Command {
    public short actionCode = 0;
    public boolean enabled = true;

    public static ActionCommand create(String label, short actionCode, int priority) {
        // Enabled by default, with type Command.ITEM.
        return new ActionCommand(label, actionCode, priority, true, Command.ITEM);
    }

    public static ActionCommand create(String label, short actionCode, int priority, boolean enabled, int type) {
        return new ActionCommand(label, actionCode, priority, enabled, type);
    }

    /**
     * The field assignments run after super, so whatever the factory passes always replaces the
     * initializers' defaults.
     */
    private ActionCommand(String label, short actionCode, int priority, boolean enabled, int type) {
        super(label, type, priority);
        this.enabled = enabled;
        this.actionCode = actionCode;
    }
}
