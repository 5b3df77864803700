/*
 * A two-button modal dialog that turns button commands and key presses into caller-supplied
 * command codes and passes the chosen code to a Listener. The constructor stores the codes and the
 * follow-up dialog, adds the buttons and text, then draws. When a command arrives, onCode first
 * shows the follow-up dialog, or clears this one when there is none, and only then forwards the
 * mapped code, so the listener runs after this dialog is gone.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.NavigationUtils;

public class DialogFrame extends DialogScreen {
    /**
     * When true, any key for which NavigationUtils.digitPrefix returns non-null confirms like the
     * OK button.
     */
    public boolean keysEnabled = true;
    /**
     * When false, the back key 268435205 is consumed without dismissing the dialog.
     */
    public boolean canGoBack = true;
    public Object payload = null;

    private Listener callback;
    private short okCommand;
    private short altCommand;
    private short defaultCommand;
    private short extraCommand;

    /**
     * A value of -1 for altCmd or defaultCmd means the listener gets nothing in that case;
     * nxtFrame, if non-null, is shown once this dialog closes.
     */
    public DialogFrame(String title, String text, String ok, String alt,
            Listener resultTarget, short resultCmd, short altCmd,
            short defaultCmd, DialogScreen nxtFrame) {
        super(2, title);

        this.text = text;
        callback = resultTarget;
        okCommand = resultCmd;
        altCommand = altCmd;
        defaultCommand = defaultCmd;
        parentDialog = nxtFrame;
        closable = false;
        addMessage("", 0);

        // The two buttons emit 6 and 7, which onCode maps to okCommand and altCommand.
        addButtons(ok, (short) 6, alt, (short) 7);

        layoutText();

        updateDisplay(false);
    }

    private String text = null;

    /**
     * Returns false and changes nothing when there is no text.
     */
    public boolean layoutText() {
        if (text != null) {
            width = DialogScreen.defaultWidth();
            addMessage(text, 0);
            return true;
        }

        return false;
    }

    public void paintExtra(Graphics g) {
    }

    public void onCode(short cmd) {
        // Command 22 is replayed as key 8 so that the base class's key handling deals with it.
        if (cmd == 22) {
            dispatchKey(8, false);
            return;
        }

        // Ignore 901 once another dialog has replaced this one.
        if (cmd == 901) {
            if (Lightpilot.currentDialog != this)
                return;
        }

        // With OK code 47, the alternate button and command 0 send 37 to view 0 and return without
        // dismissing this dialog here.
        if ((cmd == 7 || cmd == 0)
                && okCommand == 47) {
            Lightpilot.getView(0).onCode((short) 37);
            return;
        }

        // Dismissal runs before the callback, so a dialog that the callback opens is not replaced
        // by this step.
        if (parentDialog != null)
            Lightpilot.showDialog(parentDialog);
        else
            Lightpilot.clearDialog();

        switch (cmd) {
        case 6:
            callback.onCode(okCommand);
            break;

        case 7:
            if (altCommand != -1)
                callback.onCode(altCommand);
            break;

        case 163:
            callback.onCode(extraCommand);
            break;
        // Every other command, including 0 from the back key, maps to defaultCommand.
        default:
            if (defaultCommand != -1)
                callback.onCode(defaultCommand);
            break;
        }
    }

    public boolean handleKey(int code, boolean repeated) {
        // Key 0 confirms only when the title equals string 176.
        if (code == Canvas.KEY_NUM0 && StringTable.strings[176].equals(title)) {
            onCode((short) 6);
            return false;
        } else if (code == 268435203 || code == Canvas.FIRE || (keysEnabled && NavigationUtils
                        .digitPrefix(code) != null)) {
            onCode((short) 6);
            return false;
        } else if (code == 268435204) {
            onCode((short) 7);
            return false;
        } else if (code == 268435205) {
            // The back key is consumed either way; it closes the dialog only when canGoBack is
            // set.
            if (canGoBack)
                onCode((short) 0);
            return false;
        }

        return super.handleKey(code, repeated);
    }
}
