/*
 * Shows a list of MenuCommand rows, with optional horizontal separators, as a pop-up menu and
 * forwards the chosen command id to a listener. canScroll rebuilds the rows from the items vector
 * each time it runs, recording the separator offsets that paintExtra draws, and keeps the current
 * selection. Handling any command other than the repaint request cancels pendingRequest and closes
 * the form before dispatching. Submenus open as modal MenuScreens sharing the same listener.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

public class MenuScreen extends TitledPanel {
  private Listener listener = null;
  /**
   * Separator offsets for paintExtra, followed by a -1 end marker; the array holds at most two
   * offsets before that marker.
   */
  private int[] separators = new int[3];
  private boolean modal = false;
  private Vector items = null;

  /**
   * Cancelled and cleared whenever a command is handled or a modal menu is dismissed with key 2.
   */
  public ServerRequest pendingRequest = null;
  
  public MenuScreen(Listener listener, String title, Vector items, int selected, boolean modal) {
    super(items.size(), title);
    parentPanel = Lightpilot.currentDisplayable;
    this.listener = listener;
    this.modal = modal;
    pendingScroll = 2;
    backgroundColor = Colors.palette[49];
    this.items = items;
    canScroll();
    // Zero is the default selection, so only other values are applied.
    if (selected != 0) {
      setSelectedIndex(selected);
    }
    if (isBusy()) {
      setCaption(TextTable.texts[157]);
    }
    else {
      setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
    }
  }
  
  public boolean canScroll() {
    int selected = getSelectedIndex();
    // The selection is read before clearing so it can be restored; -1 means none.
    clearWidgets();
    
    int sectionCount = 0;
    contentHeight = availableHeight();
    viewHeight = titleHeight + 10;
    
    viewHeight -= 9;
    
    // Items that are neither a MenuCommand nor the string sep are skipped. A separator records the
    // running viewHeight, the y where the next row would start.
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof MenuCommand) {
        addCommand((MenuCommand) o);
      } else if (o.equals("sep")) {
        separators[sectionCount++] = viewHeight;
      }
    }
    separators[sectionCount] = -1;

    // If the rows exceed maxPanelHeight, the full height becomes contentSize and the view is
    // clipped to the maximum and made scrollable.
    viewHeight--;
    int maxHeight = maxPanelHeight();
    if (viewHeight > maxHeight) {
      contentSize = viewHeight;
      viewHeight = maxHeight;
      scrollable = true;
    }

    if (selected != -1) {
      setSelectedIndex(selected);
    }
    return true;
  }
  
  private void addCommand(MenuCommand command) {
    int contentEnd = contentHeight;
    int iconSize = ChoiceRow.getColumnWidth(3);
    String iconName = command.iconName;
    Widget item = new ChoiceRow(this, "action_40x40", ((Command) command).getLabel(), 
        command.subtitle, command.commandId, command.visible, command.submenu, command.layout, Colors.emptyString, 3);
    // Each row spans the content width at the running viewHeight, with the column-3 width as its
    // height plus a 1 px gap.
    item.setBounds(1, viewHeight, contentEnd, iconSize);
    addWidget(item);
    growHeight(iconSize + 1);
  }

  public void paintExtra(Graphics g) {
    for (int i = 0; separators[i] != -1; i++) {
      // Converts the content offset to a screen y; separators scrolled below the view are not
      // drawn. The right end is pulled in further when scrollable.
      int y = originY + separators[i] - scrollOffset;
      if (y < originY + viewHeight) {
        g.setColor(Colors.palette[62]);
        g.drawLine(
            originX + 6,
            y,
            originX + contentHeight - 6 - (scrollable ? WidgetPanel.borderWidth + 2 : 0), y);
      }
    }
  }

  public void openSubmenu(Vector menuItems, int selected, String title, MenuItem submenu) {
    TitledPanel screen = new MenuScreen(listener, submenu.text, menuItems, selected, true);
    screen.parentPanel = this;
    Lightpilot.setScreen(screen);
  }
  
  public boolean handleKey(int key, boolean repeat) {
    // In a modal menu, key 2 cancels and closes like command 0; in a non-modal one it is ignored.
    if (modal && key == 2) {
      if (pendingRequest != null) {
        pendingRequest.cancel();
        pendingRequest = null;
      }
      handleCommand((short) 0, null);
      return true;
    }
    else if (key == 5) {
      MenuItem item = (MenuItem) getSelectedWidget();
      if (item.subItems != null) {
        return super.handleKey(8, repeat);
      }
      else {
        return false;
      }
    }
    else if (key == 2) {
      return false;
    }
    return super.handleKey(key, repeat);
  }
  
  public boolean handleAction(int keyCode, boolean repeat) {
    // On first press only, this key code acts as key 8.
    if (keyCode == 268435203 && !repeat) {
      handleKey(8, false);
      return false;
    }
    
    // select the item whose shortcut matches the pressed digit
    char digit = (char) DrawUtil.toT9Digit(keyCode);
    String key = "" + digit;
    // Every item whose rightText matches the T9 digit is selected and activated, and the key still
    // goes to the base class afterwards.
    for (int i = 0; i < getWidgetCount(); i++) {
      MenuItem item = (MenuItem) getWidget(i);
      if (key.equals(item.rightText)) {
        selectWidget(item);
        item.keyPressed(8, false);
      }
      
    }
    return super.handleAction(keyCode, repeat);
  }

  public void handleCommand(short command, Object param) {
    // Command 69 only repaints and keeps the menu open.
    if (command == 69) {
      repaint2(true);
      return;
    }

    if (pendingRequest != null) {
      pendingRequest.cancel();
      pendingRequest = null;
    }

    // The form is closed before dispatch, so the listener runs with the menu already gone.
    // Commands 0 and 189 reset the command server instead of reaching the listener.
    Lightpilot.closeCurrentForm();
    switch (command) {
    case 0:
    case 189:
      CommandServer.reset();
      break;
    case 124:
      handleKey(8, false);
      break;
    default:
      listener.onCode(command);
      break;
    }
  }
}
