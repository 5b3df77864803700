package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Callback;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextBlock;

/**
 * Shows either a prepared TextBlock or plain text with one command. On any command it returns to
 * nextScreen, or to the main screen when nextScreen is null.
 */
public class TextScreen extends BaseWindow {
	private String text = null;
	private short commandCode = 0;
	private Callback callback = null;

	public TextScreen (String title, TextBlock content, BaseWindow parent) {
		super(1, title);
		nextScreen = parent;
		setContent(content, 0);
		wrap = false;
		refreshLayout();
		setCommand(Strings.strings[141], (short) 0);
	}

	public TextScreen (String title, String text, BaseWindow parent) {
		this(title, text, Strings.strings[141], (short) 0, null, parent);
	}

	public TextScreen (String title, String text, String cmdLabel, short cmdCode, Callback callback, BaseWindow parent) {
		super(1, title);
		this.text = text;
		this.nextScreen = parent;
		this.commandCode = cmdCode;
		this.callback = callback;
		// An empty text is set first. isModal then sets the width and the real text, and its
		// result is ignored here.
		setText("", 0);
		setCommand(cmdLabel, cmdCode);
		isModal();
		refreshLayout();
	}

	/**
	 * Each call recomputes the width and sets the text again when text is present.
	 */
	public boolean isModal() {
		if (text != null) {
			this.width = BaseWindow.computeWidth();
			setText(text, 0);
			return true;
		}
		else
			return false;
	}

	public boolean onKey (int keyCode, boolean longPress) {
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
					handleEvent((short) 47, null);
				}
				else
					handleEvent(commandCode, null);
				return false;
		}

		return super.onKey(keyCode, longPress);
	}

	public void handleEvent (short command, Object source) {
		switch (command) {
			case 47:
				Settings.gpsRestart = true;
				Lightpilot.restartGps();
				break;
			case 0:
				// Dismissing with 0 a screen whose command is 109 also sets pendingReset.
				if (commandCode == 109)
					Gps.pendingReset = true;
				break;
			case 22:
				handleKeyPress(8, false);
				return;
			case 109:
				Gps.pendingReset = true;
				break;
			case 62:
				Lightpilot.getScreen(0).handleEvent((short) 62, null);
				break;
			case 901:
				// Does nothing unless this screen is on top.
				if(Lightpilot.topScreen != this) return;
				break;
		}

		if (nextScreen != null)
			Lightpilot.showScreen(nextScreen);
		else
			Lightpilot.showMainScreen();

		clearControls();

		// The callback runs after navigation and only for the screen's own command.
		if (callback != null && command == commandCode) callback.handleEvent(command, null);
	}
}
