/*
 * Models one command: a title string value, a description shown instead of the title when it is
 * non-empty, a priority and kind that CommandList uses to pick and order commands, an Action run
 * on trigger, and an enable Condition that defaults to always true. Each command also owns its own
 * child CommandList, which starts empty and makes hasChildren true once something is added to it.
 */
package com.bridato.ui.command;

import com.bridato.snc.a.stringvalue.EmptyStringValue;
import com.bridato.snc.a.stringvalue.StringValue;

public class Command2 {
    /**
     * Starts empty, so getDisplayText falls back to the title.
     */
    private StringValue description = new EmptyStringValue();
    int kind;
    private Action action;
    private Condition condition;
    private StringValue title;
    private CommandList children;
    /**
     * Priority and kind are package-visible so CommandList and CommandComparator read them
     * directly rather than through the getters.
     */
    int priority;

    /**
     * Wraps the plain title in a StringText, so its value never changes afterwards.
     */
    public Command2(String title, int priority, int kind, Action action) {
        this(new StringText(title), priority, kind, action);
    }

    public Command2(StringValue title, int priority, int kind, Action action) {
        this.condition = TrueCondition.getInstance();
        this.title = title;
        this.priority = priority;
        this.kind = kind;
        this.action = action;
        this.children = new CommandList();
    }

    public void run() {
        this.action.run();
    }

    public String getTitle() {
        return this.title.getValue();
    }

    /**
     * Reads the description once to test it and again to return it; an empty description yields
     * getTitle(), which subclasses may override.
     */
    public final String getDisplayText() {
        if (this.description.getValue().equals("")) {
            return getTitle();
        }
        return this.description.getValue();
    }

    /**
     * Replaces the title model with a fixed BoundText, dropping any live value set through
     * setTitleModel.
     */
    public void setTitle(String value) {
        this.title = new BoundText(this, value);
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final CommandList getChildren() {
        return this.children;
    }

    public boolean isGroup() {
        return false;
    }

    public final boolean isEnabled() {
        return this.condition.check();
    }

    public final boolean hasChildren() {
        if (this.children.size() > 0) {
            return true;
        }
        return false;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Unlike setTitle, keeps the given value object itself, so the title follows whatever that
     * object returns on later reads.
     */
    public final void setTitleModel(StringValue stringValue) {
        this.title = stringValue;
    }
}
