/*
 * Reuses one text box to collect text for a caller. showInput stores the target, its command id
 * and an optional empty-text message, sets up the box and its commands, and makes it current.
 * commandAction hands the entered text back and returns to the previous screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.CommandTarget;

public class TextInputScreen extends TextBox implements CommandListener {

    // Parameters.
    private CommandTarget listener = null;
    private short commandId = 0;
    private String lastLabel = "tmp";
    private String emptyMessage = null;

    private Command2[] commands = null;

    public TextInputScreen() {
        // Title, text, size and constraints here are placeholders; showInput resets each of them.
        super("title", "text", 40, 0);
        setCommandListener(this);
    }

    public void showInput(CommandTarget listener, short commandId, String title, int constraints, int maxLength,
                          String okLabel, String emptyMessage, String text) {
        // Save parameters.
        this.listener = listener;
        this.commandId = commandId;
        this.emptyMessage = emptyMessage;

        // Setup.
        setTitle(title);
        setMaxSize(maxLength);
        // The text is cleared before the constraints change, so old content cannot clash with the
        // new constraints; the new text is set afterwards.
        if (getConstraints() != constraints) {
            setString("");
            setConstraints(constraints);
        }
        setString(text);
        getCaretPosition();

        // Setup commands.
        if (!lastLabel.equals(okLabel)) {
            if (commands == null) {
                commands = new Command2[3];
                commands[0] = Command2.create("Annuleren", (short) 7, 1, true, Command.BACK);
                commands[2] = Command2.create("Wissen", (short) 19, 2, true, Command.ITEM);
            } else {
                for (int i = 0; i < commands.length; ++i) {
                    removeCommand(commands[i]);
                }
            }
            commands[1] = Command2.create(okLabel, (short) 6, 1, true, Command.OK);

            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    addCommand(commands[i]);
                }
            }
        }

        // Show screen.
        Lightpilot.midlet.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable d) {
        try {
            Command2 c = (Command2) command;

            // Blank input, such as three spaces, raises an alert only when an empty message was
            // given, and the screen stays.
            if (c.id == 6) {             // OK.
                String text = getString();
                if (emptyMessage != null && text.trim().length() == 0) {
                    Lightpilot.midlet.display.setCurrent(new Alert(emptyMessage));
                    return;
                }
                listener.onNameEntered(commandId, text);
            } else if (c.id == 19) {     // Clear.
                setString("");
                return;     // Stay on screen.
            } else if (c.id == 37) {
                Lightpilot.getScreen(0).onCommand((short) 37);
            }
        } catch (Throwable e) {
            Lightpilot.logError("commandAction", e);
        }
        // OK, cancel, id 37, unknown ids and caught errors all return to the previous displayable.
        Lightpilot.midlet.display.setCurrent(Lightpilot.getPreviousDisplayable());
    }

}
