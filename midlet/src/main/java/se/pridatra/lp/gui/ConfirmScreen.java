/*
 * Shows a two-button confirmation that, on the positive answer, sends a stored command code to the
 * owning ListScreen. Buttons are drawn on screen in full-screen mode and are menu commands
 * otherwise; both paths deliver codes 6 and 7 to onCode, which first closes this dialog and then
 * acts.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;

/**
 * The confirm screen displays a simple yes/no confirmation dialog.
 */

public class ConfirmScreen extends DialogScreen {
    private ListScreen owner;
    private short ownerCommand;
    /**
     * When set, FIRE or any digit key confirms at once.
     */
    public boolean dismissable2;

    public ConfirmScreen(String title, String message, String buttonLeft, String buttonRight, ListScreen owner, short ownerCommand, DialogScreen parentDialog) {
        super(2, title);
        addMessage(message, 0);

        this.owner = owner;
        this.ownerCommand = ownerCommand;
        this.parentDialog = parentDialog;
        this.closable = false;

        if (Lightpilot.isFullScreen()) {
            addButtons(buttonLeft, (short) 6, buttonRight, (short) 7);
        } else {
            menuItems = new ActionCommand[2];
            menuItems[0] = ActionCommand.create(buttonLeft, (short) 6, 1, true, Command.OK);
            menuItems[1] = ActionCommand.create(buttonRight, (short) 7, 2, true, Command.BACK);
        }
    }

    public void paintExtra(Graphics g) {
    }

    public void onCode(short command) {
        // The dialog is closed, or replaced by its parent, before the owner's command runs, so the
        // owner's handler runs with this dialog already gone.
        if (parentDialog != null) {
            Lightpilot.showDialog(parentDialog);
        } else {
            Lightpilot.clearDialog();
        }

        switch (command) {
            // Code 7 has no case, because closing the dialog is its whole effect.
            case 6:
                owner.onCode(ownerCommand);
                break;
            case 22:
                dispatchKey(Canvas.FIRE, false);
                break;
        }
    }

    public boolean handleKey(int key, boolean longPress) {
        if (dismissable2) {
            if (key == Canvas.FIRE || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                onCode((short) 6);
                return false;
            }
        }
        if (key == Canvas.KEY_NUM0) {
            // The 0 key confirms only on the stop-navigation dialog, recognised by its title text.
            if ("Lopeta navigointi".equals(title)) {
                onCode((short) 6);
                return false;
            }
        }
        return super.handleKey(key, longPress);
    }
}
