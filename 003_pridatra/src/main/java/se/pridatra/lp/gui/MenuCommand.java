/*
 * Extends the LCDUI Command with a numeric commandId and an enabled flag. The private constructor
 * is reached only through two factories: create fixes the type to ITEM and enabled to true, and
 * createFull takes both.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command
{
    // A permanent identifier for the command.
    public short commandId = 0;
    public boolean enabled = true;

    public static MenuCommand create(String name, short id, int priority)
    {
        return new MenuCommand(name, id, priority, true, Command.ITEM);
    }


    public static MenuCommand createFull(String name, short id, int priority, boolean enabled, int type)
    {
        return new MenuCommand(name, id, priority, enabled, type);
    }


    private MenuCommand(String name, short id, int priority, boolean e, int type)
    {
        super(name, type, priority);
        enabled = e;
        commandId = id;
    }
}
