/*
 * A native text box reused for every text entry. show sets the title, limits, text and commands,
 * then makes the box current. commandAction passes the text to the owner with the target id on
 * command 6 and then returns to the current canvas. The command set is rebuilt only when the menu
 * label changes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.widget.ActionHandler;

public class TextInputScreen2 extends TextBox implements CommandListener {

	private ActionHandler owner = null;
	private short targetId = 0;
	/**
	 * The starting value "tmp" makes the first show build the commands, unless that show's label
	 * is also "tmp".
	 */
	private String lastCommandLabel = "tmp";
	private String errorMessage = null;
	private MenuCommand[] commandArray = null;
		
	public TextInputScreen2() {
		super("title", "text", 40, TextField.ANY);
		setCommandListener(this);
	}
	
	public void show(ActionHandler owner, short targetId, String labelText, int constraints, int maxSize, String menuLabel, String errorMessage, String textData) {
		this.owner = owner;
		this.targetId = targetId;
		this.errorMessage = errorMessage;
		setTitle(labelText);
		setMaxSize(maxSize);
		// The text is cleared before the constraints change and the new text is set afterwards, so
		// the new text is checked against the new constraints.
		if (getConstraints() != constraints) {
			// clear the text before changing constraints
			setString("");
			setConstraints(constraints);
		}
		setString((textData == null) ? "" : textData);
		getCaretPosition();
		if (!lastCommandLabel.equals(menuLabel)) {
			if (commandArray == null) {
				// Slot 0 holds the text 167 command with id 7, and slot 1 holds the menu label
				// with id 6. Slot 2 stays null and the loop below skips it.
				commandArray = new MenuCommand[3];
				commandArray[0] = MenuCommand.create(TextTable.texts[167], (short) 7, Command.SCREEN, 2);
				commandArray[1] = MenuCommand.create(menuLabel, (short) 6, Command.SCREEN, 4);
			} else {
				for (int i = 0; i < commandArray.length; i++) {
					removeCommand(commandArray[i]);
				}
				commandArray[1] = MenuCommand.create(menuLabel, (short) 6, Command.SCREEN, 4);
			}
			for (int i = 0; i < commandArray.length; i++) {
				if (commandArray[i] != null) {
					addCommand(commandArray[i]);
				}
			}
			lastCommandLabel = menuLabel;
		}
		Lightpilot.instance.display.setCurrent(this);
	}

	/**
	 * Handle textbox events.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Any plain Command is wrapped with id 6, so it acts like the confirm command.
		if (!(command instanceof MenuCommand) && command instanceof Command) {
			Command cmd = command;
			command = MenuCommand.create(cmd.getLabel(), (short) 6, cmd.getPriority(), cmd.getCommandType());
		}
		try {
			MenuCommand menuCmd = (MenuCommand) command;
			if (menuCmd.commandId == 6) {
				String newText = getString();
				// When errorMessage is set, text that is blank after trimming shows an Alert,
				// keeps the box open and does not reach the owner.
				if (errorMessage != null && newText.trim().length() == 0) {
					Alert message = new Alert(errorMessage);
					Lightpilot.instance.display.setCurrent(message);
					return;
				}
				owner.onCommand(targetId, newText);
			} else if (menuCmd.commandId == 19) {
				// Id 19 clears the field and stays on the text box.
				setString("");
				return;
			} else if (menuCmd.commandId == 37) {
				Lightpilot.getView(0).onCode((short) 37);
			}
		} catch (Throwable t) {
			// After an error is logged, control still returns to the canvas below.
			Lightpilot.logError("commandAction", t);
		}
		// back to the previous screen
		Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
	}
}
