package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.DialogCallback;

/**
 * Special TextBox subclass that can be reused by setting the title etc. instead of
 * creating a new instance every time.
 */
public class InputBox extends TextBox implements CommandListener
{
	/** The object which wants the result from an entered dialog. */
	private DialogCallback listener = null;

	/** The result ID of this field. */
	private short commandId = 0;

	/** OK label for which the commands are left unchanged. */
	private String defaultText = "tmp";

	/** The cancel, OK and clear commands. */
	private Command[] commands = null;

	/** Constructor that creates the dialog. */
	public InputBox()
	{
		// The title, text and size are placeholders that showInput() replaces.
		super("title", "text", 40, TextField.ANY);
		setCommandListener(this);
	}

	/**
	 * Show a dialog and notify the listener object of any entered values.
	 * 
	 * @param listener
	 *          The object that will receive the entered values.
	 * @param returnId
	 *          The result ID of this dialog. This allows an object to have multiple
	 *          dialogs "open" at the same time.
	 * @param title
	 *          The title of the dialog.
	 * @param inputType
	 *          Constants for field type, e.g. ANY or NUMBERS.
	 * @param maxSize
	 *          The maximum field length.
	 * @param defaultValue
	 *          The label of the OK command.
	 * @param savedValue
	 *          The initial text of the field.
	 */
	public void showInput(DialogCallback listener, short returnId, String title, int inputType, int maxSize, String defaultValue,
	    String savedValue)
	{
		// remember the completion handler
		this.listener = listener;
		this.commandId = returnId;

		// set input text options
		setTitle(title);
		// The size and constraints are set before setString(), so the saved value is checked
		// against the new limits. An over-long value throws.
		setMaxSize(maxSize);
		if (getConstraints() != inputType)
			setConstraints(inputType);
		setString(savedValue);

		// set the OK label and add the cancel and clear commands
		if (!defaultText.equals(defaultValue))
		{
			// Cancel and Clear are made once and reused. OK is recreated because a Command's label
			// cannot change. Removing all three first keeps them from being added twice.
			if (commands == null)
			{
				commands = new Command[3];
				commands[0] = MenuCommand.createFull("Avbryt", (short) 7, 1, true, 2);
				commands[2] = MenuCommand.createFull("Rensa", (short) 19, 2, true, 8);
			}
			else
			{
				for (int i = 0; i < commands.length; i++)
					removeCommand(commands[i]);
			}
			commands[1] = MenuCommand.createFull(defaultValue, (short) 6, 1, true, 4);
			for (int i = 0; i < commands.length; i++)
				addCommand(commands[i]);
		}
		Lightpilot.instance.display.setCurrent(this);
	}

	/**
	 * Command listener implementation. Hides the dialog and notifies the listener
	 * when OK is pressed; the clear command only empties the field.
	 * 
	 * @param command
	 *          The input box's command, which triggered the event.
	 * @param displayable
	 *          See above.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		try
		{
			// pass the entered text on OK, clear the text on clear, otherwise just close
			MenuCommand menuCommand = (MenuCommand) command;
			// OK passes the text with the caller's result ID. Clear empties the field and keeps
			// the box open by returning early. Any other command closes the box without a
			// callback. A failing listener is logged and the box still closes.
			if (menuCommand.commandId == 6)
				listener.onDialogResult(commandId, getString());
			else if (menuCommand.commandId == 19)
			{
				setString("");
				return;
			}
		}
		catch (Throwable e)
		{
			Lightpilot.logError("commandAction", e);
		}
		Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas()); // return to the canvas
	}
}
