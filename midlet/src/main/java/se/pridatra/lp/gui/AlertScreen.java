/*
 * A one-button alert dialog that reports its button command when the user confirms. Text given as
 * a String is laid out by reflow, while a prebuilt TextBlock is added once. On close, either form
 * returns to its parent dialog or clears the dialog, then disposes itself.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.TextBlock;

public class AlertScreen extends DialogScreen
{
    /**
     * Kept so reflow can rebuild the message. It is null for the TextBlock form, whose reflow then
     * does nothing.
     */
    private String text = null;
    private short returnCommand = 0;
    private Listener listener = null;
    
    public AlertScreen(String title, TextBlock msg, DialogScreen parent)
    {
        super(1, title);
        parentDialog = parent; addMessageBox(msg, 0);
        title = null;
        updateDisplay(false);
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[151], (short)0, 1, true, 4) };
    }
    
    public AlertScreen(String title, String text, DialogScreen parent)
    {
        this(title, text, StringTable.strings[151], (short)0, null, parent);
    }
    
    public AlertScreen(String title, String text, String button, short command, Listener lis, DialogScreen parent)
    {
        super(1, title);
        this.text = text;
        parentDialog = parent;
        returnCommand = command;
        listener = lis;
        
        addMessage("", 0);
        menuItems = new ActionCommand[] { ActionCommand.create(button, command, 1, true, 4) };  
        reflow(); updateDisplay(false);
    }
   
    public boolean reflow()
    {
        if (text != null)
        {
            height = 0;
            addMessage(text, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Key 8 and the three listed codes all fire returnCommand and report the key as not consumed.
     * When returnCommand is 47, the last code does nothing but still returns false.
     */
    public boolean handleKey(int key, boolean longPress)
    {    	
        switch (key) {
        case 8:
        case 268435203:
        case 268435204:
        case 268435205:
            if (returnCommand == 47)
            {
                if (key != 268435205)
                    onCode((short)47);
                else
                    return false;
            }
            else
                onCode(returnCommand);
            return false;
        default:
            return super.handleKey(key, longPress);
        }
    }

    /**
     * Runs the command's side effect, then closes: back to parentDialog if there is one, otherwise
     * clear the dialog, then dispose. The listener hears only returnCommand, so closing with 0 on
     * an alert whose button has another command notifies nobody.
     */
    public void onCode(short command) {
        switch (command) {
        case 0:
            // Closing with 0 an alert whose button is 109 still turns position tracking on.
            if (returnCommand == 109)
            {
            	PositionTracker.enabled = true;
            }
            break;
        case 22:
            // Dispatches key 8 again so handleKey fires returnCommand; the return stops a second
            // close.
            dispatchKey(8, false);
            return;
        case 47:
            Settings.showLabels = true;
            Lightpilot.saveSettings();
            break;
        case 62:
            Lightpilot.getView(0).onCode((short)62);
            break;
        case 109:
            PositionTracker.enabled = true;
            break;
        case 901:
            // Ignored unless this alert is the current dialog.
            if (Lightpilot.currentDialog != this)
                return;
            break;
        }
        if (parentDialog != null)
            Lightpilot.showDialog(parentDialog);
        else
            Lightpilot.clearDialog();
        dispose();
        if (listener != null && command == returnCommand)
            listener.onCode(command);
    }
}
