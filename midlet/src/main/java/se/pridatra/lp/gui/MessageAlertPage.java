package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;

public class MessageAlertPage extends DialogScreen
{
	public String phoneNumber       = null;
	public String clipboardText     = null;
	
	public MessageAlertPage(String title, TextBlock msg, DialogScreen prevPanel)
	{
		super(1, title);
		parentDialog = prevPanel;
		addMessageBox(msg, 0);
		
		// The button is added only in full-screen mode; otherwise key 8 closes the panel
		// through handleKey.
		if (Lightpilot.isFullScreen()) {
			addButton("Ok", (short) 0);
		}
		updateDisplay(false);
	}
	
	public MessageAlertPage(String title, String msg, DialogScreen prevPanel )
	{
		this(title, msg, "Ok", (short) 0, prevPanel);
	}
	
	public MessageAlertPage(String title, String msg, String ok, short cmd, DialogScreen prevPanel )
	{
		super(1, title);
		parentDialog = prevPanel;
		addMessage(msg, 0);

		if (Lightpilot.isFullScreen()) {
			addButton(ok, cmd);
		}
		updateDisplay(false);
	}

	public boolean handleKey(int keyCode, boolean pressed)
	{
		switch (keyCode) {
			case 8: {
				// Key 8 closes the panel only when it is closable. It returns false either way.
				if (closable) {
					onCode((short) 0);
				}
				return false;
			}
			default:
				return super.handleKey(keyCode, pressed);
		}
	}

	/**
	 * Runs the command specified. The user has selected it from the screen's
	 * command menu or panel buttons.
	 */
	public void onCode(short id)
	{
		// Cases that return leave panel handling to the called code. The rest fall through to
		// restore the previous panel.
		switch (id) {
			case 2: {
				Lightpilot.clearDialog();
				Lightpilot.getView(5).onCode((short) 2);
				return;
			}

			case 22: {
				dispatchKey(8, false);
				return;
			}

			case 24: {
				try {
					((MIDlet) Lightpilot.instance).platformRequest("tel:" + phoneNumber);
				}
				catch (Throwable e) {
					Lightpilot.logError("Call", e);
				}
				break;
			}

			case 25: {
				NavigationUtils.openUrl(clipboardText);
				break;
			}

			case 45: {
				ExtendScreen.loadData((Object[]) null);
				return;
			}

			case 46: {
				LicenseScreen.showWelcome(true, true);
				return;
			}

			case 701: {
				// A late 701 is dropped if another panel has already replaced this one.
				if (Lightpilot.currentDialog != this) {
					// If a new panel has been set after this one then just
					// discard the confirm event
					return;
				}
				break;
			}
		}
		
		if (parentDialog != null) {
			Lightpilot.showDialog(parentDialog);
		}
		else {
			Lightpilot.clearDialog();
		}
	}
}
