package se.pridatra.lp.gui;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.TextLayout;

public class MessageDialog extends Dialog {
	private int returnCode=0;
	/**
	 * Built from a ready layout, this dialog always uses command 0 for Ok.
	 */
	public MessageDialog(String title, TextLayout layout, Dialog backScreen) {
		super(1, title);
		returnTo = backScreen;
		setContent(layout, 0);
		commands = new MenuItem[1];
		commands[0] = MenuItem.create("Ok", (short) 0, 1, true, 4);
		// While false, back and the three special key codes do nothing.
		dismissable=false;
		if(Lightpilot.hasSoftKeys()) {
			addCommand("Ok", (short) 0);
		}
		layout();
	}
	public MessageDialog(String title, String text, Dialog backScreen) {
		this(title, text, "Ok", (short) 0, backScreen);
	}
	public MessageDialog(String title, String text, String okLabel, short okCommand, Dialog backScreen) {
		super(1, title);
		returnTo = backScreen;
		returnCode=okCommand;
			returnCode = okCommand;
			setText(text, 0);
		commands = new MenuItem[1];
		commands[0] = MenuItem.create(okLabel, okCommand, 1, true, 4);
		dismissable=false;
		if(Lightpilot.hasSoftKeys()) {
			addCommand(okLabel, okCommand);
		}
		layout();
	}
	public boolean handleKey(int key, boolean repeatEvent) {
		switch(key) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			if(dismissable)
				handleCommand((short) 0);
			return false;
		}
		return super.handleKey(key, repeatEvent);
	}
	
	public void handleCommand(short command) {
		switch(command) {
		case 0:
			// Command 0 also turns simulation on when the dialog was built with 109 as its ok
			// command.
			if(returnCode == 109) {
				GpsManager.gpsSimulation=true;
			}
			break;
		case 47:
			Config.exitConfirmed = true;
			Lightpilot.exitApp();
			break;
		case 62:
			Lightpilot.getScreen(0).handleCommand((short) 62);
			break;
		case 901:
			// Ignored once another dialog has become current.
			if(Lightpilot.currentDialog!=this) return;
			break;
		case 109:
			GpsManager.gpsSimulation=true;
			break;
		case 22:
			pressKey(8, false);
			// Returns without leaving the dialog.
			return;
		default:
		}
		// Every other command leaves the dialog, either to backScreen or by closing the menu.
		if(returnTo != null)
			Lightpilot.show(returnTo);
		else
			Lightpilot.closeMenu();
		updateCommands();
	}
}
