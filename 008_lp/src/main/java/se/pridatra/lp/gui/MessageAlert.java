package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ScreenWriter;

/**
 * Popup dialog that shows a message.
 */
public class MessageAlert extends PopupDialog
{
	/** Phone number dialled by the call command. */
	public String phoneNumber = null;

	/** Text copied by the copy command. */
	public String messageText = null;

	/**
	 * Creates an alert from already laid-out text.
	 */
	public MessageAlert(String messageTitle, ScreenWriter text, PopupDialog parent)
	{
		super(1, messageTitle);
		parentDialog = parent;

		setTextBlock(text, 0);

		// Without soft keys there is no OK button; key 8 dismisses through handleKey.
		if (Lightpilot.hasSoftKeys())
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
	public MessageAlert(String messageTitle, String text, PopupDialog parent)
	{
		super(1, messageTitle);
		parentDialog = parent;

		setMessage(text, 0);

		if (Lightpilot.hasSoftKeys())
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
				if (dismissable)
				{
					handleCommand((short) 0);
				}
				break;

			default:
				return super.handleKey(key, repeat);
		}

		return false;
	}

	public void handleCommand(short cmd)
	{
		switch (cmd)
		{
			case 701:
				// Ignored unless this alert is the active dialog; otherwise it closes like the
				// other commands.
				if (Lightpilot.activeDialog != this)
				{
					return;
				}
				break;

			case 22:
				dispatchKey(8, false);
				return;

			case 2:
				// The dialog is closed before the command is forwarded to screen 5.
				Lightpilot.closeDialog();
				Lightpilot.getScreen(5).handleCommand((short) 2);
				return;

			case 45:
				activationForm.open((Object[]) null);
				return;

			case 25:
				// a text must have been set
				Formatter.copyText(messageText);
				break;

			case 24:
				// a phone number must have been set
				try
				{
					MIDlet midlet = (MIDlet) Lightpilot.midlet;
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
			Lightpilot.closeDialog();
		}
	}
}
