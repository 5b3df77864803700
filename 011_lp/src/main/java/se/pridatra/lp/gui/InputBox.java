/*
 * Reuses one MIDP TextBox for single-line input. show sets the caller, title, size, constraints
 * and starting text, rebuilds the commands only when the action label changes, and makes the box
 * current. commandAction then checks the text and passes it to the handler, clears the box, or
 * forwards an event. It then returns to the app's current displayable unless it returned early.
 * show must run before any command fires, since it sets handler.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.widget.MenuHandler;

/* A TextBox for entering one line of text.
 */
public class InputBox
		extends TextBox
		implements CommandListener
{
	private MenuHandler handler = null;
	private short actionId = 0;
	/**
	 * Starts as "tmp" so the first show builds the commands unless its action label equals that.
	 */
	private String lastAct = "tmp";
	private String emptyError = null;
	private MenuCommand[] commands = null;

	public InputBox()
	{
		// Holds at most 40 characters with constraints 0 (TextField.ANY) until show changes them.
		super("title", "text", 40, 0);
		setCommandListener(this);
	}

	public void show(final MenuHandler handler, final short actionId, final String title, final int constraints, final int maxSize, final String action, final String emptyError, final String prevInput)
	{
		this.handler = handler;
		this.actionId = actionId;
		this.emptyError = emptyError;
		setTitle(title);
		setMaxSize(maxSize);
		if (getConstraints() != constraints)
		{
			// Empty the box when the kind of text changes.
			setString("");
			setConstraints(constraints);
		}
		setString(prevInput != null ? prevInput : "");
		getCaretPosition();
		if (!lastAct.equals(action))
		{
			if (commands == null)
			{
				// The third slot stays null, and the add loop below skips it.
				commands = new MenuCommand[3];
				commands[0] = MenuCommand.newCommand(Strings.texts[147], (short)7, 1, 2);
				commands[1] = MenuCommand.newCommand(action, (short)6, 1, 4);
			}
			else
			{
				// The old commands are removed before the action command is replaced, so each
				// appears only once.
				for (int i=0; i < commands.length; ++i)
					removeCommand(commands[i]);
				commands[1] = MenuCommand.newCommand(action, (short)6, 1, 4);
			}
			for (int i=0; i < commands.length; ++i)
				if (commands[i] != null)
					addCommand(commands[i]);
			lastAct = action;
		}
		Lightpilot.instance.display.setCurrent(this);
	}

	// Implementation of CommandListener:

	public void commandAction(final Command cmd, final Displayable s)
	{
		try
		{
			final MenuCommand c = (MenuCommand)cmd;
			if (c.commandId == 6)
			{
				final String str = getString();
				// Only when emptyError is given, text of only spaces is refused with an alert and
				// the box stays open.
				if (emptyError != null)
					if (str.trim().length() == 0)
					{
						Alert a = new Alert(emptyError);
						Lightpilot.instance.display.setCurrent(a);
						return;
					}
				handler.onTextEntered(actionId, str);
			}
			else if (c.commandId == 19)
			{
				// Returns early so the box stays on screen after clearing.
				setString("");
				return;
			}
			else if (c.commandId == 37)
			{
				Lightpilot.getScreen(0).handleEvent((short)37, null);
			}
		}
		catch (final Throwable e)
		{
			Lightpilot.logError("commandAction", e);
		}
		// Reached after a submit, the event-37 command, other commands and caught errors alike.
		Lightpilot.instance.display.setCurrent(Lightpilot.getCurrentDisplayable());
	}
}
