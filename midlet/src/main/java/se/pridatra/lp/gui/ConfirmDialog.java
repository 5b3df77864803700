package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TrafficMessage;

/**
 * A message dialog which opens on top of another screen and can be closed using
 * an action button. It may include an optional subscreen which will be
 * displayed when the dialog is closed.
 *
 */
public class ConfirmDialog extends DialogScreen
{

	private ListScreen owner;
	private short command;
	private short fallbackCommand;
	private short extraCommand;
	/** if true, the select key and the digit keys confirm the dialog **/
	public boolean dialOnDigits = true;
	/** whether the back key closes the dialog **/
	public boolean backEnabled = true;
	/** the number which is called when command 24 is confirmed **/
	public String phoneNumber = null;
	public String link = null;
	public Object payload = null;

	/**
	 * Creates a new confirmation dialog
	 *
	 * @param title the title to be shown in the title bar and in the dialog.
	 * @param message the message to display
	 * @param okTitle the title of the confirm button
	 * @param cancelTitle the title of the cancel button
	 * @param owner the owner screen ({OK} will return here to perform command)
	 * @param command the command to use if confirmed
	 * @param fallbackCommand the command to use if cancelled (-1 = return
	 * without notifying the owner)
	 * @param extraCommand the command to use when closed in any other way
	 * (-1 = return without notifying the owner)
	 * @param subScreen subscreen to include (may be null)
	 */
	public ConfirmDialog(String title,
			String message,
			String okTitle,
			String cancelTitle,
			ListScreen owner,
			short command,
			short fallbackCommand,
			short extraCommand,
			DialogScreen subScreen)
	{
		super(2, title);
		addMessage(message, 0);
		this.owner = owner;
		this.command = command;
		this.fallbackCommand = fallbackCommand;
		this.extraCommand = extraCommand;
		this.parentDialog = subScreen;
		// Closes only through its buttons or keys, never by the generic close.
		this.closable = false;

		if (Lightpilot.isFullScreen())
		{
			addButtons(okTitle, (short) 6, cancelTitle, (short) 7);
		}
		else
		{
			menuItems = new ActionCommand[2];
			menuItems[0] = ActionCommand.create(okTitle,
					(short) 6,
					1,
					true,
					Command.OK);
			menuItems[1] = ActionCommand.create(cancelTitle,
					(short) 7,
					2,
					true,
					Command.ITEM);
		}
		updateDisplay(false);
	}

	/**
	 * Hook for additional painting; does nothing here.
	 */
	public void paintExtra(Graphics g)
	{
	}

	public void onCode(short handlerId)
	{
		if (handlerId == 22)
		{
			dispatchKey(Canvas.FIRE, false);
			return;
		}
		else if (handlerId == 901 && Lightpilot.currentDialog != this)
		{
			return;
		}
		// The dialog is replaced or cleared before the owner gets its command, so anything the
		// owner shows in response comes after this dialog.
		if (parentDialog != null)
		{
			Lightpilot.showDialog(parentDialog);
		}
		else
		{
			Lightpilot.clearDialog();
		}
		switch (handlerId)
		{
			case 6:
			{
				if (command == 25 && link != null)
				{
					NavigationUtils.openUrl(link);
					// After opening the link or placing the call, the owner receives
					// fallbackCommand instead of the confirm command.
					command = fallbackCommand;
				}
				else if (command == 24 && phoneNumber != null)
				{
					try
					{
						((MIDlet) Lightpilot.instance).platformRequest(
								"tel:" + phoneNumber);
					}
					catch (Throwable t)
					{
						Lightpilot.logError("Call", t);
					}
					command = fallbackCommand;
				}
				else if (command == 91 && payload != null)
				{
					DestinationScreen.showItem((TrafficMessage) payload, true);
					// Shows the traffic message without notifying the owner.
					return;
				}
				owner.onCode(command);
				break;
			}
			case 7:
			{
				if (fallbackCommand != -1)
				{
					owner.onCode(fallbackCommand);
				}
				break;
			}
			case 25:
			{
				if (link != null)
				{
					NavigationUtils.openUrl(link);
				}
				break;
			}
			default:
			{
				if (extraCommand != -1)
				{
					owner.onCode(extraCommand);
				}
				break;
			}
		}
	}

	public boolean handleKey(int code, boolean longPress)
	{
		// With dialOnDigits, select and every digit key confirm.
		if (dialOnDigits && (code == Canvas.FIRE || NavigationUtils.digitPrefix(code) != null))
		{
			onCode((short) 6);
		}
		else if (code == Canvas.KEY_NUM0 && "Avbryt navigation".equals(title))
		{
			onCode((short) 6);
		}
		else if (code == 268435203)
		{
			onCode((short) 6);
		}
		else if (code == 268435204)
		{
			onCode((short) 7);
		}
		else if (code == 268435205)
		{
			// Back goes through code 0, which lands in the default branch and sends extraCommand.
			if (backEnabled)
			{
				onCode((short) 0);
			}
		}
		else
		{
			return super.handleKey(code, longPress);
		}
		return false;
	}

}
