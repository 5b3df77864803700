/*
 * Draws a scrollable, selectable text list with optional icons, a separator line before
 * markedIndex and up to two detail lines under the focused selection. The public constructor
 * builds a compact bordered popup, while create and the protected constructor build the full list
 * with icons and detail text. Every selection change runs through selectAndScroll, which restarts
 * the marquee clock, recalculates the detail height and scrolls the selected row fully into view.
 * paint places rows from itemHeight, scrollY, the separator gap and detail height, and adds a
 * scroll bar when content is taller than the view. With typeAhead on, digit keys jump by first
 * letter using multi-tap input.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MapUtil;

public class MenuList extends ItemList {
  /**
   * Index of the first item after the separator, or -1 for no separator; rows at or after it are
   * pushed down by separatorSize pixels.
   */
  protected int markedIndex = -1;
  protected int separatorSize = 5;

  /**
   * Pixel offset of the content from the top of the view; it may go as low as -edgePad.
   */
  protected int scrollY = 0;
  protected int itemHeight = 0;
  /**
   * Extra height under the selected row for its detail text; rows after the selection move down by
   * it.
   */
  protected int detailHeight = 0;
  protected int textPadY = 3;
  protected int textPadX = 4;
  protected int edgePad = 0;

  /**
   * Compact mode is the bordered popup form, without icons or detail lines.
   */
  private boolean compact = false;

  protected TextRenderer font = null;

  public boolean showBottomLine = false;
  /**
   * Time of the last selection change; the marquee counts from it.
   */
  protected long lastMoveTime = 0;
  public boolean typeAhead = false;
  public int firstSearchIndex = 0;
  protected int contentHeight = 0;
  
  public static MenuList create(WidgetScreen screen) {
    return new MenuList(screen, 3);
  }

  public MenuList(WidgetScreen screen) {
    super(screen);
    compact = true;
    font = WidgetScreen.boldFont;
    itemHeight = font.lineHeight + 5;
    textPadY = 4;
  }

  protected MenuList(WidgetScreen screen, int skinType) {
    super(screen);
    compact = false;

    font = WidgetScreen.boldFont;
    itemHeight = font.lineHeight + 3;
    edgePad = 0;
    int minHeight = 28;
    // Raises short rows to 28 px and pushes the text down: a 15 px line gives itemHeight 18, (28 -
    // 18 + 1) / 2 = 5, so textPadY grows by 6 to 9.
    if (itemHeight < minHeight) {
      // Enlarge item slightly to fit minimum height
      textPadY += Math.max(2, 1 + ((minHeight - itemHeight + 1) / 2));
      itemHeight = minHeight;
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    // Compact mode compares the inner height, since the stored height excludes the border.
    if (((compact ? height - 2 : height) > this.height) && (scrollY > 0)) {
      // Make sure there are no scrolling space wasted at the bottom
      int heightDiff = (compact ? height - 2 : height) - this.height;
      // Growing the view by heightDiff pulls scrollY back by the same amount, not below 0: scrollY
      // 30 and 20 px more height give 10.
      scrollY = scrollY > heightDiff ? (scrollY - heightDiff) : 0;
    }
    if (compact) {
      // Leave room for the border in compact mode
      super.setBounds(x + 1, y + 1, width - 2, height - 2);
    } else {
      super.setBounds(x, y, width, height);
    }
  }

  protected void updateDetailHeight() {
    // Compact lists never get detail lines, so their detailHeight is left unchanged.
    if (!compact) {
      detailHeight = 0;
      Object selItem;
      // Detail space appears only while the list is focused and the selection is an Item with
      // display text; a distance text adds a second line.
      if (focused && ((selItem = getSelectedItem()) instanceof Item)) {
        Item item = (Item) selItem;
        if (item.getDisplayText() != null) {
          detailHeight = WidgetScreen.scrollMetrics.lineHeight + 3;
          if (item.getDistanceText() != null) {
            detailHeight += WidgetScreen.scrollMetrics.lineHeight;
          }
        }
      }
    }
  }

  public int getTotalHeight() {
    // Unlike the height paint computes, this total leaves out edgePad.
    return getItemCount() * itemHeight
        + (compact ? 2 : 0) // Border
        + (markedIndex == -1 ? 0 : separatorSize) + detailHeight;
  }

  public int getMaxItemWidth(boolean includeIcons) {
    int itemCount = getItemCount();
    int maxWidth = 0;
    for (int i = 0; i < itemCount; i++) {
      int width = font.measureWidth(getItem(i).toString());
      if (width > maxWidth) {
        maxWidth = width;
      }
    }
    return maxWidth + textPadX + (compact ? 2 : 0) // Border
        + (includeIcons ? 4 : 0);
  }

  public void setMarkedIndex(int markedIndex) {
    this.markedIndex = markedIndex;
  }

  public void clear() {
    super.clear();
    markedIndex = -1;
    scrollY = 0;
  }

  public boolean selectPrevious() {
    if ((getItemCount() > 0) && (getSelectedIndex() == -1)) {
      scrollY = 0;
    }
    return super.selectPrevious();
  }

  private int lastKey = 0;
  private int keyRepeat = 0;
  private long lastKeyTime = 0;

  private char mapKeyToChar(int key) {
    // Indexed by digit; each entry is the starting character for that key.
    char[] numToLetter = { 'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };

    // Turns the character codes of '0' to '9' into 0 to 9; any other key yields 0, meaning no
    // letter.
    key -= 48;
    if ((key < 0) || (key > 9)) {
      return 0;
    }

    char ch = numToLetter[key];
    long currentTime = System.currentTimeMillis();
    // A different digit, or the same one after 800 ms, starts again at the key's first character.
    if (((key != lastKey) || ((currentTime - lastKeyTime) >= 800))) {
      // Key was changed, or 800 ms elapsed
      // So reset keyRepeat tracking
      keyRepeat = 0;
    } else {
      // Key was same as last pressed
      int maxKeyRepeat = 2;
      // Keys 7 and 9 allow one more step than the others; keys 0 and 1 never step.
      if (key == 7 || key == 9) {
        // Keys with 4 characters
        maxKeyRepeat = 3;
      } else if (key == 0 || key == 1) {
        // No characters on key
        maxKeyRepeat = 0;
      }
        
      // Increase repeat (but at most maxKeyRepeat)
      keyRepeat = Math.min(keyRepeat + 1, maxKeyRepeat);
      // Repeated presses step through the key's letters and then stay on the last: three quick
      // presses of 2 give 'a', 'b' and 'c', and a fourth stays on 'c'.
      ch += keyRepeat;
    }
    // Key and time are saved on every digit press, so the 800 ms window is measured from the
    // previous press.
    lastKeyTime = currentTime;
    lastKey = key;
    return ch;
  }

  /**
   * Returns false only for non-digit keys, leaving them to keyPressed; any digit is consumed, even
   * when nothing matches.
   */
  private boolean handleTypeAhead(int key) {
    char ch = mapKeyToChar(key);
    boolean zeroKey = (key == 48);
    if (ch == 0) {
      return false;
    }

    int limit;
    // When a separator exists, the search covers only the items before it unless firstSearchIndex
    // is set.
    if (firstSearchIndex != 0) {
      // In the middle of selecting a string among the first items
      limit = getItemCount();
    } else if (markedIndex == -1) {
      // No recent or quick menu - do quick search among all items
      limit = getItemCount();
    } else {
      // Search only among recent items
      limit = markedIndex;
    }

    if (zeroKey && (markedIndex != -1)) {
      // Zero key jumps to the first item after the separator
      setSelectedIndex(markedIndex);
      requestRepaint();
      return true;
    }

    for (int i = firstSearchIndex; i < limit; i++) {
      Object item = getItem(i);
      char first = item.toString().charAt(0);
      boolean separator = false;

      first = Character.toLowerCase(first);
      if (item instanceof Item) {
        // Items for which isSelectable() returns true are skipped by the search.
        separator = ((Item) item).isSelectable();
      }

      // Picks the first item whose lower-cased first character is at or after the typed letter:
      // with items starting 'b', 'd', 'f' and a typed 'c', the 'd' item is chosen.
      if (!separator && (first >= ch)) {
        setSelectedIndex(i);
        requestRepaint();
        return true;
      }
    }
    // Nothing was found - select last item in
    // list
    setSelectedIndex(limit - 1);
    requestRepaint();
    return true;
  }

  /**
   * The argument is the new index from selectAndScroll and only decides whether the bottom edge
   * pad applies; nothing happens until the list has a height.
   */
  protected void ensureVisible(int direction) {
    if (height > 0) {
      int selectedIndex = getSelectedIndex();
      // The separator gap counts once the selection is at or after markedIndex.
      int itemY = selectedIndex * itemHeight
          + (((markedIndex == -1) || (markedIndex >= (selectedIndex + 1))) ? 0
              : separatorSize);

      if (selectedIndex == 0) {
        itemY -= edgePad;
      }

      int bottom = itemY + itemHeight + detailHeight;
      if (direction == (getItemCount() - 1)) {
        bottom += edgePad;
      }

      // Scrolls up to the row's top, or down just enough to show its bottom with detail lines:
      // itemHeight 28, height 100, selection 5 and no separator give bottom 168, so scrollY
      // becomes 68.
      if (itemY < scrollY) {
        scrollY = Math.max(-edgePad, itemY);
      } else if (bottom > (scrollY + height)) {
        scrollY = Math.max(0, bottom - height);
      }
    }
  }

  /**
   * Because this is overridden, selection changes made by ItemList's selectNext and selectPrevious
   * also scroll.
   */
  public void setSelectedIndex(int idx) {
    selectAndScroll(idx, true);
  }

  public void selectAndScroll(int idx, boolean scroll) {
    super.setSelectedIndex(idx);

    // Resetting the time restarts the marquee from its opening pause.
    lastMoveTime = System.currentTimeMillis();

    // Must come before ensureVisible, whose bottom edge includes detailHeight.
    updateDetailHeight();

    if (scroll) {
      ensureVisible(idx);
    }
  }

  public void focusGained(int dir) {
    int itemCount;
    super.focusGained(dir);

    itemCount = getItemCount();
    if (itemCount > 1) {
      // With more than one item and wrap-around on the display, entering from direction 2 selects
      // the first item and from direction 1 the last.
      if (dir == 2) {
        if (display.getWrapAround()) {
          setSelectedIndex(0);
        }
      } else if (dir == 1) {
        if (display.getWrapAround()) {
          setSelectedIndex(itemCount - 1);
        }
      }
    }
  }

  private void goBack() {
    if (compact) {
      Lightpilot.getCanvas().refresh(4, false, false);
    } else {
      super.requestRepaint();
    }
  }

  public boolean keyPressed(int key, boolean firstPress) {
    boolean retVal = true;
    if (typeAhead && handleTypeAhead(key)) {
      return true;
    }

    switch (key) {
    case 1:
      // Up and down first offer the key to the display's tryActivate; only if it declines does the
      // selection move.
      if (display.tryActivate()) {
        return true;
      }
      retVal = selectPrevious();
      goBack();
      break;
    case 6:
      if (display.tryActivate()) {
        return true;
      }
      retVal = selectNext();
      goBack();
      break;
    case 8:
      // Key 8 sends code 1 to the owner when one is set, otherwise to the display.
      if (owner != null) {
        owner.onCode((short) 1);
      } else {
        display.handleEvent((short) 1, null);
      }
      break;
    case 5:
      Object selectedItem = getSelectedItem();
      if (selectedItem instanceof Item) {
        // Key 5 sends the selected Item's icon code unless it is -1; in every other case the key
        // is left unhandled.
        short command = ((Item) selectedItem).getIconCode();
        if (command != -1) {
          if (owner != null) {
            owner.onCode(command);
          } else {
            display.handleEvent(command, null);
          }
          return true;
        }
      }
      return false;
    default:
      return false;
    }
    // A compact popup consumes up and down even at the list ends; the full list returns false when
    // the selection could not move.
    return compact || retVal;
  }

  public void paint(Graphics g, int absX, int absY) {
    
    int itemCount = this.getItemCount();
    int selectedIndex = this.getSelectedIndex();
    boolean canGoBack = this.display.canGoBack();

    int padX = compact ? 1 : 2;
    int scrollBarAreaWidth = this.width;
    int globalX = absX;
    int viewWidth = this.width;

    if (compact) {
      g.setColor(Colors.palette[84]);
      // Fills one pixel beyond the bounds, under the border drawn at the end.
      g.fillRect(absX - 1, absY - 1, viewWidth + 2, height + 2);
    } else {
      updateDetailHeight();
      globalX += 4;
      scrollBarAreaWidth -= 4;
    }
    contentHeight = edgePad * 2 + (itemCount * itemHeight)
        + ((markedIndex == -1) ? 0 : separatorSize) + detailHeight;
    int virtHeight = contentHeight;

    // How far scrollY lies past the last regular scroll position; the virtual height grows by it
    // so the scroll bar follows.
    int bottomScroll = scrollY - (contentHeight - height - edgePad);
    if ((bottomScroll > 0) && (itemCount > 0)) {
      // Expand view size while scrolling beyond bottom
      virtHeight += bottomScroll;
    }

    if (virtHeight > height) {
      // The scrollbar will be shown - reduce
      // drawable area
      scrollBarAreaWidth -= WidgetScreen.keyRepeat;
    } else if (!compact) {
      scrollBarAreaWidth -= 4;
    }

    if (compact) {
      g.setClip(globalX, absY, viewWidth + 1, height);
    } else {
      g.setClip(globalX - 4, absY, viewWidth, height);
    }

    for (int i = 0; i < itemCount; i++) {
      // Draw list elements, taking scrolling into
      // account
      int itemY = absY + (i * itemHeight) - scrollY;

      boolean selected = i == selectedIndex;
      // Rows below the selection move down to make room for its detail lines.
      if (i > selectedIndex) {
        itemY += detailHeight;
      }

      if ((i > (markedIndex - 1)) && (markedIndex != -1)) {
        itemY += separatorSize;
        if (i == markedIndex) {
          // Draw line to separate quick
          // items and all items
          int lineY = itemY - (((separatorSize + 1) / 2));
          g.setColor(Colors.palette[compact ? 91 : 79]);
          g.drawLine(absX + 10, lineY, absX + scrollBarAreaWidth - 10, lineY);
        }
      }

      // A row is drawn if any part of it, including detail lines, can fall inside the view.
      if ((itemY < (absY - itemHeight - detailHeight))
          || (itemY > (absY + height))) {
        // This row will not be visible. Skip drawing
        // it
        continue;
      }

      Object item = getItem(i);
      boolean listItem = item instanceof Item;

      int drawY = itemY + textPadY;
      int drawX = globalX + textPadX;

      // A compact popup always highlights the selected row; the full list does so only when
      // focused and the display can go back.
      if (selected && (focused || compact)) {
        if (compact) {
          // This is an overlay popup.
          // Use special highlight color.
          int height = itemHeight + detailHeight;
          MapUtil.drawHighlightBar(g, absX, itemY, viewWidth + 1, height,
              88, 89);

          g.setColor(Colors.palette[87]);

          // Centers the text in the taller highlight bar.
          drawY += detailHeight / 2;
        } else if (focused && canGoBack) {
          int height = itemHeight + detailHeight;
          MapUtil.drawHighlightBar(g, globalX - 4, itemY, viewWidth + 1, height,
              75, 76);
          g.setColor(Colors.palette[73]);
        } else {
          // Otherwise draw the selected item in the plain item color
          g.setColor(Colors.palette[71]);
        }
      } else {
        g.setColor(Colors.palette[compact ? 85 : 71]);
      }

      if (listItem) {
        if (!compact) {
          if (!Settings.getInstance().rightToLeft) {
            // Leaves room for the icon on the left; in right-to-left mode the same 26 px comes off
            // the available width instead.
            drawX += 26;
          }
        }
        Item entry = (Item) item;
        if (entry.isSelectable()) {
          drawX += 12;
        }
        if (entry.getVisibilityIndex() == 1) {
          g
              .setColor(Colors.palette[(focused && canGoBack && selected) ? 78
                  : 72]);
        } else if (entry.getVisibilityIndex() == 2) {
          g.setColor(Colors.palette[72]);
        }
      }

      String itemName = item.toString();
      
      int textWidth = font.measureWidth(itemName);
      // Width from drawX to the right end of the text area, less the inner pad and 2 px.
      int availableTextWidth = scrollBarAreaWidth
          - drawX + absX - padX - 2;
      if (Settings.getInstance().rightToLeft && listItem && !compact) {
        availableTextWidth -= 26;
      }

      if (textWidth > availableTextWidth) {
        // There is not enough space for the item
        // name.
        if (selected
            && ((focused && canGoBack) || compact)) {
          // Item is selected and screen is focused.
          // Start scrolling text horizontally.
          int startX = getMarqueeOffset(textWidth, availableTextWidth - 1);
          g.setClip(
              drawX + ((Settings.getInstance().rightToLeft && listItem && !compact) ? 4 + 26 : 0), absY,
              availableTextWidth + 1, height);

          if (Settings.getInstance().rightToLeft) {
            // Right-to-left text is mirrored: its right edge sits as far from the view's right as
            // drawX is from the left, also clearing the scroll bar width.
            font.drawText(g, itemName, (absX + viewWidth)
                - (drawX - absX) - textWidth
                - (virtHeight > height ? WidgetScreen.keyRepeat : 0) + startX,
                drawY);
          } else {
            font.drawText(g, itemName, drawX - startX, drawY);
          }

          // Restores the list clip for the following rows.
          g.setClip(globalX, absY, scrollBarAreaWidth, height);
          itemName = null; // Do not draw text again
        } else {
          // Item is not selected. 
          // Just draw truncated text (...).
          itemName = font.truncateText(itemName, availableTextWidth);
          textWidth = font.measureWidth(itemName);
        }
      }

      if (itemName != null) {
        if (Settings.getInstance().rightToLeft) {
          font.drawText(g, itemName, (absX + viewWidth)
              - (drawX - absX) - textWidth
              - (virtHeight > height ? WidgetScreen.keyRepeat : 0), drawY);
        } else {
          font.drawText(g, itemName, drawX, drawY);
        }
      }

      if (listItem && !compact) {
        Item entry = (Item) item;
        if (entry.getVisibilityIndex() == 2) {
          g.setColor(Colors.palette[72]);
        } else {
          g.setColor(Colors.palette[(canGoBack) ? 74 : 71]);
        }
        // Draw icon
        entry.drawIcon(g, globalX + textPadX, itemY + itemHeight / 2, 6);

        if (selected && focused) {
          // Item is selected. Display item description
          // text.
          int detailY = itemY + itemHeight + 2;
          // Detail lines use scrollMetrics and are truncated to the same width as the item text.
          String descriptionString = WidgetScreen.scrollMetrics.truncateText(entry
              .getDisplayText(), availableTextWidth);
          String instructionString = WidgetScreen.scrollMetrics.truncateText(entry
              .getDistanceText(), availableTextWidth);
          if (Settings.getInstance().rightToLeft) {

            int areaRight = viewWidth - (drawX - absX)
                - (virtHeight > height ? WidgetScreen.keyRepeat : 0);
            WidgetScreen.scrollMetrics.drawText(g, descriptionString, areaRight
                - WidgetScreen.scrollMetrics.measureWidth(descriptionString),
                detailY);
            WidgetScreen.scrollMetrics.drawText(g, instructionString, areaRight
                - WidgetScreen.scrollMetrics.measureWidth(instructionString),
                detailY + WidgetScreen.scrollMetrics.lineHeight);
          } else {
            WidgetScreen.scrollMetrics
                .drawText(g, descriptionString, drawX, detailY);
            WidgetScreen.scrollMetrics.drawText(g, instructionString, drawX,
                detailY + WidgetScreen.scrollMetrics.lineHeight);
          }
        }
      }
    }
    Displayable screen = Lightpilot.getCanvas();
    // The clip is reset to the whole canvas so the scroll bar and border can be drawn outside the
    // list area.
    g.setClip(0, 0, screen.getWidth(), screen.getHeight());

    // The scroll bar appears only when content is taller than the view and the display can go
    // back.
    if (virtHeight > height && canGoBack) {
      /* Display scroll bar */
      int barHeight = (height * height / virtHeight);
      int barPosition = (height * (scrollY + edgePad) / virtHeight);

      if (compact) {
        if (Settings.getInstance().rightToLeft) {
          MapUtil.drawRoundedTab(g, absY, height, globalX + 1, barPosition,
              barHeight, 80, 81, 82, 83);
        } else {
          MapUtil.drawRoundedTab(g, absY, height, globalX + scrollBarAreaWidth
              + WidgetScreen.keyRepeat - WidgetScreen.bottomBarHeight + 1,
              barPosition, barHeight,
              80, 81, 82, 83);          
        }
      } else {
        if (Settings.getInstance().rightToLeft) {
          MapUtil.drawRoundedTab(g, absY, height, globalX + 1 - 4, barPosition,
              barHeight, 92, 93, 94, 95);
        } else {
          MapUtil.drawRoundedTab(g, absY, height, globalX + scrollBarAreaWidth
              + WidgetScreen.keyRepeat - WidgetScreen.bottomBarHeight - 1,
              barPosition, barHeight,
              92, 93, 94, 95);          
        }
      }
    }
    if (compact) {
      // This is an overlay popup. Draw border.
      g.setColor(Colors.palette[86]);
      g.drawRect(absX - 1, absY - 2, viewWidth + 2, height + 3);
    } else if (showBottomLine) {
      g.setColor(Colors.palette[38]);
      g.drawLine(absX, absY + height + 1, absX + viewWidth, absY + height + 1);
    }
  }

  /**
   * Cycles through a 1500 ms pause at offset 0, a 1 px step every 30 ms up to the overflow, and a
   * 1500 ms hold at the end. With 20 px of overflow the cycle is 3600 ms, and 1800 ms into it the
   * offset is 10.
   */
  protected int getMarqueeOffset(int textWidth, int availableWidth) {
    int textMaxOffset = textWidth - availableWidth;
    int delay = 1500;
    int offsetIncrementDelay = 30;
    int delayAndScroll = delay + (textMaxOffset * offsetIncrementDelay) + delay;
    // Time since the last selection change, wrapped into one cycle.
    int scrollIndex = (((int) (System.currentTimeMillis() - lastMoveTime)) % delayAndScroll);
    int startX = 0;
    if (scrollIndex > delay) {
      startX = Math.min((scrollIndex - delay) / 
                      offsetIncrementDelay, textMaxOffset);
    }
    
    // Timer 69 is removed and added again with 100 ms on each call, so every marquee paint
    // schedules the next tick.
    Lightpilot.uiState.removeTimer(display, (short) 69);
    Lightpilot.uiState.addTimer(100L, (short) 69, display);
    return startX;
  }  
  
  /**
   * Returns the selected Item's subtype, or the Widget default of 2 when nothing or a non-Item is
   * selected.
   */
  public int getSpan() {
    Object obj = getSelectedItem();
    if (obj != null && obj instanceof Item) {
      return ((Item) obj).getSubtype();
    }
    
    return 2;
  }
}
