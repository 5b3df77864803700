/*
 * Shows a two-button confirmation dialog and turns buttons and keys into command codes: 6 for OK,
 * 7 for cancel, others for the default path. Each code closes the dialog, reopening parentDialog
 * when set, and passes okAction, cancelAction or defaultAction to the listener; -1 for cancel or
 * default means no callback. okAction 24, 25 and 91 first use phoneNumber, copyText or payload.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TrafficMessage;

/**
 * Confirmation popup
 */
public class ConfirmPopup extends DialogScreen {
	private String message = null;
	private Listener listener;
	private short okAction;
	private short cancelAction;
	private short defaultAction;
	private short extraAction;
	public boolean dismissOnKey = true;
	public boolean dismissOnBack = true;
	public String phoneNumber = null;
	public String copyText = null;
	public Object payload = null;
	
	
	/**
	 * Constructor
	 */
	public ConfirmPopup(String title, String message, String okLabel, String cancelLabel, Listener listener, short okAction, short cancelAction, short defaultAction, DialogScreen parent) {
		super(2, title);
		this.message = message;
		this.listener = listener;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		this.defaultAction = defaultAction;
		parentDialog = parent;
		closable = false;
		// Lays out the message before the buttons are added.
		isModal();
		addButtons(okLabel, (short) 6, cancelLabel, (short) 7);
		focusFirst();
	}
	
	
	/**
	 * Lay out message
	 */
	public boolean isModal() {
		if (message != null) {
			width = defaultWidth();
			addMessage(message, 0);
			return true;
		}
			
		return false;
	}
	
	
	/**
	 * Nothing extra to paint
	 */
	public void paintExtra(Graphics g) {
	}
	
	
	/**
	 * Handle command
	 */
	public void onCode(short c) {
		if (c == 22) {
			dispatchKey(8, false);
			return;
		}

		// Code 901 acts only when this popup is the current dialog.
		if (c == 901 && Lightpilot.currentDialog != this)
			return;
		
		// Popups with okAction 47 stay open on cancel or back and send 37 straight to the main
		// view.
		if ((c == 7 || c == 0) && okAction == 47) {
			Lightpilot.getView(0).onCode((short) 37);
			return;
		}
		
		if (parentDialog != null)
			Lightpilot.showDialog(parentDialog);
		else
			Lightpilot.clearDialog();
		
		switch (c) {
		case 6:
			if (okAction == 25 && copyText != null) {
				NavigationUtils.openUrl(copyText);
				// After opening the URL, or after the call below, the listener receives
				// cancelAction instead of okAction.
				okAction = cancelAction;
			} else if (okAction == 24 && phoneNumber != null) {
				// Call phone number
				try {
					((MIDlet) Lightpilot.instance).platformRequest("tel:" + phoneNumber);
				} catch (Throwable t) {
					Lightpilot.logError("Call", t);
				}
				okAction = cancelAction;
			} else if (okAction == 91 && payload != null) {
				// A traffic item opens its detail view and the listener is not called.
				DestinationScreen.showItem((TrafficMessage) payload, true);
				return;
			}
			
			listener.onCode(okAction);
			break;
			
		case 163:
			listener.onCode(extraAction);
			break;
			
		case 7:
			if (cancelAction != -1)
				listener.onCode(cancelAction);
			break;
			
		case 25:
			if (copyText != null)
				NavigationUtils.openUrl(copyText);
			break;
			
		// Any other code, including 0 from the back key, uses defaultAction.
		default:
			if (defaultAction != -1)
				listener.onCode(defaultAction);
			break;
		}
	}


	/**
	 * Handle keypress
	 */
	public boolean handleKey(int key, boolean down) {
		// FIRE, or a digit key while dismissOnKey is set, counts as OK.
		if (key == Canvas.FIRE || (dismissOnKey && NavigationUtils.digitPrefix(key) != null)) {
			onCode((short) 6);
			return false;
		}

		// Key 0 also confirms on the dialog with exactly this title.
		if (key == Canvas.KEY_NUM0 && "Navigatie be\u00ebindigen".equals(title)) {
			onCode((short) 6);
			return false;
		}

		if (key == 268435203) {
			onCode((short) 6);
			return false;
		}
			
		if (key == 268435204) {
			onCode((short) 7);
			return false;
		}
			
		// The back key code closes only when dismissOnBack is set, but is consumed either way.
		if (key == 268435205) {
			if (dismissOnBack) {
				onCode((short) 0);
			}

			return false;
		}
		
		return super.handleKey(key, down);
	}
}
