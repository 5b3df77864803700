package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextBlock;

/**
 * Shows either a prepared TextBlock or plain text with one command. On any command it returns to
 * parentDialog, or clears the dialog when parentDialog is null.
 */
public class TextScreen extends DialogScreen {
	private String text = null;
	private short commandCode = 0;
	private Listener callback = null;

	public TextScreen (String title, TextBlock content, DialogScreen parent) {
		super(1, title);
		parentDialog = parent;
		addMessageBox(content, 0);
		this.title = null;
		updateDisplay(false);
		menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[151], (short) 0, 1, true, 4) };
	}

	public TextScreen (String title, String text, DialogScreen parent) {
		this(title, text, StringTable.strings[151], (short) 0, null, parent);
	}

	public TextScreen (String title, String text, String cmdLabel, short cmdCode, Listener callback, DialogScreen parent) {
		super(1, title);
		this.text = text;
		this.parentDialog = parent;
		this.commandCode = cmdCode;
		this.callback = callback;
		// An empty text is set first. isModal then sets the width and the real text, and its
		// result is ignored here.
		addMessage("", 0);
		menuItems = new ActionCommand[] { ActionCommand.create(cmdLabel, cmdCode, 1, true, 4) };
		isModal();
		updateDisplay(false);
	}

	/**
	 * Each call recomputes the width and sets the text again when text is present.
	 */
	public boolean isModal() {
		if (text != null) {
			this.width = DialogScreen.defaultWidth();
			addMessage(text, 0);
			return true;
		}
		else
			return false;
	}

	public boolean handleKey (int keyCode, boolean longPress) {
		switch (keyCode) {
			case 8:
			// These keys fire the screen's own command. For command 47, key 268435205 is swallowed
			// with no action.
			case 268435203:
			case 268435204:
			case 268435205:

				if (commandCode == 47) {
					if (keyCode == 268435205)
						return false;
					onCode((short) 47);
				}
				else
					onCode(commandCode);
				return false;
		}

		return super.handleKey(keyCode, longPress);
	}

	public void onCode (short command) {
		switch (command) {
			case 47:
				Settings.showLabels = true;
				Lightpilot.saveSettings();
				break;
			case 0:
				// Dismissing with 0 a screen whose command is 109 also sets PositionTracker.enabled.
				if (commandCode == 109)
					PositionTracker.enabled = true;
				break;
			case 22:
				dispatchKey(8, false);
				return;
			case 109:
				PositionTracker.enabled = true;
				break;
			case 62:
				Lightpilot.getView(0).onCode((short) 62);
				break;
			case 901:
				// Does nothing unless this screen is on top.
				if(Lightpilot.currentDialog != this) return;
				break;
		}

		if (parentDialog != null)
			Lightpilot.showDialog(parentDialog);
		else
			Lightpilot.clearDialog();

		dispose();

		// The callback runs after navigation and only for the screen's own command.
		if (callback != null && command == commandCode) callback.onCode(command);
	}
}
