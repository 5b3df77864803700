/*
 * Shows a one-command message panel holding either a RichText or a plain string. Confirm keys run
 * the panel's command, then the panel returns to its parent panel or closes the current form. The
 * callback hears only the command the panel was built with. Some commands also change settings or
 * tracking on the way out.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.RichText;

public class MessageScreen extends TitledPanel {
	private String text3 = null;
	private short command = 0;
	private Listener callback = null;


	public MessageScreen(String caption, RichText message, TitledPanel prevPanel) {
		super(1, caption);

		parentPanel = prevPanel;
		setMessage(message, 0);
		visible = false;
		selectFirstFocusable();
		setMessageText(TextTable.texts[161], (short)0);
	}

	public MessageScreen(String aCaption, String aText, TitledPanel prevPanel) {
		this(aCaption, aText, TextTable.texts[161], (short)0, null, prevPanel);
	}

	public MessageScreen(String aCaption, String aText, String aText2, short anAction, Listener aCallback, TitledPanel prevPanel) {
		super(1, aCaption);

		text3 = aText;
		parentPanel = prevPanel;
		command = anAction;
		callback = aCallback;


		setText("", 0);
		setMessageText(aText2, anAction);

		canScroll();
		selectFirstFocusable();
	}

	public boolean canScroll() {
		if (text3 != null) {
			// Rebuilds the text against the full available height; returns true only when a string
			// message was given.
			contentHeight = TitledPanel.availableHeight();
			viewHeight = 0;
			setText(text3, 0);

			return true;
		}

		return false;
	}

	public boolean handleAction(int action, boolean repeated) {
		switch (action) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			// Command 47 ignores the 268435205 key and leaves the panel open.
			if (command == 47) {
				if (action == 268435205)
					return false;

				handleCommand((short)47, null);
			} else {
				handleCommand(command, null);
			}

			return false;
		default:
			return super.handleAction(action, repeated);
		}
	}

	/**
	 * Handles the command and closes this form
	 * @param cmd  Command
	 * @param data  data
	 */
	public void handleCommand(short cmd, Object data) {
		switch (cmd) {
		case 0:
		case 189:
			if (command == 109)
				PositionTracker.enabled = true;
			break;
		case 22:
			handleKey(8, false);
			return;
		case 47:
			Settings.showLabels = true;
			Lightpilot.saveSettings();
			break;
		case 62:
			Lightpilot.getView(0).onCode((short)62);
			break;
		case 109:
			PositionTracker.enabled = true;
			break;
		case 901:
			// Code 901 closes the panel only while it is the displayed screen.
			if (Lightpilot.currentDisplayable != this)
				return;
			break;
		}

		if (parentPanel != null) {
			Lightpilot.setScreen(parentPanel);
		} else {
			Lightpilot.closeCurrentForm();
		}

		clearRows();
		// Rows are cleared after the screen switch. The callback fires only when the handled
		// command equals the panel's own.
		if (callback != null && cmd == command) {
			callback.onCode(cmd);
		}
	}
}
