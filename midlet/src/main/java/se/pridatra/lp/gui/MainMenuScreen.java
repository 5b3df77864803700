package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Widget;

public class MainMenuScreen extends DialogScreen {
  /**
   * Creates a new dialog view.
   */
  public MainMenuScreen(String title, ActionCommand[] contextActions) {
    super(10, title);

    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create("V\u00e4lj", (short) 22, 1);

    // Only entries 9, 13 and 14 may be null. The other indices used here are read without a check and
    // must be present.
    if (contextActions[14] != null
        && contextActions[14].enabled) {
      // Entries 14 and 13 both use hotkey 10.
      addMenuItem(10,
          contextActions[14].getLabel(),
          contextActions[14].actionCode);
    }
    if (contextActions[0].enabled) {
      addMenuItem(7, "Navigera", (short) 2);
    }
    if (contextActions[1].enabled) {
      addMenuItem(5, "Karta", (short) 3);
    }
    if (contextActions[2].enabled) {
      addMenuItem(1, "S\u00f6k i n\u00e4rheten", (short) 20);
    }
    if (contextActions[13] != null
        && contextActions[13].enabled) {
      addMenuItem(10,
          contextActions[13].getLabel(),
          contextActions[13].actionCode);
    }

    // The items without hotkey:
    if (contextActions[3].enabled) {
      // -1 means the item has no hotkey.
      addMenuItem(-1, contextActions[3].getLabel(),
          contextActions[3].actionCode);
    }
    if (contextActions[4].enabled) {
      addMenuItem(-1, contextActions[4].getLabel(),
          contextActions[4].actionCode);
    }
    if (contextActions[5].enabled) {
      addMenuItem(-1, contextActions[5].getLabel(),
          contextActions[5].actionCode);
    }
    if (contextActions[6].enabled) {
      addMenuItem(-1, contextActions[6].getLabel(),
          contextActions[6].actionCode);
    }
    if (contextActions[7].enabled) {
      addMenuItem(-1, contextActions[7].getLabel(),
          contextActions[7].actionCode);
    }
    if (contextActions[8].enabled) {
      addMenuItem(-1, contextActions[8].getLabel(),
          contextActions[8].actionCode);
    }
    if (contextActions[9] != null && contextActions[9].enabled) {
      addMenuItem(-1, contextActions[9].getLabel(),
          contextActions[9].actionCode);
    }
    if (contextActions[10].enabled) {
      addMenuItem(-1, contextActions[10].getLabel(),
          contextActions[10].actionCode);
    }
    if (contextActions[11].enabled) {
      addMenuItem(-1, contextActions[11].getLabel(),
          contextActions[11].actionCode);
    }

    // Don't grow so large that we run out of screen
    int maxHeight = ((Displayable)Lightpilot.currentCanvas()).getHeight() - 10;
    // A menu taller than the canvas minus 10 pixels is cut to that height and scrolls instead.
    if (height > maxHeight) {
      height = maxHeight;
      scrolling = true;
    }
  }


  private void addMenuItem(int hotkey, String label, short actionCode) {
    int lineWidth = width - 3 - 1;
    int lineHeight = IconMenuItem.getRowHeight();
    Widget item = new IconMenuItem(this, hotkey, label, null, actionCode);
    // Each item is placed at the current height, which then grows, so the call order above is the
    // order on screen.
    item.setBounds(1, height, lineWidth, lineHeight);
    addItem(item);
    growHeight(lineHeight + 1);
  }


  public void paintExtra(Graphics g) {
    int y = 34;
  }


  /**
   * Handles the menu item codes. Code 22 simulates a fire key press; any other code closes the
   * dialog and, unless it is 0, is passed on to view 7.
   *
   * @param code the menu item code to be processed
   */
  public void onCode(short code) {
    if (code == 22) {
      // 8 is the value of Canvas.FIRE.
      dispatchKey(8, false);
    } else {
      Lightpilot.clearDialog();
      if (code != 0) {
        Lightpilot.getView(7).onCode(code);
      }
    }
  }
}
