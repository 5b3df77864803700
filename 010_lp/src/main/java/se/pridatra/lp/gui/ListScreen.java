/*
 * Keeps a fixed-capacity array of Selectable items for one screen, tracks which item has focus,
 * and moves that focus and a vertical scroll offset in response to keys. Keys enter through
 * dispatchKey, which offers them to the overlay, then to the focused item, then to handleKey. Up
 * and down go to scrollUp and scrollDown, which pick the next focusable item or, on scrollable
 * screens, step scrollY by two lines of scrollUnits before moving focus. paint draws visible items
 * shifted by scrollY and adds a scrollbar when contentHeight exceeds the view. showMenu builds a
 * popup from extraCommands and, for bottom bar screens, from submenus that depend on the current
 * screen id.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.Shortcut;
import se.pridatra.lp.widget.Selectable;

public abstract class ListScreen implements ActionHandler {

  /**
   * Sized once by the constructor and never grown, so callers must add no more items than the
   * capacity they passed.
   */
  private Selectable[] items = null;
  private Selectable titleItem = null;
  private int itemCount = 0;
  /**
   * -1 means no item has focus; getSelectedItem then returns null, and dispatchKey skips straight
   * from the overlay to handleKey.
   */
  private int selectedIndex = -1;

  public int originX = 0;
  public int originY = 0;
  public int width = 0;
  public int viewHeight = 0;

  public String title = null;

  public boolean visible = true;

  public int topMargin = 0;
  public int bottomMargin = 0;
  public int rightMargin = 0;

  /**
   * When set, moving past the last or first focusable item jumps to the other end instead of
   * stopping or scrolling.
   */
  private boolean wrapAround = false;

  /**
   * Soft key labels and command ids; the setters below store -1 for a command they clear.
   */
  String leftText = null;
  short leftCommand = 0;
  String rightText = null;
  short rightCommand = 0;
  String centerText = null;
  short centerCommand = 0;

  public static int instanceCount = 0;

  public int scrollStep = 0;
  public int scrollY = 0;
  /**
   * -1 means unknown; the no-items branch of scrollDown only scrolls when this is positive, and
   * paint draws a scrollbar only when it exceeds viewHeight - bottomMargin.
   */
  public int contentHeight = -1;
  public boolean scrollable = false;

  /**
   * May hold null entries; getExtraCommands skips them.
   */
  public MenuCommand[] extraCommands = null;

  /**
   * Gets every key before the focused item, and while set the non-dialog scrollbar is not drawn.
   */
  public Selectable overlay = null;

  /**
   * Fonts shared by every screen; scrollUnits.lineHeight also sets the scroll step, two of its
   * lines per key press.
   */
  public static TextRenderer titleFont;
  public static TextRenderer menuFont;
  public static TextRenderer font;
  public static TextRenderer scrollUnits;
  public static TextRenderer buttonFont;
  public static TextRenderer hintFont;

  public static int statusBarHeight = 0;
  public static int softKeyHeight = 0;
  public static int headerHeight = 0;
  public static int menuBarHeight = 0;
  public static int itemHeight = 0;
  public static int scrollbarWidth = 0;
  public static int footerHeight = 0;
  public static boolean keyLocked = false;

  public static boolean demoMode = false;

  protected ListScreen(int capacity) {
    items = new Selectable[capacity];
  }

  /**
   * Returns the new item's index; the first item added gets focus at once through
   * setSelectedIndex(0), whether or not it is focusable.
   */
  public int addItem(Selectable item) {
    items[itemCount++] = item;
    if (itemCount == 1) {
      setSelectedIndex(0);
    }
    return itemCount - 1;
  }

  /**
   * Only forgets the count and selection; the array slots keep their old references and the
   * previously focused item gets no unfocus call.
   */
  protected void reset() {
    itemCount = 0;
    selectedIndex = -1;
  }

  protected Selectable getItem(int index) {
    return items[index];
  }

  protected int getItemCount() {
    return itemCount;
  }

  public void setWrapAround(boolean signal) {
    wrapAround = signal;
  }

  public boolean isWrapAround() {
    return wrapAround;
  }

  /**
   * Item coordinates are relative to the content, so subtracting scrollY moves every item
   * together.
   */
  public void paint(Graphics g) {
    for (int i = 0; i < itemCount; i++) {
      Selectable item = items[i];
      if (item.visible) {
        item.paint(g, originX + item.x, originY + item.y - scrollY);
      }
    }

    // draw scrollbar
    if (contentHeight > viewHeight - bottomMargin) {
      // Dialogs measure the track from below the title header. Example: viewHeight 100, a title
      // with headerHeight2 20, contentHeight 225 gives sbHeight 75 and sbTotal 200; the thumb is
      // 75*75/200 = 28 and, at scrollY 50, its offset is 75*50/200 = 18.
      if (this instanceof DialogScreen) {
        int topHeight = 0;
        if (title != null) {
          topHeight = DialogScreen.headerHeight2;
        }
        int sbHeight = viewHeight - topHeight - 5;
        int sbTotal = contentHeight - topHeight - 5;

        int scrollBarHeight = sbHeight * sbHeight / sbTotal;
        int scrollBarOffset = sbHeight * scrollY / sbTotal;
        int sbMargin = 1;
        int scrollBarX = originX + getContentWidth() - scrollbarWidth - sbMargin;
        // MenuScreen and PopupMenu are tested before the general dialog case and pass different
        // last three arguments to drawScrollbar.
        if (this instanceof MenuScreen) {
          Formatter.drawScrollbar(g, originY + topHeight + 2, sbHeight, scrollBarX,
              scrollBarOffset,
              scrollBarHeight, 59, 60, 61);
        } else if (this instanceof PopupMenu) {
          Formatter.drawScrollbar(g, originY + topHeight + 2, sbHeight, scrollBarX,
              scrollBarOffset,
              scrollBarHeight, 245, 246, 247);
        } else {
          Formatter.drawScrollbar(g, originY + topHeight + 2, sbHeight, scrollBarX,
              scrollBarOffset,
              scrollBarHeight, 17, 18, 19);
        }
      } else {
        // Non-dialog screens hide their scrollbar while a dialog or an overlay is drawn over them.
        if (Lightpilot.activeDialog == null && overlay == null) {
          // draw scrollbar
          int sbHeight = viewHeight - topMargin - 2 - bottomMargin;
          int sbTotal = contentHeight - topMargin - 2;

          int scrollBarHeight = sbHeight * sbHeight / sbTotal;
          int scrollBarOffset = sbHeight * scrollY / sbTotal;
          int sbMargin = 1;
          int scrollBarX = originX + getContentWidth() - scrollbarWidth - sbMargin;
          Formatter.drawScrollbar(g, originY + topMargin + 1, sbHeight, scrollBarX, scrollBarOffset,
              scrollBarHeight, 73, 74, 75);
        }
      }
    }
  }

  public void paintForeground(Graphics g) {

  }

  public final int getContentWidth() {
    return width - rightMargin;
  }

  public void setBacklight(boolean signal) {
    Lightpilot.getCanvas().refresh(signal, false);
  }

  /**
   * The first handler that returns true consumes the key; the focused item is asked only if it is
   * visible.
   */
  public boolean dispatchKey(int gameKey, boolean longClick) {
    if (overlay != null && overlay.onKey(gameKey, longClick)) {
      return true;
    } else {
      if (selectedIndex != -1 && items[selectedIndex].visible
          && items[selectedIndex].onKey(gameKey, longClick)) {
        return true;
      } else {
        return handleKey(gameKey, longClick);
      }
    }
  }

  /**
   * Walks upward from the focused item, skipping items that are not focusable; if it finds none,
   * newSelIndex ends equal to the old index, which the code below reads as "nothing above".
   */
  public void scrollUp() {
    if (itemCount > 0) {
      boolean justify = true;
      boolean bot = false;

      int oldSelIndex = selectedIndex;
      int newSelIndex = oldSelIndex;
      do {
        // we check all items upwards
        newSelIndex--;
        if (newSelIndex < 0) {
          // With nothing focused the key is ignored unless wrapAround or scrollable is set; if no
          // item is focusable the walk eventually reaches -1 here and also returns.
          if (oldSelIndex == -1 && (newSelIndex == -1 || !wrapAround && !scrollable)) {
            newSelIndex = -1;
            return;
          } else if (wrapAround) {
            newSelIndex = itemCount - 1;
          } else {
            // Without wrapping, the top of the list maps back to the current item so the loop
            // stops.
            newSelIndex = oldSelIndex;
          }
        }

        if (newSelIndex == oldSelIndex) {
          break;

        } else if (!items[newSelIndex].isFocusable()) {
          continue;
        }
        break;
      } while (true);

      // stega upp i scrollwheel
      if (scrollable) {
        int step = scrollUnits.lineHeight * 2;
        // No item above, or the walk wrapped to a lower position: scroll up one step instead,
        // clamped at 0 and snapped to 0 under 4 pixels (lineHeight 10 gives step 20, so scrollY 23
        // becomes 0). Only at the top with wrapAround does it go on to focus the wrapped item.
        if (newSelIndex >= oldSelIndex) {
          if (scrollY > 0 || !wrapAround) {
            scrollY = Math.max(scrollY - step, 0);
            if (scrollY < 4) {
              scrollY = 0;
            }
            setBacklight(this instanceof DialogScreen);
            return;
          }
          bot = true;
          justify = false;
          if (contentHeight > 0) {
            // Jumps to the largest offset so the wrapped-to item at the end is in view; bot true
            // and justify false make adjustScroll align only its bottom.
            scrollY = Math.max(0, contentHeight - (viewHeight - bottomMargin));
          }
        } else {
          int upperScrollLimit = scrollY - step;
          Selectable nextItem = items[newSelIndex];
          // If the item above still ends above where the view would start after one step, scroll
          // one step and keep focus. Example: step 20, scrollY 100 gives limit 80; an item at y
          // 30, height 20 ends at 50, so scrollY becomes 80.
          if (nextItem.y + nextItem.height < upperScrollLimit) {
            scrollY -= step;
            setBacklight(this instanceof DialogScreen);
            return;
          }
        }
      }

      // Unfocus runs only when the index changes, but focus is called either way; scrollUp passes
      // 1, scrollDown 2 and setSelectedIndex 0.
      if (selectedIndex != newSelIndex) {
        oldSelIndex = selectedIndex;
        if (oldSelIndex != -1) {
          items[oldSelIndex].unfocus();
        }
        selectedIndex = newSelIndex;
      }
      items[selectedIndex].focus(1);
      adjustScroll(items[selectedIndex], justify, bot);
      setBacklight(this instanceof DialogScreen);
    } else if (scrollY > 0) {
      scrollY -= scrollUnits.lineHeight * 2;
      if (scrollY < 4) {
        scrollY = 0;
      }
      setBacklight(this instanceof DialogScreen);
    }
  }

  /**
   * Mirrors scrollUp: walks downward to the next focusable item and, on scrollable screens, pages
   * through content that lies between items.
   */
  public void scrollDown() {
    if (itemCount > 0) {
      // indentifiera val
      int oldSelIndex = selectedIndex;
      int newSelIndex = oldSelIndex;

      do {
        // we check all items downwards
        newSelIndex++;
        if (newSelIndex == itemCount) { 
          // With nothing focused the first focusable item is taken; if none exists the walk
          // reaches the end and the method returns without scrolling.
          if (selectedIndex == -1) {
            newSelIndex = -1;
            return;
          }
          if (wrapAround) {
            newSelIndex = 0;
          } else {
            newSelIndex = oldSelIndex;
          }
        }

        if (newSelIndex == oldSelIndex) {
          break;
        } else {
          if (!items[newSelIndex].isFocusable()) {
            continue;
          }
          break;
        }
      } while (true);

      // stega ner i scrollwheel
      if (newSelIndex <= selectedIndex && scrollable) {
        if (contentHeight != -1) {
          int totalClipHeight = viewHeight - bottomMargin;
          int maxY = contentHeight - totalClipHeight;
          if (scrollY < maxY) {
            scrollY += scrollUnits.lineHeight * 2;
            scrollY = Math.min(scrollY, maxY);
            if (maxY - scrollY < 4) {
              scrollY = maxY;
            }
            setBacklight(this instanceof DialogScreen);
            return;
          }
        }

        // At the bottom with wrapAround the view jumps to the top before focus moves to the
        // wrapped item.
        if (wrapAround) {
          scrollY = 0;
        }
      }

      // While the next item's bottom lies more than one step below the view, scroll one step and
      // keep focus. Example: view 200, no bottom margin, item at y 400, height 30 gives lower
      // limit 230; scrollY 0 moves to 20.
      if (newSelIndex >= selectedIndex) {
        Selectable nextItem = items[newSelIndex];
        int lowerScrollLimit = nextItem.y + nextItem.height - (viewHeight - bottomMargin);
        int upperScrollLimit = scrollY + scrollUnits.lineHeight * 2;
        if (upperScrollLimit < lowerScrollLimit) {
          scrollY = upperScrollLimit;
          setBacklight(this instanceof DialogScreen);
          return;
        }
      }

      if (oldSelIndex != -1) {
        items[oldSelIndex].unfocus();
      }
      selectedIndex = newSelIndex;
      items[selectedIndex].focus(2);
      // Only the bottom is aligned, so an item that fits leaves the offset untouched.
      adjustScroll(items[selectedIndex], false, true);
      setBacklight(this instanceof DialogScreen);
    } else if (contentHeight > 0) {
      int totalClipHeight = viewHeight - bottomMargin;
      int maxY = contentHeight - totalClipHeight;
      if (scrollY < maxY) {
        scrollY = Math.min(scrollY + scrollUnits.lineHeight * 2, maxY);
        if (maxY - scrollY < 4) {
          scrollY = maxY;
        }
        setBacklight(this instanceof DialogScreen);
      }
    }
  }

  /**
   * Matches by reference; an item not in the list leaves focus as it was.
   */
  public void focusItem(Selectable screenItem) {
    for (int i = 0; i < itemCount; i++) {
      if (screenItem == items[i]) {
        setSelectedIndex(i);
        break;
      }
    }
  }

  /**
   * Takes any index without checking range or focusability; -1 clears focus without scrolling.
   */
  public void setSelectedIndex(int id) {
    if (selectedIndex != -1) {
      items[selectedIndex].unfocus();
    }
    selectedIndex = id;
    if (selectedIndex != -1) {
      items[selectedIndex].focus(0);
      adjustScroll(items[selectedIndex], true, true);
    }
  }

  /**
   * The bottom test wins over the top test. Example: viewHeight 200, bottomMargin 20, an item at y
   * 190, height 20, no padding gives bottomY 210, so scrollY 0 becomes 30; topY is clamped at 0,
   * so the view never scrolls above the content.
   */
  private void adjustScroll(Selectable item, boolean justify, boolean bot) {
    if (scrollable) {
      int topY = Math.max(0, item.y - item.getTopPadding() - topMargin);
      int bottomY = item.y + item.height;
      bottomY += item.getBottomPadding();

      if (viewHeight - bottomMargin < bottomY &&
          scrollY < bottomY - (viewHeight - bottomMargin) && bot) {
        // item reaches below the visible area
        scrollY = (bottomY - (viewHeight - bottomMargin));
      } else if (scrollY > topY && justify) {
        // item starts above the visible area
        scrollY = topY;
      }
    }
  }

  public Selectable getSelectedItem() {
    return selectedIndex != -1 ? items[selectedIndex] : null;
  }

  /**
   * Leaves focus unchanged when no item is focusable.
   */
  public void selectFirstFocusable() {
    for (int i = 0; i < itemCount; i++) {
      if (items[i].isFocusable()) {
        setSelectedIndex(i);
        break;
      }
    }
  }

  public void onItemSelected(int index) {

  }

  /**
   * Returns null and shows nothing when the collected list is empty; screen ids 14 and 23 get only
   * the exit entry on bottom bar screens.
   */
  public PopupMenu showMenu() {
    Vector menuItems = getExtraCommands();
    if (this instanceof BottomBarScreen) {
      int screenId = Lightpilot.getCurrentScreenId();

      // these screens only get the exit command
      boolean extendedTitleScreen = screenId == 14 || screenId == 23;

      // menykomandon som ligger under Extra
      if (!extendedTitleScreen) {
        if (menuItems.size() > 0) {
          menuItems.addElement("sep");
        }
        String extraText = "Extra";
        // The " (*)" suffix is added only outside demo mode.
        if (!demoMode) {
          extraText += " (*)";
        }
        Vector addMenu = buildMenuItems(screenId);
        menuItems.addElement(
            new MenuCommand(extraText, (short) 147, Colors.menuColor,
                null, addMenu, 0));

        Vector helpItems = new Vector();
        helpItems.addElement(new MenuCommand("Info over NaviGids", (short) 36));
        helpItems.addElement(new MenuCommand("Online help", (short) 65));
        // Screen id 41 gets no third help entry.
        if (screenId != 41) {
          helpItems.addElement(new MenuCommand("Mijn webportal", (short) 154));
        }

        menuItems.addElement
            (new MenuCommand("Help", (short) -1, Colors.menuColor, null, helpItems, 0));
        // The listed screen ids get no settings entry.
        if (screenId != 29 &&
            screenId != 30 &&
            screenId != 31 &&
            screenId != 33 &&
            screenId != 32 &&
            screenId != 5 &&
            screenId != 16) {
          menuItems.addElement(MenuCommand.settingsMenu());
        }
      }

      menuItems.addElement(new MenuCommand("Afsluiten", (short) 37));
    }

    PopupMenu popupMenu = null;
    if (menuItems.size() > 0) {
      popupMenu = new PopupMenu(this, menuItems, -1, -1, false);
      Lightpilot.showPopup(popupMenu);
    }

    return popupMenu;
  }

  /**
   * Builds the Extra submenu from GPS state, the mileage report settings and the visible
   * shortcuts.
   */
  private Vector buildMenuItems(int screenId) {
    // menykomandon som ligger under Extra
    Vector addMenu = new Vector();

    Vector shortcuts = Navigation.shortcuts;

    if (screenId == 4) {
      // The demo entry appears only on screen 4, when a demo exists, is not already running and a
      // route is set.
      boolean started = Lightpilot.gps.isDemoRunning();
      if (Lightpilot.gps.hasDemo()) {
        if (started || Lightpilot.router.getRoute() != null) {
          if (!started) {
            addMenu.addElement(new MenuCommand("Routedemo weergeven", (short) 16));
          }
        }
      }
    }

    addMenu.addElement(new MenuCommand("Oproep plaatsen", (short) 93));

    // Status 2 and 1 each add one GPS entry; any other status adds none.
    int itemId = Lightpilot.gps.getStatus();
    if (itemId == 2) {
      addMenu.addElement(new MenuCommand("GPS aanzetten", (short) 97));
    } else if (itemId == 1) {
      addMenu.addElement(new MenuCommand("GPS uitzetten", (short) 98));
    }

    // Screen 21 gets no mileage report entries.
    if (screenId != 21) {
      if (addMenu.size() > 0) {
        addMenu.addElement("sep");
      }

      if (Settings.mileageReportActive) {
        addMenu.addElement(new MenuCommand("Reisrapport be\u00ebindigen", (short) 87));
        if (Settings.mileageReportPaused) {
          addMenu.addElement(new MenuCommand("Reisrapport hervatten", (short) 107));
        } else {
          addMenu.addElement(new MenuCommand("Reisrapport onderbreken", (short) 106));
        }
      } else {
        addMenu.addElement(new MenuCommand("Reisrapport starten", (short) 86));
      }

      if (Settings.mileageReportStart != 0) {
        addMenu.addElement(new MenuCommand("Reisrapport weergeven", (short) 153));
      }
    }

    if (shortcuts != null) {

      boolean separate = false;
      int affectedIndex = 0;

      // Ids use the position in Navigation.shortcuts, hidden entries included, while the number
      // label counts skipped type 5 entries but not hidden ones, and only the first ten labels (0
      // to 9) are given. Example: [hidden A, type 5 B without full mode, C] gives C id 202 and
      // label "1".
      for (int i = 0; i < shortcuts.size(); i++) {
        Shortcut shortcut = (Shortcut) shortcuts.elementAt(i);
        int shortcutType = shortcut.type;

        if (shortcut.hidden) {
          continue;
        }

        // shortcuts of type 5 are left out unless the GPS side supports them, but still use up a number
        if (shortcutType == 5 &&
            !Lightpilot.gps.isFullMode()) {
          affectedIndex++;
          continue;
        }

        if (!separate) {
          addMenu.addElement("sep");
          separate = true;
        }

        String shorcutIndex;
        if (affectedIndex <= 9) {
          shorcutIndex = Integer.toString(affectedIndex);
        } else {
          shorcutIndex = null;
        }
        affectedIndex++;
        addMenu.addElement(new MenuCommand(shortcut.name,
            (short) (200 + i),
            Colors.menuColor, shorcutIndex));
      }
    }
    return addMenu;
  }

  /**
   * Builds a new Vector on every call, so showMenu can append to it without changing
   * extraCommands.
   */
  Vector getExtraCommands() {
    Vector extraMenuCommands = new Vector();
    if (extraCommands != null) {
      for (int i = 0; i < extraCommands.length; i++) {
        MenuCommand menuCommand = extraCommands[i];
        if (menuCommand != null) {
          extraMenuCommands.addElement(menuCommand);
        }
      }
    }
    return extraMenuCommands;
  }

  /**
   * Clears the left and center commands to null and -1.
   */
  void setRightCommand(String rightText, short rightCommand) {
    leftText = null;
    leftCommand = -1;

    this.rightCommand = rightCommand;
    this.rightText = rightText;

    centerText = null;
    centerCommand = -1;
  }

  void setCommands(String rightText,
      short rightCommand,
      String leftText,
      short leftCommand) {
    this.leftText = leftText;
    this.leftCommand = leftCommand;

    this.rightCommand = rightCommand;
    this.rightText = rightText;

    centerText = null;
    centerCommand = -1;
  }

  /**
   * Clears the right command.
   */
  void setLeftCommand(String leftText,
      short leftCommand,
      String centerText,
      short centerCommand) {
    rightCommand = -1;
    rightText = null;

    this.leftText = leftText;
    this.leftCommand = leftCommand;

    this.centerText = centerText;
    this.centerCommand = centerCommand;
  }

  public abstract void handleCommand(short commandId);

  public String getSubtitle() {
    return null;
  }

  public boolean hasCustomMenu() {
    return false;
  }

  public boolean isScrollable() {
    return true;
  }

  public void onScrolled() {

  }

  /**
   * Every key not listed is reported as consumed. The last two codes run command 0 on a short
   * press and return false.
   */
  public boolean handleKey(int gameKey, boolean longClick) {
    switch (gameKey) {
      case Canvas.UP:
        scrollUp();
        onScrolled();
        break;
      case Canvas.DOWN:
        scrollDown();
        onScrolled();
        break;
      case 268435203:
        if (!longClick) {
          showMenu();
        }
        break;
      case 268435204:
      case 268435205:
        if (!longClick) {
          handleCommand((short) 0);
        }
        return false;
    }
    return true;
  }

  public void onEvent(RequestTask sender, int eventId, Object data) {
  }

  public void onEventValue(RequestTask sender, int eventId, int value, Object data) {
    Lightpilot.handleEvent(value, data);
  }

  /**
   * Resets the clip to the canvas's full width and height.
   */
  public void setClipToScreen(Graphics g) {
    Displayable sDisplay = Lightpilot.getCanvas();
    int screenHeight = sDisplay.getHeight();
    int screenWidth = sDisplay.getWidth();
    g.setClip(0, 0, screenWidth, screenHeight);
  }

}
