package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.util.ActionItem;
import se.pridatra.lp.util.Formatter;

/**
 * Confirmation popup
 */
public class ConfirmPopup extends DialogScreen {
	private String message = null;
	private ActionHandler listener;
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
	public ConfirmPopup(String title, String message, String okLabel, String cancelLabel, ActionHandler listener, short okAction, short cancelAction, short defaultAction, DialogScreen parent) {
		super(2, title);
		this.message = message;
		this.listener = listener;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		this.defaultAction = defaultAction;
		parentScreen = parent;
		visible = false;
		title2 = "popupQuestion_28x28";
		setMessage("", 0);
		setCommands(okLabel, (short) 6, cancelLabel, (short) 7);
		isModal();
		selectFirstFocusable();
	}
	
	
	/**
	 * Lay out message
	 */
	public boolean isModal() {
		if (message != null) {
			width = availableWidth();
			setMessage(message, 0);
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
	public void handleCommand(short c) {
		if (c == 22) {
			dispatchKey(8, false);
			return;
		}

		if (c == 901 && Lightpilot.currentScreen != this)
			return;
		
		if ((c == 7 || c == 0) && okAction == 47) {
			Lightpilot.getScreen(0).handleCommand((short) 37);
			return;
		}
		
		if (parentScreen != null)
			Lightpilot.show(parentScreen);
		else
			Lightpilot.back();
		
		switch (c) {
		case 6:
			if (okAction == 25 && copyText != null) {
				Formatter.copyToClipboard(copyText);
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
				ItemDetailScreen.showLocation((ActionItem) payload, true);
				return;
			}
			
			listener.handleCommand(okAction);
			break;
			
		case 163:
			listener.handleCommand(extraAction);
			break;
			
		case 7:
			if (cancelAction != -1)
				listener.handleCommand(cancelAction);
			break;
			
		case 25:
			if (copyText != null)
				Formatter.copyToClipboard(copyText);
			break;
			
		default:
			if (defaultAction != -1)
				listener.handleCommand(defaultAction);
			break;
		}
	}


	/**
	 * Handle keypress
	 */
	public boolean handleKey(int key, boolean down) {
		if (key == 8 || (dismissOnKey && Formatter.keyToChar(key) != null)) {
			handleCommand((short) 6);
			return false;
		}

		if (key == 48 && "Navigatie be\u00ebindigen".equals(title)) {
			handleCommand((short) 6);
			return false;
		}

		if (key == 268435203) {
			handleCommand((short) 6);
			return false;
		}
			
		if (key == 268435204) {
			handleCommand((short) 7);
			return false;
		}
			
		if (key == 268435205) {
			if (dismissOnBack) {
				handleCommand((short) 0);
			}

			return false;
		}
		
		return super.handleKey(key, down);
	}
}
