package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;

/**
 * Popup dialog that shows a message.
 */
public class MessageAlert extends DialogScreen
{
	/** Phone number dialled by the call command. */
	public String phoneNumber = null;

	/** Text copied by the copy command. */
	public String messageText = null;

	/**
	 * Creates an alert from already laid-out text.
	 */
	public MessageAlert(String messageTitle, TextBlock text, DialogScreen parent)
	{
		super(1, messageTitle);
		parentDialog = parent;

		addMessageBox(text, 0);

		// Without soft keys there is no OK button; key 8 dismisses through handleKey.
		if (Lightpilot.isFullScreen())
		{
			addButton("OK", (short) 0);
		}
	}

	/**
	 * Create a message alert.
	 *
	 * @param messageTitle	the title
	 * @param text	the message text
	 * @param parent	the dialog shown when this one is closed, or null
	 */
	public MessageAlert(String messageTitle, String text, DialogScreen parent)
	{
		super(1, messageTitle);
		parentDialog = parent;

		addMessage(text, 0);

		if (Lightpilot.isFullScreen())
		{
			addButton("OK", (short) 0);
		}
	}

	public boolean handleKey(int key, boolean repeat)
	{
		switch (key)
		{
			case 8:
				// dismiss the dialog
				if (closable)
				{
					onCode((short) 0);
				}
				break;

			default:
				return super.handleKey(key, repeat);
		}

		return false;
	}

	public void onCode(short cmd)
	{
		switch (cmd)
		{
			case 701:
				// Ignored unless this alert is the active dialog; otherwise it closes like the
				// other menuItems.
				if (Lightpilot.currentDialog != this)
				{
					return;
				}
				break;

			case 22:
				dispatchKey(8, false);
				return;

			case 2:
				// The dialog is closed before the command is forwarded to view 4.
				Lightpilot.clearDialog();
				Lightpilot.getView(4).onCode((short) 2);
				return;

			case 45:
				ActivationForm.open((Object[]) null);
				return;

			case 25:
				// a text must have been set
				NavigationUtils.openUrl(messageText);
				break;

			case 24:
				// a phone number must have been set
				try
				{
					MIDlet midlet = (MIDlet) Lightpilot.instance;
					midlet.platformRequest("tel:" + phoneNumber);
				}
				catch (Throwable th)
				{
					Lightpilot.logError("Call", th);
				}
				break;
		}

		// Commands that break out of the switch end here: the parent dialog is shown again if set,
		// otherwise this one closes.
		if (parentDialog != null)
		{
			Lightpilot.showDialog(parentDialog);
		}
		else
		{
			Lightpilot.clearDialog();
		}
	}
}
