/*
 * Mirrors the menu's primary commands onto a MainCanvas as native LCDUI Commands and routes their
 * activation back to the matching Command2. Pointer releases and delegated keys end with
 * refreshCommands, which removes every Command it added before and adds fresh ones, with
 * commandMap linking each to its Command2 for commandAction. The constructor registers this object
 * as the canvas's command listener. The empty initChildren leaves only the root at child 0, which
 * fills the screen.
 */
package com.bridato.a.menu;

import com.bridato.ui.MainCanvas;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandList;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DisplayableMenuBridge extends MenuScreen implements CommandListener {
    private Hashtable commandMap;
    private MainCanvas displayable;

    public DisplayableMenuBridge(MainCanvas mainCanvas) {
        this.commandMap = new Hashtable();
        this.displayable = mainCanvas;
        ((Displayable) this.displayable).setCommandListener(this);
    }

    protected final void initChildren() {
    }

    public final boolean onPointerReleased(int x, int y) {
        boolean handled = super.onPointerReleased(x, y);
        refreshCommands();
        return handled;
    }

    public final void layoutChildren() {
        getChild(0).setLocation(0, 0);
        getChild(0).setSize(getWidth(), getHeight());
    }

    /**
     * The shortcut path returns before refreshCommands, so native commands are rebuilt only on the
     * delegated path. Other keys go straight to the current child, bypassing MenuScreen's soft-key
     * handling.
     */
    public final int mapKeyCode(int keyCode) {
        // Fire and keys 12 and 10 run the default menu item unless the default detail is a group.
        // Returning 0 marks the key as consumed.
        if ((keyCode == Canvas.FIRE || keyCode == 12 || keyCode == 10) && !getDetails().findDefault().isGroup()) {
            getMenuItems().findDefault().run();
            return 0;
        }
        int mapKeyCode = getCurrent().mapKeyCode(keyCode);
        refreshCommands();
        return mapKeyCode;
    }

    // Replaces the native commands on the displayable with the current menu items.
    private void refreshCommands() {
        Enumeration keys = this.commandMap.keys();
        while (keys.hasMoreElements()) {
            ((Displayable) this.displayable).removeCommand((Command) keys.nextElement());
        }
        this.commandMap.clear();
        CommandList menuItems = getMenuItems();
        int i = 0;
        while (i < menuItems.size()) {
            Command2 command2 = menuItems.getCommand(i);
            String title = command2.getTitle();
            int commandType;
            // Priorities 0 to 7 map to LCDUI command types, with 0 and 4 both giving EXIT. The
            // LCDUI priority is 100 minus kind times priority, so kind 2 with priority 5 gives a
            // SCREEN command at 90.
            switch (command2.getPriority()) {
                case 0:
                case 4:
                    commandType = Command.EXIT;
                    break;
                case 1:
                    commandType = Command.HELP;
                    break;
                case 2:
                    commandType = Command.STOP;
                    break;
                case 3:
                    commandType = Command.CANCEL;
                    break;
                case 5:
                    commandType = Command.SCREEN;
                    break;
                case 6:
                    commandType = Command.ITEM;
                    break;
                case 7:
                    commandType = Command.OK;
                    break;
                default:
                    commandType = -1;
                    break;
            }
            Command command = new Command(title, commandType, 100 - (command2.getKind() * command2.getPriority()));
            ((Displayable) this.displayable).addCommand(command);
            // The map is keyed by the Commands made in this pass and is cleared at the start of
            // the next, so commandAction ignores commands from earlier passes.
            this.commandMap.put(command, command2);
            i++;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (this.commandMap.containsKey(command)) {
            ((Command2) this.commandMap.get(command)).run();
        }
    }
}
