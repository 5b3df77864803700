/*
 * Starts navigation to one or more places, first waiting for a usable GPS fix when needed. show
 * either opens a confirmation dialog that reports back to this screen with action 2, or handles
 * action 2 directly. Action 2 then navigates at once, refuses when the first place is under 50
 * distance units away, or shows this screen to wait. While shown, paintExtras draws the status
 * text and a row of dots that grows with each new fix timestamp. Once the fix is usable it posts
 * run through callSerially, and the dispatched flag keeps that and the skip command from starting
 * navigation twice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;

public class ProgressScreen2 extends PopupScreen implements Runnable {
  private Vector items = null;
  private int action = 0;
  private Button actionButton = null;
  private boolean dispatched = false;
  private long lastTimestamp = 0;
  private int animFrame = 0;
  private int dotSize = 10;
  private int textHeight = 0;
  private int dotsY = 0;
  
  public static void show(PlaceItem placeItem, int action) {
    Vector items = new Vector();
    items.addElement(placeItem);
    show(items, action);
  }

  public static void show(Vector items, int action) {
    ProgressScreen2 screen = new ProgressScreen2(items, action);
    // The user is asked first only when the receiver is not connected and the fix state is 2; the
    // dialog's left command sends action 2 back here, and its right command sends 7, which
    // handleEvent has no case for.
    if (!Lightpilot.gpsReceiver.isConnected() && Lightpilot.gpsReceiver.fix.state == 2) {
      String title = (action == 7) ? StringTable.strings[133] : StringTable.strings[132];
      Lightpilot.showScreen(new DialogScreen(title, StringTable.strings[406], 
          StringTable.strings[143], StringTable.strings[149], 
          screen, (short) 2, (short) 7, (short) 7, null));
    } else {
      screen.handleEvent((short) 2, null);
    }
  }

  public ProgressScreen2(Vector items, int action) {
    super(3, (action == 7) ? StringTable.strings[133] : StringTable.strings[132]);
    this.items = items;
    this.action = action;
    hasFocus = true;
    isFullScreen();
    setSoftKeys(StringTable.strings[149],       (short) 0, 
                  StringTable.strings[2],    (short) 130);
  }
  
  private String buildText(boolean ok) {
    String text = ok ? StringTable.strings[573] : StringTable.strings[572];
    text += "\n\n" + MapUtil.formatLocalized(575, StringTable.strings[2]);
    return text;
  }

  /**
   * Measures both the fix and the no-fix text and reserves the taller one, so the popup keeps its
   * size when the message switches. Example: titleHeight 20, text heights 30 and 40 and dotSize 10
   * give dotsY = 20 + 12 + 40 + 12 + 10 = 94.
   */
  public boolean isFullScreen() {
    width = PopupScreen.computeWidth();
    int y = titleHeight;
    ItemList itemList = new ItemList(buildText(true), Theme.smallFont, width - 8);
    int textHeight1 = itemList.contentHeight();
    itemList = new ItemList(buildText(false), Theme.smallFont, width - 8);
    int textHeight2 = itemList.contentHeight();
    textHeight = Math.max(textHeight1, textHeight2);
    y += 12 + textHeight + 12 + dotSize;
    dotsY = y;
    if (actionButton != null) {
      int buttonWidth = actionButton.getPreferredWidth(width / 3);
      actionButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Theme.selectedLine);
      y += Theme.selectedLine + 4;
    }
    height = y;
    return true;
  }
    
  public void paintExtras(Graphics g) {
    GpsFix gpsFix = Lightpilot.gpsReceiver.fix;
    g.setColor(Colors.palette[10]);
    ItemList itemList = new ItemList(buildText(gpsFix.hasFix()), Theme.smallFont, width - 8);
    itemList.centered = true;
    // Centers the current message vertically within the reserved textHeight, since it may be
    // shorter than the taller of the two texts.
    itemList.drawItems(g, screenX + 4, screenY + titleHeight + 8 + (textHeight - itemList.contentHeight()) / 2);
    // Animate dots
    if (gpsFix.timestamp != lastTimestamp) {
      lastTimestamp = gpsFix.timestamp;
      // animFrame counts 0 to 5 and then wraps, so the row shows 0 to 5 filled dots and starts
      // again empty.
      animFrame = (animFrame == 5) ? 0 : animFrame + 1;
    }
    // The row sits 12 pixels plus one dot above dotsY; with dotsY 94 and dotSize 10 its top is at
    // screenY + 72.
    int y = screenY + dotsY - 12 - dotSize;
    int spacing = dotSize * 3 / 2;
    // With dotSize 10, spacing is 15 and the five-slot row is 25 * 5 - 15 = 110 pixels wide,
    // centered in the popup.
    int dotsWidth = (dotSize + spacing) * 5 - spacing;
    for (int dotNo = 0; dotNo < animFrame; dotNo++) {
      int x = screenX + (width - dotsWidth) / 2 + dotNo * (dotSize + spacing);
      g.setColor(Colors.palette[39]);
      g.fillRect(x, y, dotSize, dotSize);
      g.setColor(Colors.palette[43]);
      g.drawRect(x, y, dotSize, dotSize);
    }
    // Check for usable gps fix
    if (gpsFix.isUsable() && gpsFix.state != 2 && !dispatched) {
      // callSerially runs navigation after the current paint has returned instead of inside it;
      // fix state 2 also holds it back.
      Lightpilot.instance.display.callSerially(this);
      dispatched = true;
    }
  }

  public void run() {
    Lightpilot.navigation.navigate(items, action, false);
  }

  public void handleEvent(short actionId, Object param) {
    switch (actionId) {
    case 2:
      if (action == -1) {
        break;
      }
      GpsFix gpsFix = Lightpilot.gpsReceiver.fix;
      PlaceItem placeItem = (PlaceItem) items.elementAt(0);
      if (gpsFix.distanceTo(placeItem.coordinate) < 50) {
        Lightpilot.showAlert(StringTable.strings[3], StringTable.strings[345], null);
        break;
      }
      if (gpsFix.isUsable()) {
        Lightpilot.navigation.navigate(items, action, false);
      } else {
        Lightpilot.showScreen(this);
      }
      break;

    case 130:
      // Skip command: starts navigation even without a usable fix, but never after paintExtras has
      // already dispatched it.
      if (!dispatched) {
        Lightpilot.navigation.navigate(items, action, false);
        dispatched = true;
      }
      break;

    case 0:
      Lightpilot.closePopup();
      break;
    }    
  }

  public boolean handleKey(int key, boolean repeat) {
    // This key acts as the skip soft key.
    if (key == 268435203) {
      handleEvent((short) 130, null);
      return false;
    }
    return super.handleKey(key, repeat);
  }
}
