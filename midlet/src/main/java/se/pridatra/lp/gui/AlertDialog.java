/*
 * Shows a modal message with two commands and passes the chosen command code to a Listener. Before
 * notifying the listener, it shows the chained parent dialog or clears the current one. Keys are
 * mapped to choices: FIRE and, while keysEnabled is set, digit keys confirm, and three soft key
 * codes mean confirm, cancel and back. An okCommand of 47 is handled apart: cancel or back then
 * goes to view 0 as 37 instead of to the listener.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.UiUtil;

public class AlertDialog extends DialogScreen {
    private String     text = null;

    private Listener   listener; // Receives the chosen command.
    private short      okCommand;
    private short      cancelCommand;
    private short      extraCommand;
    private short      helpCommand;
    public  boolean    keysEnabled = true;
    public  boolean    closeOnBack = true;
    
    public Object      payload = null;

    /**
     * The two menu items send 6 and 7 to onCode. Any other event sends extraCommand, unless that
     * is -1.
     */
    public AlertDialog(String title, String text, String okName, String cancelName,
            Listener listener, short okCommand, short cancelCommand, short extraCommand,
            DialogScreen nextScreen) {
        super(2, title);
        this.text = text;
        this.listener = listener;
        this.okCommand = okCommand;
        this.cancelCommand = cancelCommand;
        this.extraCommand = extraCommand;
        this.parentDialog = nextScreen;
        closable = false;

        addMessage("", 0);
        menuItems = new ActionCommand[] { ActionCommand.create(okName, (short) 6, 1, true, 4), ActionCommand.create(cancelName, (short) 7, 2, true, 8) };
        
        isModal();
        updateDisplay(false);
    }
    
    /**
     * Sets the width and adds the text as a message; it returns true only when there is a text.
     */
    public boolean isModal() {
        if (text != null) {
            width = DialogScreen.defaultWidth();
            addMessage(text, 0);
            return true;
        }
        return false;
    }
    
	public void paintExtra(Graphics g) {}
    
    /**
     * Event 22 becomes key 8. Event 901 is ignored unless this is the current dialog.
     */
    public void onCode(short event) {
        if (event == 22) {
            dispatchKey(8, false);
            return;
        }
        
    	if (event == 901 && Lightpilot.currentDialog != this)
    	    return; // Another window is active.
        
        if ((event == 7 || event == 0) && okCommand == 47)
        {
            Lightpilot.getView(0).onCode((short) 37);
        } else {
            // The dialog is replaced before the listener runs, so a dialog the listener opens is
            // not overwritten.
            if (parentDialog != null)
                Lightpilot.showDialog(parentDialog);
            else
                Lightpilot.clearDialog();
            switch (event) {
            case 6:
                listener.onCode(okCommand);
                break;
            case 7:
                if (cancelCommand != -1)
                    listener.onCode(cancelCommand);
                break;
            case 163:
                listener.onCode(helpCommand);
                break;
            default:
                if (extraCommand != -1)
                    listener.onCode(extraCommand);
            }
        }
    }

    public boolean handleKey(int keyCode, boolean down) {
        // FIRE always confirms, and so do digit keys while keysEnabled. KEY_NUM0 confirms only on
        // the dialog titled with text 165. Back is consumed even when closeOnBack is false.
        if (keyCode != Canvas.FIRE
        && ( !keysEnabled || UiUtil.digitOrNull(keyCode) == null) ) {
            if (keyCode == Canvas.KEY_NUM0 && StringTable.strings[176].equals(this.title)) {
                onCode((short) 6);
                return false;
            }
            else if (keyCode == 268435203) {
                onCode((short) 6);
                return false;
            } else if (keyCode == 268435204) {
                onCode((short) 7);
                return false;
            } else if (keyCode == 268435205) {
                if (closeOnBack)
                    onCode((short) 0);
                return false;
            }
            return super.handleKey(keyCode, down);
        }
        onCode((short) 6);
        return false;
    }
}
