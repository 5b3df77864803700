/*
 * Shows a one-command dialog built from either a TextBlock or a plain message, with an on-screen
 * button added in full-screen mode. While closable is false, the back and select style keys do
 * nothing. onCode runs the action for the chosen code and then closes the box: it returns to the
 * parent dialog if one was given, otherwise clears the dialog, and finally disposes it.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.TextBlock;

public class MessageBox extends DialogScreen {                             
  /**
   * Kept so that confirming code 0 on a box built with code 109 still enables the position
   * tracker.
   */
  private int commandCode = 0;
  public MessageBox(String title, TextBlock tw, DialogScreen parent) {
    super(1, title);
    parentDialog = parent;

    addMessageBox(tw, 0);
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create("Ok", (short) 0, 1, true, 4);
    // While closable is false, the keys listed in handleKey are swallowed and do not close the
    // box.
    closable = false;

    if (Lightpilot.isFullScreen()) {
        addButton("Ok", (short) 0);     
    }
    updateDisplay(false);
  }
  
  public MessageBox(String title, String msg, DialogScreen parent) {
    this(title, msg, "Ok", (short) 0, parent);
  }
  
  public MessageBox(String title, String msg, String cmd, short cmdCode, DialogScreen parent) {
    super(1, title);
	commandCode = cmdCode;
    parentDialog = parent;
    commandCode = cmdCode;
    
    addMessage(msg, 0);
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create(cmd, cmdCode, 1, true, 4);
    closable = false;

	if (Lightpilot.isFullScreen()) {
		addButton(cmd, cmdCode);
	}
    updateDisplay(false);
  }
  
  public boolean handleKey(int keyCode, boolean repeat) {
    switch(keyCode) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			if (closable) {
				onCode((short) 0);
			}
			return false;
    } 

    return super.handleKey(keyCode, repeat);
  }
  
  public void onCode(short cmdCode) {
    switch(cmdCode) {
      case 0:
          if(commandCode == 109) {
              PositionTracker.enabled = true;
          }
          break;
      case 22:
        // Code 22 only forwards key 8 and returns early, leaving the box open.
        dispatchKey(8, false);
        return;

      case 47:
        Settings.showLabels = true;
        Lightpilot.saveSettings();
        break;
      case 62:
        Lightpilot.getView(0).onCode((short) 62);    
        break;
      case 109:
          PositionTracker.enabled = true;
          break;
      case 901:
          // Only the currently active dialog may close itself here
          if (Lightpilot.currentDialog != this) {
              return;
          }
          break;
      default:
          break;
    }

    // Closing returns to parentDialog when one was given, otherwise it removes the top view.
    if (parentDialog != null) {
        Lightpilot.showDialog(parentDialog);
    } else {
        Lightpilot.clearDialog();
    }
    // Disposal comes after the next dialog has been shown.
    dispose();
  }
}
