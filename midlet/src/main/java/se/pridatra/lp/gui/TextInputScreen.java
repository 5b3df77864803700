/*
 * Reusable MIDP TextBox that collects text and hands it to an ActionHandler's onCommand together
 * with the action code passed to show. show must run before any command arrives, because it sets
 * the listener, action and error message. Cancel and Clear are created once, while the OK command
 * is rebuilt with the given label. After any command other than Clear or a rejected blank entry,
 * the display returns to the current canvas.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ActionHandler;

/**
 * Full-screen text input that passes the entered text back to an ActionHandler.
 */
public class TextInputScreen extends TextBox implements CommandListener {
	
	private ActionHandler listener = null;
	private short action = 0;
	private String defaultLabel = "tmp";
	private String errorMessage = null;
	
	private ActionCommand[] commands = null;
	
	public TextInputScreen() {
		super("title", "text", 40, TextField.ANY);
		super.setCommandListener(this);
	}
	
	public void show(ActionHandler listener, short action, String title, int type, int maxLength, String commandLabel, String error, String value) {
		this.listener = listener;
		this.action = action;
		this.errorMessage = error;

		super.setTitle(title);
		super.setMaxSize(maxLength);
		
		// The text is cleared before the constraints change, so the old contents never have to
		// satisfy the new input type.
		if (super.getConstraints() != type) {
			super.setString("");
			super.setConstraints(type);
		}

		// MicroEmulator's TextBox refuses the null that MIDP takes as empty.
		super.setString(value == null ? "" : value);
		super.getCaretPosition();
		
		boolean updateCommands = !defaultLabel.equals(commandLabel);
		if (updateCommands) {
			if (commands == null) {
				// Slot 1 stays empty here and receives the OK command below; on later calls all
				// old commands are removed first.
				commands = new ActionCommand[3];
				commands[0] = ActionCommand.create("Avbryt", (short) 7, 1, true, Command.BACK);
				commands[2] = ActionCommand.create("Rensa", (short) 19, 2, true, Command.ITEM);
				
			} else {
				for (int i = 0; i < commands.length; i++) {
					super.removeCommand(commands[i]);
				}
			}
			
			
			commands[1] = ActionCommand.create(commandLabel, (short) 6, 1, true, Command.OK);
			for (int i = 0; i < commands.length; i++) {
				if (commands[i] != null) {
					super.addCommand(commands[i]);
				}
			}
		}
		
		Lightpilot.instance.display.setCurrent(this);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		try {
			ActionCommand com = (ActionCommand)command;
			if (com.actionCode == 6) {//Return the result
				String value = super.getString();
				// When an error message was given, blank or whitespace-only input shows an alert
				// and keeps the screen.
				if (errorMessage != null && value.trim().length() == 0) {
					Lightpilot.instance.display.setCurrent(new Alert(errorMessage));
					return;
				} else {
					// The handler receives the text untrimmed.
					listener.onCommand(action, value);
				}
				
			} else if (com.actionCode == 19) {//Erase
				// Clear empties the field and stays on this screen.
				super.setString("");
				return;
				
			} else if (com.actionCode == 37){
				Lightpilot.getView(0).onCode((short) 37);
			}
		} catch (Throwable t) {
			// Any failure is logged, and the display still returns to the canvas.
			Lightpilot.logError("commandAction", t);
		}
		Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
	}
}
