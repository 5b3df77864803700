/*
 * Small dialog that shows either a prepared TextBlock with an OK item or a message with one
 * button. Confirm keys and commands apply a side effect chosen by the command id, then return to
 * the parent dialog, or clear dialogs, and dispose this one.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.TextBlock;

public class InfoPopup extends DialogScreen {

    private String message = null;
    private int command = 0;

    public InfoPopup(String text, TextBlock textLayout, DialogScreen parent) {
        super(1, text);

        parentDialog = parent;
        addMessageBox(textLayout, 0);
        closable = false;
        updateDisplay(false);
        menuItems = new ActionCommand[] { ActionCommand.create("OK", (short) 0, 1, true, 4) };
    }

    public InfoPopup(String title, String message, DialogScreen parent) {
        this(title, message, "OK", (short) 0, parent);
    }

    public InfoPopup(String title, String message, String rightCommnd, short rightCommandId, DialogScreen parent) {
        super(1, title);

        this.message = message;
        parentDialog = parent;
        command = rightCommandId;
        // isModal sets the message at the available width.
        isModal();
        addButton(rightCommnd, rightCommandId);
        updateDisplay(false);
    }

    /**
     * Also lays out the message at the default width; true only for the message constructors,
     * since the TextBlock one leaves message null.
     */
    public boolean isModal() {
        if (message != null) {
            width = defaultWidth();
            addMessage(message, 0);
            return true;
        }
        return false;
    }

    public boolean handleKey(int key, boolean repeat){
        switch (key) {
            case 8:
            case 268435203:
            case 268435204:
            case 268435205:
                // With command 47 this key is ignored and the popup stays open; the other listed
                // keys confirm 47.
                if (command == 47){
                    if (key == 268435205){
                       return false;
                    }
                    onCode((short) 47);
                }else{
                  onCode((short) 0);
                }
                return false;
        }
        return super.handleKey(key, repeat);
    }

    public void onCode(short commandId) {
        switch (commandId){
            case 47:{
                Settings.showLabels = true;
                Lightpilot.saveSettings();
                //return to parent
                break;
            }
            case 62: {
                Lightpilot.getView(0).onCode(commandId);
                break;
            }
            case 109: {
                PositionTracker.enabled = true;
                break;
            }
            case 22: {
                dispatchKey(8, false);
                return;
            }
            // Closes only if this popup is the current dialog; otherwise it returns without
            // disposing.
            case 901:
                if (Lightpilot.currentDialog != this) {
                    return;
                }
                break;
            case 0:
                // Plain OK on a popup built with command 109 enables tracking just as command 109
                // does.
                if (command == 109) {
                    PositionTracker.enabled = true;
                }
                break;
        }

        // Every case except 22 and a skipped 901 ends here.
        if (parentDialog != null) {
            Lightpilot.showDialog(parentDialog);
        } else {
            Lightpilot.clearDialog();
        }
        dispose();
    }

}
