/*
 * Shows a two-choice dialog and turns the user's choice into a command for its owner. Touch
 * devices get two buttons, other devices two soft-key commands, and both carry command 6 for the
 * first choice and 7 for the second. onKey maps keys to 6, 7 or 0. onCommand first closes the
 * dialog, going back to the parent dialog if one was given, then sends the owner the action for
 * that command.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.StringUtil;

public class ConfirmDialog extends Dialog {
	private Fonts owner;
	/**
	 * These are the actions sent to the owner for choice 6, for choice 7 and for any other
	 * command; -1 in the last two means nothing is sent.
	 */
	private short action, secondaryAction, defaultAction;
	
	public boolean dismissOnKey = true, allowExit = true;
	public String phoneNumber = null;
	public String url = null;
	
	public Object attachment = null;
	
	public ConfirmDialog(String title, String text, String yesText, String noText, Fonts owner, short yesAction, short noAction, short defaultAction, Dialog parent) {
		super(2, title);
		
		setText(text, 0);

		this.owner = owner;
		
		this.action = yesAction;
		this.secondaryAction = noAction;
		this.defaultAction = defaultAction;
		
		this.parent = parent;
		this.backAllowed = false;
		
		if(Lightpilot.hasTouchScreen()) {
			setButtons(yesText, (short) 6, noText, (short) 7);
		}
		else {
			commands = new MenuItem[2];
	    	commands[0] = MenuItem.createButton(yesText, (short) 6, 1, true, 4);
	    	commands[1] = MenuItem.createButton(noText, (short) 7, 2, true, 2);
	    }
		
		updateCommands();
	}

	public void paintBackground(Graphics g) {

	}

	public void onCommand(short command) {
		if(command == 22) {
			// Command 22 is replayed as key 8, so with dismissOnKey set it ends as choice 6.
			pressKey(8, false);

			return;
		}
		
		// Command 901 is dropped while another dialog is current, so it can neither close that
		// dialog nor fire an action.
		if(command == 901 && Lightpilot.currentDialog != this) {
			//ignore
			return;
		}

		if(parent != null) {
			Lightpilot.showDialog(parent);
		}
		else {
			Lightpilot.closeDialog();
		}

		switch(command) {
		case 6://Yes
			if(action == 25 && url != null) {//open URL
				StringUtil.openUrl(url);
				// After the link opens, the owner gets the second action instead of 25.
				action = secondaryAction;
			}
			else
			if(action == 24 && phoneNumber != null) {//call number
				try {
					((MIDlet) Lightpilot.midlet).platformRequest("tel:" + phoneNumber);
				}
				catch(Throwable t) {
					Lightpilot.logError("Call", t);
				}
				
				action = secondaryAction;
			}
			else
			if(action == 91 && attachment != null) {
				RouteItemScreen.showEntry((Address) attachment, true);

				// The address entry screen takes over, and the owner gets no command.
				return;//no action on RouteItemScreen
			}
			
			owner.onCommand(action);
			break;
			
		case 7://No
			if(secondaryAction != -1) {
				owner.onCommand(secondaryAction);
			}
			
			break;
			
		case 25://URL Only
			if(url != null) {
				StringUtil.openUrl(url);
			}
			
			break;
			
		default:
			if(defaultAction != -1) {
				owner.onCommand(defaultAction);
			}
		}
	}
	
	public boolean onKey(int code, boolean s) {
		if(dismissOnKey && (code == 8 || StringUtil.keyChar(code) != null)) {
			onCommand((short) 6); //Yes
		}
		else 
		if(code == 48 && "Navigation abbrechen".equals(title)) {
			onCommand((short) 6); //Yes
		}
		else
		if(code == 268435203) {
			onCommand((short) 6); //Yes
		}
		else 
		if(code == 268435204) {
			onCommand((short) 7); //No
		}
		else 
		if(code == 268435205) {
			
			if(allowExit) {
				// Command 0 falls to the default case, which sends defaultAction unless it is -1.
				onCommand((short) 0);
			}
		}
		else {
			return super.onKey(code, s);
		}
		
		return false;
	}
}
