/*
 * Shows a popup with a title, wrapped text and two soft-key commands, and turns command ids and
 * key presses into one of the caller's action ids. The constructor stores the actions and binds
 * the left and right labels to command ids 6 and 7. handleKey maps keys to those ids. handleEvent
 * first returns to parentScreen or closes the popup, then calls the listener with the matching
 * action and the payload field.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.util.MapUtil;

public class DialogScreen extends PopupScreen {
  private String text = null;
  private ActionListener listener;
  private short leftAction;
  private short centerAction;
  private short defaultAction;
  private short extraAction;
  /**
   * When true, any key for which MapUtil.digitMarker returns non-null acts like the left command.
   */
  public boolean keyFilterOn = true;
  /**
   * When false, the close key is swallowed, so the dialog can only be left through one of its
   * commands.
   */
  public boolean closeEnabled = true;
  public Object payload = null;
  
  public DialogScreen(String title, String text, String leftLabel, String rightLabel, ActionListener listener, short leftAction, short centerAction, short defaultAction, PopupScreen parentScreen) {
    super(2, title);
    this.text = text;
    this.listener = listener;
    this.leftAction = leftAction;
    this.centerAction = centerAction;
    this.defaultAction = defaultAction;
    this.parentScreen = parentScreen;
    exitOnBack = false;
    // Starts with empty text; isFullScreen then lays out the real text once the width is known.
    setText("", 0);
    setCommandPair(leftLabel, (short) 6, rightLabel, (short) 7);
    // Called for its side effect of setting the popup width and laying out the text; the returned
    // flag is ignored here.
    isFullScreen();
    updateContent();
  }
  
  public boolean isFullScreen() {
    if (text != null) {
      width = PopupScreen.computeWidth();
      setText(text, 0);
      return true;
    } else {
      return false;
    }
  }
  
  public void paintExtras(Graphics g) {
  }

  public void handleEvent(short actionId, Object payload) {
    if (actionId == 22) {
      dispatchKey(8, false);
    } else if (actionId == 901 && Lightpilot.currentDialog != this) {
      return;
    } else if (((actionId == 7) || (actionId == 0)) && (leftAction == 47)) {
      Lightpilot.getScreen(0).handleEvent((short) 37, null);
    } else {
      // The dialog is removed before the listener runs, so a listener that shows its own screen is
      // not covered by this one.
      if (parentScreen != null) {
        Lightpilot.showScreen(parentScreen);
      } else {
        Lightpilot.closePopup();
      }
      if (actionId == 6) {
        listener.handleEvent(leftAction, this.payload);
      } else if (actionId == 7) {
        // A center or default action of -1 means the dialog just closes without notifying the
        // listener.
        if (centerAction != -1) {
          listener.handleEvent(centerAction, this.payload);
        }
      } else if (actionId == 163) {
        listener.handleEvent(extraAction, this.payload);
      } else {
        if (defaultAction != -1) {
          listener.handleEvent(defaultAction, this.payload);
        }        
      }
    }
  }
  
  public boolean handleKey(int scanCode, boolean longPress) {
    if ((scanCode == 8) || 
        (keyFilterOn && MapUtil.digitMarker(scanCode) != null)) {
      handleEvent((short) 6, this.payload);
      return false;
    }
    // Key 48 also confirms, but only on the dialog whose title is string 168.
    if ((scanCode == 48) && StringTable.strings[168].equals(title)) {
      handleEvent((short) 6, this.payload);
      return false;
    }
    if (scanCode == 268435203) {
      handleEvent((short) 6, this.payload);
      return false;
    }
    if (scanCode == 268435204) {
      handleEvent((short) 7, this.payload);
      return false;
    }
    if (scanCode == 268435205) {
      // With closeEnabled false, the close key is still consumed but does nothing.
      if (closeEnabled) {
        handleEvent((short) 0, this.payload);
      }
      return false;
    }
    return super.handleKey(scanCode, longPress);
  }
}
