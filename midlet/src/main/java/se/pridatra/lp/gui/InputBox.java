package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.widget.ActionHandler;

/**
 * InputBox presents a full screen text entry box, with a 'cancel' and 'accept'
 * button.
 */

public class InputBox extends TextBox implements CommandListener {

    private ActionHandler owner = null;

    private short requestCode = 0;

    // the commands are not re-added for this accept label
    private String lastLabel = "tmp";

    private String alertText = null;

    private ActionCommand[] commands = null;

    public InputBox () {
        super ("title", "text", 40, TextField.ANY);

        setCommandListener (this);

    }

    /*
     * Show an input box, accepting one line of text.
     * @param text pre-filled if non-null
     * @param alertText shown when the text is empty, or null to accept empty text
     */
    public void show (final ActionHandler owner, final short requestCode,
                      final String title, final int type, final int maxLength,
                      final String acceptCommand,
                      final String alertText,
                      final String text)
    {
        this.owner = owner;
        this.requestCode = requestCode;
        this.alertText = alertText;

        setTitle (title);
        setMaxSize (maxLength);

        // Text is cleared before the constraints change, so the old content never has to satisfy
        // the new type.
        if (getConstraints () != type) {
            setString ("");
            setConstraints (type);
        }

        // TextBox.setString throws IllegalArgumentException if the text exceeds maxLength or
        // breaks the constraints.
        setString (text == null ? "" : text);
        getCaretPosition ();

        // set up the commands
        if (!lastLabel.equals(acceptCommand)) {

            if (commands == null) {
                // The third slot stays null and is skipped when commands are added.
                commands = new ActionCommand[3];

                commands[0] = ActionCommand.create (
                    StringTable.strings[157],                  // cancel
                    (short) 7, 1, true, Command.BACK);

                commands[1] = ActionCommand.create (
                    acceptCommand, (short) 6,
                    1, true, Command.OK);

            } else {
                // Old commands are removed before re-adding, so none appears twice.
                for (int i = 0; i < commands.length; ++i) {
                    removeCommand (commands[i]);
                }

                commands[1] = ActionCommand.create (
                    acceptCommand, (short) 6,
                    1, true, Command.OK);
            }

            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    addCommand (commands[i]);
                }
            }

            lastLabel = acceptCommand;
        }

        Lightpilot.instance.display.setCurrent (this);
    }

    /*
     * process the inputbox select events, passing entered text
     * to the owner with the request code.
     */
    public void commandAction (final Command command, final Displayable d) {

        Command c = command;

        /* wrap foreign commands as ActionCommand */
        if (!(c instanceof ActionCommand) && c instanceof Command) {
            c = ActionCommand.create (
                c.getLabel (), (short) 6, c.getPriority (), true, c.getCommandType ());
        }

        try {
            ActionCommand cmd = (ActionCommand)c;

            if (cmd.actionCode == 6) {
                String newText = getString ();

                // if empty and not allowed, show alert and keep focus
                if (alertText != null && newText.trim ().length () == 0) {
                    Lightpilot.instance.display.setCurrent (new Alert (alertText));
                    return;
                }

                owner.onCommand (requestCode, newText);
            } else if (cmd.actionCode == 19) {
                // clear the text
                setString ("");
                // Returns without restoring the canvas, so editing continues.
                return;
            } else if (cmd.actionCode == 37) {
                Lightpilot.getView (0).onCode (
                    (short) 37);
            }
        } catch (Throwable t) {
            Lightpilot.logError ("commandAction", t);
        }

        // Cancel, accept, id 37 and caught errors all return to the main canvas.
        Lightpilot.instance.display.setCurrent (Lightpilot.currentCanvas ());
    }

}
