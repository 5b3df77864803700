/*
 * Builds a dialog menu from a fixed-slot array of action commands: the constructor reads chosen
 * slots in its own display order, appends one icon row per enabled command, and caps the dialog
 * height to fit the canvas. A chosen row's action code closes the dialog and is passed on to view
 * 7, so this screen only presents the menu while that view carries out each action.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Screen that merely contains a menu.
 */
public class MenuScreen extends DialogScreen {
  /**
   * Creates a new <code>MenuScreen</code>.
   * 
   * @param caption the caption
   * @param cmds the menu to show
   */
  public MenuScreen(String caption, ActionCommand [] cmds) {
    super(10, caption);
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create("Selecteren", (short) 22, 1);
    
    // Slots 13 and 14 are null-checked, but the other slots read here (0 to 8, 10 and 11) are
    // dereferenced directly, so the caller must fill them; slots 9 and 12 are never read.
    if (cmds[14] != null && cmds[14].enabled) {
      addItem(10, cmds[14].getLabel(), 
              cmds[14].actionCode);
    }

    if (cmds[0].enabled) {
      addItem(7, "Route", (short) 2);
    }

    if (cmds[1].enabled) {
      addItem(5, "Kaart weergeven", (short) 3);
    }
    
    if (cmds[2].enabled) {
      addItem(1, "In de buurt", (short) 20);
    }
    
    if (cmds[13] != null && cmds[13].enabled) {
      addItem(10, cmds[13].getLabel(), 
              cmds[13].actionCode);
    }
        
    if (cmds[6].enabled) {
      addItem(-1, cmds[6].getLabel(), 
              cmds[6].actionCode);
    }
    
    if (cmds[3].enabled) {
      addItem(-1, cmds[3].getLabel(), 
              cmds[3].actionCode);
    }
    
    if (cmds[4].enabled) {
      addItem(-1, cmds[4].getLabel(), 
              cmds[4].actionCode);
    }
    
    if (cmds[5].enabled) {
      addItem(-1, cmds[5].getLabel(), 
              cmds[5].actionCode);
    }
    
    if (cmds[7].enabled) {
      addItem(-1, cmds[7].getLabel(), 
              cmds[7].actionCode);
    }
    
    if (cmds[8].enabled) {
      addItem(-1, cmds[8].getLabel(), 
              cmds[8].actionCode);
    }

    if (cmds[10].enabled) {
      addItem(-1, cmds[10].getLabel(), 
              cmds[10].actionCode);
    }

    if (cmds[11].enabled) {
      addItem(-1, cmds[11].getLabel(), 
              cmds[11].actionCode);
    }
    
    // Once the rows no longer fit, the box is clamped to the canvas height minus 10 and scrolling
    // is turned on; for example, a 320-pixel canvas caps the box at 310.
    int boxHeight = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10;
    if (height > boxHeight) {
      height = boxHeight;
      scrolling = true;
    }
  }
  
  private void addItem(int ty, String caption, short id) {
    int w = width - 3 - 1;
    
    int h = IconMenuItem.getRowHeight();
    Widget b = new IconMenuItem(this, ty, caption, null, id);
    // Each row is placed at the current height, and the height is grown only afterwards, which
    // stacks the rows one below another with a one-pixel gap.
    b.setBounds(1, height, w, h);
    addItem(b);
        
    growHeight(h + 1);
  }

  /**
   * Draws nothing for this screen.
   * 
   * @param g the graphics context
   */
  public void paint2(Graphics g) {
    int y = 34;
  }

  /**
   * Handles the specified command.
   * 
   * @param id the command id
   */
  public void onCode(short id) {
    switch (id) {
    case 22:
      dispatchKey(8, false);
      break;
      
    default:
      // Close the menu
      Lightpilot.clearDialog();
      
      // Issue a command
      if (id != 0) {
        Lightpilot.getView(7).onCode(id);
      }
      break;
    }
  }
}
