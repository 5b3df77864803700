/*
 * Shows a popup with a title, a message and one confirming soft key, plus a matching button on
 * touch screens. Each constructor fills the body, sets the command, disables dismissal and packs
 * the popup. onCommand runs side effects for certain codes, then returns to the parent panel or
 * closes the popup.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.TextBlock;

public class MessageDialog extends PopupPanel 
{	
	/**
	 * Command given to the three-argument constructor, so closing with 0 still sets
	 * GpsTracker.active when it is 109; the TextBlock constructor leaves it at 0.
	 */
	private int commandCode = 0;

	public MessageDialog(String title, TextBlock text, PopupPanel panelInput)
	{
		super(1, title);
		
		parentPanel = panelInput;
		
		addTextBox(text, 0);

		commands = new MenuCommand[1];
		commands[0] = MenuCommand.create("Ok", (short) 0, 1, true, 4);
		
		// While false, the selection and soft-key codes in keyPressed are consumed without effect.
		dismissable = false;
		
		if( Lightpilot.isTouchScreen() )
			addButton("Ok", (short) 0);
		
		pack();
	}

	public MessageDialog(String title, String text, PopupPanel panelInput)
	{
		this(title, text, "Ok", (short) 0, panelInput);
	}
	
	public MessageDialog(String title, String text, String softKey, short command, PopupPanel panelInput)
	{
		super(1, title);
		
		parentPanel = panelInput;
		commandCode = command;
		commandCode = command;
		
		addText(text, 0);

		commands = new MenuCommand[1];
		commands[0] = MenuCommand.create(softKey, command, 1, true, 4);
		
		dismissable = false;
		
		if( Lightpilot.isTouchScreen() )
			addButton(softKey, command);
		
		pack();
	}

	public boolean keyPressed(int keyDown, boolean holding) 
	{
		switch( keyDown )
		{
			// Dismiss on click when allowed
			case 8:
			case 268435203:
			case 268435204:
			case 268435205:
				if( dismissable )
					onCommand((short) 0);
				return false;
		}
		
		return super.keyPressed(keyDown, holding);
	}
		
	public void onCommand(short command) 
	{
		switch( command )
		{
		case 0:
			if( commandCode == 109 )
				GpsTracker.active = true;
			break;
		
		case 22:
			handleAction(8, false);
			// Returns early, so the dialog stays open and the selected widget is activated.
			return;
		
		case 47:
			Settings.startupConfirmed = true;
			Lightpilot.continueStartup();
			break;
		
		case 62:
			Lightpilot.getScreen(0).onCommand((short) 62); 
			break;
		
		case 109:
			GpsTracker.active = true;
			break;
		
		case 901:
			// Only the popup currently shown may close itself
			if( Lightpilot.activePopup != this )
				return;
			break;
		}
		
		if( parentPanel != null )
			Lightpilot.showPanel(parentPanel);
		else
			Lightpilot.closePopup();
		// onShow runs after the panel switch or popup close.
		onShow();
	}
}
