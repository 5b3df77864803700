/*
 * Shows a dialog with a title, a body and one command button, and closes it by returning to a
 * given screen or closing the dialog. Some command codes first set a flag or call into other parts
 * of the application.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.TextBlock;

/** A class for reporting messages to the user, with a single confirming button. */
public class MessageDialog extends DialogScreen {
	/**
	 * Code of the button; the TextBlock constructor leaves it 0, and onCommand checks it for 109
	 * when code 0 arrives.
	 */
	private int command = 0;
	
	/** Creates a new MessageDialog with an OK button, returning to the given screen when
	 * closed. */
	public MessageDialog(String title, TextBlock body, DialogScreen returnScreen) {
		super(1, title);
		
		this.returnScreen = returnScreen;
		setBody(body, 0);
		String command = "OK";
		short code = 0;
		commands = new Command2[1];
		commands[0] = Command2.create(command, code, 1, true, 4);
		showHeader = false;
		// On devices with soft keys the button is also added as a selectable item.
		if (Lightpilot.hasSoftKeys()) {
			addItem(command, code);
		}
		refresh();
	}
	
	/** Creates a new MessageDialog with an OK button, returning to the given screen when
	 * closed. */
	public MessageDialog(String title, String body, DialogScreen returnScreen) {
		this(title, body, "OK", (short) 0, returnScreen);
	}
	
	public MessageDialog(String title, String body, String command, short code, DialogScreen returnScreen) {
		super(1, title);
		
		this.returnScreen = returnScreen;
		this.command = this.command = code;
		setBody(body, 0);
		commands = new Command2[1];
		commands[0] = Command2.create(command, code, 1, true, 4);
		showHeader = false;
		if (Lightpilot.hasSoftKeys()) {
			addItem(command, code);
		}
		refresh();
	}
	
	public boolean handleKeyPress(int code, boolean firstEvent) {
		switch (code) {
			case 8:
			case 268435203:
			case 268435204:
			case 268435205:
				// These four keys are consumed here by returning false, and close the dialog only
				// while showHeader is set.
				if (showHeader) {
					onCommand((short) 0);
				}
				return false;
		}
		return super.handleKeyPress(code, firstEvent);
	}
	
	public void onCommand(short command) {
		switch (command) {
			case 0:
				if (this.command == 109) {
					Gps.exitRequested = true;
				}
				break;
			case 22: {
				// Forwards key 8 and returns without closing the dialog.
				handleKey(8, false);
				return;
			}
			case 47:
				Settings.ignoreWarnings = true;
				Lightpilot.reset();
				break;
			case 62:
				Lightpilot.getScreen(0).onCommand((short) 62);
				break;
			case 109:
				Gps.exitRequested = true;
				break;
			case 901:
				// Ignored unless this dialog is the active one.
				if (Lightpilot.activeDialog != this) {
					return;
				}
				break;
		}
		// Every case that reaches here closes the dialog, by showing returnScreen when set or by
		// closing it otherwise.
		if (returnScreen != null) {
			Lightpilot.showScreen(returnScreen);
		} else {
			Lightpilot.closeDialog();
		}
		onShow();
	}
}
