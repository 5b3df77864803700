/*
 * Two-choice confirmation popup that sends its first choice (command 6) to a parent ListScreen as
 * the stored action code. When Lightpilot is busy the choices are added as buttons, and otherwise
 * as menu commands 6 (OK) and 7 (BACK). Every command first restores the parent popup as the
 * overlay, or clears the overlay if there is no parent.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;

public class RouteMenu extends MessageScreen {
  private ListScreen parentScreen;
  private short action;
  public boolean navigating;

  public RouteMenu (String title, String text, String message1, String message2, ListScreen parent, short action, MessageScreen parentPopup)
  {
    super(2, title);
    setText(text, 0);
    this.parentScreen = parent;
    this.action = action;
    this.parent = parentPopup;
    showing = false;
    if (Lightpilot.isBusy()) {
      addButtons(message1, (short) 6, message2, (short) 7);
    } else {
      menuItems = new ActionCommand[2];
      menuItems[0] = ActionCommand.create(message1, (short) 6, 1, true, Command.OK);
      menuItems[1] = ActionCommand.create(message2, (short) 7, 2, true, Command.BACK);
    }
  }

  public void paintExtra(Graphics g) {
  }

  public void onCode(short cmdID) {
    if (parent != null) {
      Lightpilot.setOverlay(parent);
    } else {
      Lightpilot.clearOverlay();
    }

    // Command 7 only closes the popup, since the overlay was already restored above. Command 22 is
    // replayed as a FIRE key.
    switch (cmdID) {
      case 6: {
        parentScreen.onCode(action);
        break;
      }
      case 22:
        dispatchKey(Canvas.FIRE, false);
        break;
    }
  }

  public boolean handleKey(int keyCode, boolean repeat) {
    // While navigating, FIRE or any digit key confirms at once. It returns false without passing
    // the key to the superclass.
    if (navigating && (keyCode == Canvas.FIRE || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9))) {
      onCode((short) 6);
      return false;
    }
    // Key 0 also confirms when the popup's title is the cancel-navigation text.
    if (keyCode == Canvas.KEY_NUM0 && "Avbryt navigation".equals(title)) {
      onCode((short) 6);
      return false;
    }
    return super.handleKey(keyCode, repeat);
  }
}
