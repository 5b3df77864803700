/*
 * Runs a full-screen lcdui TextBox for editing a StringValue and returns to the screen that was
 * showing before. run() saves the current Displayable, fills the box from the title and text
 * sources, and adds accept and cancel commands with this object as listener. commandAction()
 * writes the box contents back to the text source only for an OK-type command. Any command then
 * restores the saved screen, so run() must come before commandAction(). Because the text source is
 * shared with the field that created the dialog, an accepted edit shows up there on its next read.
 */
package com.bridato.keyboard;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.a.stringvalue.MutableStringValue;
import com.bridato.snc.a.stringvalue.StringValue;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.ui.command.Action;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A javax.microedition.lcdui.TextBox is used as dialog for text entry.
 */
final class TextEntryDialog
implements Action, CommandListener
{
	private final StringValue textSource;
	private final StringValue titleSource;
	private Displayable previousDisplayable = null;
	private boolean dismissed = false;
	private int maxSize = -1;

	TextEntryDialog(String title, StringValue source)
	{
		// The fixed title is wrapped as a StringValue so that title and text are both read through
		// the same interface when run() executes.
		this(new MutableStringValue(title), source);
	}

	private TextEntryDialog(StringValue titleSource, StringValue textSource)
	{
		this.textSource = textSource;
		this.titleSource = titleSource;
	}

	public final void run()
	{
		// Saved so commandAction can put this screen back once the dialog is dismissed.
		previousDisplayable = Display.getDisplay(PlatformRequester.getInstance().getMidlet()).getCurrent();
		String title = titleSource.getValue();
		String text = textSource.getValue();
		// A negative maxSize means no limit was given, so the box capacity falls back to 2000
		// characters. An lcdui TextBox throws IllegalArgumentException when the initial text is
		// longer than this capacity.
		int size = (maxSize < 0) ? 2000 : maxSize;
		Displayable displayable = new TextBox(title, text, size, TextField.ANY);
		// commandAction relies on Command.OK to tell accept apart.
		displayable.addCommand(new Command(Localisation.translate("command.accept"), Command.OK, 0));
		displayable.addCommand(new Command(Localisation.translate("command.cancel"), Command.CANCEL, 0));
		displayable.setCommandListener(this);
		setDisplayable(displayable);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Only the OK-type accept command writes back; cancel leaves the source unchanged.
		if (command.getCommandType() == Command.OK)
		{
			StringValue target = textSource;
			TextBox textBox = (TextBox) displayable;
			target.setValue(textBox.getString());
		}
		setDisplayable(previousDisplayable);
		// Cleared so a later run() saves a fresh screen.
		previousDisplayable = null;
	}

	private static void setDisplayable(Displayable displayable)
	{
		Display.getDisplay(PlatformRequester.getInstance().getMidlet()).setCurrent(displayable);
	}
}
