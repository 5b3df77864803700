package se.pridatra.lp.gui;

/**
 * Dialog that shows a message and an Ok action, then returns to parentDialog or clears.
 */
public class MessageDialog extends DialogScreen {

	private int closeCode = 0;

	/**
	 * 
	 * @param title
	 * @param message
	 * @param callback
	 *            the view to return to when the ok button is clicked, null to
	 *            simply clear the dialog
	 */
	public MessageDialog(String title, se.pridatra.lp.util.TextBlock message,
			DialogScreen callback) {
		super(1, title);
		// Dialog shown after this one closes; null simply clears.
		this.parentDialog = callback;
		addMessageBox(message, 0);
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create("Ok", (short)0, 1, true, 4);
		// Both constructors set this, so the close keys in handleKey are swallowed unless it is
		// changed later.
		closable = false;
		// Touch devices get an on-screen button as well as the menu command.
		if(se.pridatra.lp.Lightpilot.isFullScreen())
			addButton("Ok", (short)0);
		updateDisplay(false);
	}

	/**
	 * Create new message dialog with an "Ok" button and no action that closes
	 * the dialog.
	 */
	public MessageDialog(String title, String message, DialogScreen callback) {
		this(title, message, "Ok", (short)0, callback);
	}

	public MessageDialog(String title, String text, String okButtonText,
			short returnCode, DialogScreen callback) {
		super(1, title);
		this.parentDialog = callback;
		this.closeCode = returnCode;
		addMessage(text, 0);
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create(okButtonText, returnCode, 1, true, 4);
		closable = false;
		if(se.pridatra.lp.Lightpilot.isFullScreen())
			addButton(okButtonText, returnCode);
		updateDisplay(false);
	}

	public boolean handleKey(int code, boolean repeat) {
		switch(code) {
			case 8:
			case 268435203:
			case 268435204:
			case 268435205:
				// Close keys are always consumed, but they close the dialog only when closable is
				// set.
				if(closable)
					onCode((short)0);
				return false;
			default:
				return super.handleKey(code, repeat);
		}
	}

	public void onCode(short code) {
		switch(code) {
			case 0:
				// A close through code 0 still applies the 109 effect when 109 was this dialog's
				// return code.
				if(closeCode == 109)
					se.pridatra.lp.gps.PositionTracker.enabled = true;
				break;
			case 22:
				// Resent as key code 8 without closing the dialog.
				dispatchKey(8, false);
				return;
			case 47:
				se.pridatra.lp.Settings.showLabels = true;
				se.pridatra.lp.Lightpilot.saveSettings();
				break;
			case 62:
				se.pridatra.lp.Lightpilot.getView(0).onCode((short)62);
				break;
			case 109:
				se.pridatra.lp.gps.PositionTracker.enabled = true;
				break;
			case 901:
				// Ignored unless this dialog is still the current one.
				if(se.pridatra.lp.Lightpilot.currentDialog != this)
					return;
				break;
			default:
				break;
		}
		// Every handled code except 22 and an ignored 901 closes the dialog this way.
		if(parentDialog != null)
			se.pridatra.lp.Lightpilot.showDialog(parentDialog);
		else
			se.pridatra.lp.Lightpilot.clearDialog();
		dispose();
	}
}
