package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.TextWriter;

public class MessageBox extends Form {                             
  private int commandCode = 0;
  public MessageBox(String title, TextWriter tw, Form parent) {
    super(1, title);
    parentForm = parent;

    setText(tw, 0);
    commands = new Command[1];
    commands[0] = Command.createStyled("Ok", (short) 0, 1, true, 4);
    // While keysEnabled is false, the keys listed in handleKey are swallowed and do not close the
    // box.
    keysEnabled = false;

    if (Lightpilot.isTouchDevice()) {
        addButton("Ok", (short) 0);     
    }
    layoutContent();
  }
  
  public MessageBox(String title, String msg, Form parent) {
    this(title, msg, "Ok", (short) 0, parent);
  }
  
  public MessageBox(String title, String msg, String cmd, short cmdCode, Form parent) {
    super(1, title);
	commandCode = cmdCode;
    parentForm = parent;
    commandCode = cmdCode;
    
    setMessage(msg, 0);
    commands = new Command[1];
    commands[0] = Command.createStyled(cmd, cmdCode, 1, true, 4);
    keysEnabled = false;

	if (Lightpilot.isTouchDevice()) {
		addButton(cmd, cmdCode);
	}
    layoutContent();
  }
  
  public boolean handleKey(int keyCode, boolean repeat) {
    switch(keyCode) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			if (keysEnabled) {
				handleCommand((short) 0);
			}
			return false;
    } 

    return super.handleKey(keyCode, repeat);
  }
  
  public void handleCommand(short cmdCode) {
    switch(cmdCode) {
      case 0:
          // A box created with code 109 also acknowledges the alert when dismissed with the
          // default command.
          if(commandCode == 109) {
              GpsManager.alertAcknowledged = true;
          }
          break;
      case 22:
        pressKey(8, false);
        // Returns without closing the box.
        return;

      case 47:
        Settings.settingsChanged = true;
        Lightpilot.applySettings();
        break;
      case 62:
        Lightpilot.getScreen(0).handleCommand((short) 62);    
        break;
      case 109:
          GpsManager.alertAcknowledged = true;
          break;
      // A 901 command closes only the dialog that is currently active. Otherwise it is ignored.
      case 901:
          // Only the currently active dialog may close itself here
          if (Lightpilot.activeDialog != this) {
              return;
          }
          break;
      default:
          break;
    }

    // Closing returns to parentForm when one was given, otherwise it removes the top view.
    if (parentForm != null) {
        Lightpilot.showForm(parentForm);
    } else {
        Lightpilot.closeTop();
    }
    updateCommands();
  }
}
