/*
 * Provides the shared behaviour of key-driven screens built from a fixed-capacity array of
 * widgets, at most one of which holds focus. A key goes through dispatchKey to an overlay widget,
 * then to the focused widget, and only if both decline to handleKey, where arrow keys call
 * focusPrevious or focusNext and then onFocusChanged. While scrolling is set, a focus move may
 * instead scroll by two text lines of scrollMetrics, and ensureVisible moves scrollOffset so the
 * new focus is in view. paint draws visible widgets shifted by the origin and scrollOffset and
 * adds a scroll bar when contentHeight exceeds height.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Widget;

public abstract class ListScreen implements Listener {

  /**
   * Never grown, so adding more widgets than the constructor's capacity throws
   * ArrayIndexOutOfBoundsException; only the first itemCount slots are live.
   */
  private Widget[] items = null;
  private int itemCount = 0;
  private int focusIndex = -1;
  public int originX = 0;
  public int originY = 0;
  public int width = 0;
  public int height = 0;
  public String title = null;
  public boolean closable = true;
  public int scrollOffset = 0;
  public int contentHeight = -1;
  public boolean scrolling = false;
  public ActionCommand[] menuItems = null;
  public Widget overlay = null;
  public static TextPainter defaultStyle;
  public static TextPainter selectedStyle;
  public static TextPainter titleStyle;
  public static TextPainter scrollMetrics;
  public static TextPainter buttonStyle;
  public static int spacing;
  public static int lineHeight;
  public static int checkBoxHeight;
  public static int stripeWidth;
  public static int scrollBarWidth;

  protected ListScreen(int capacity) {
    items = new Widget[capacity];
  }

  protected int addItem(Widget item) {
    items[itemCount++] = item;
    if (itemCount == 1) {
      setFocus(0);
    }
    return itemCount - 1;
  }

  protected void clearItems() {
    itemCount = 0;
    focusIndex = -1;
  }

  protected Widget getItem(int index) {
    return items[index];
  }

  protected int getItemCount() {
    return itemCount;
  }

  public void paint(Graphics g) {
    int i = 0;
    while (i < itemCount) {
      Widget widget = items[i];
      if (widget.visible) {
        widget.paint(g, originX + widget.posX, originY + widget.posY - scrollOffset);
      }
      i++;
    }
    // Scroll bar
    if (contentHeight > height) {
      g.setColor(Skin.palette[42]);
      // The local height shadows the field: the track is the page height minus 28 pixels, and the
      // thumb is that track scaled by track over content height minus 28. With height 200 and
      // contentHeight 300 the track is 172, the thumb 172 * 172 / 272 = 108, and at scrollOffset
      // 100 it starts 172 * 100 / 272 = 63 pixels down.
      int height = this.height - 26 - 2;
      int len = contentHeight - 26 - 2;
      len = height * height / len;
      int off = height * scrollOffset / (contentHeight - 26 - 2);
      int x = originX + width - scrollBarWidth - 1;
      NavigationUtils.drawStripe(g, originY + 26 + 1, height, x, off, len, true);
    }
  }

  public void updateDisplay(boolean dialogOnly) {
    Lightpilot.currentCanvas().requestRepaint(dialogOnly);
  }

  public final boolean dispatchKey(int key, boolean repeat) {
    // The overlay sees keys first, then the focused widget if it is visible; a true from either
    // consumes the key before handleKey runs.
    if (((overlay != null) && overlay.keyPressed(key, repeat))
        || ((focusIndex != -1) && items[focusIndex].visible && items[focusIndex].keyPressed(key,
            repeat))) {
      return true;
    }
    return handleKey(key, repeat);
  }

  public void focusPrevious() {
    if (itemCount > 0) {
      int focusIndex = this.focusIndex;
      do {
        focusIndex--;
        if (focusIndex < 0) {
          // With no prior focus the first step wraps to the last item, so reaching -1 here means a
          // full pass found nothing visible and focus stays unset.
          if ((focusIndex == -1) && (this.focusIndex == -1)) {
            return;
          }
          focusIndex = itemCount - 1;
        }
      } while ((focusIndex != this.focusIndex) && !items[focusIndex].isVisible());
      boolean restricted = true;
      boolean expanded = false;
      if (scrolling) {
        int jump = scrollMetrics.lineHeight * 2;
        // An index not below the current one means the walk wrapped or found no other visible
        // item. A scrolled view then scrolls up one jump and keeps focus; only at the top does
        // focus wrap, and the view jumps to the bottom of the content.
        if (focusIndex >= this.focusIndex) {
          if (scrollOffset > 0) {
            scrollOffset = Math.max(scrollOffset - jump, 0);
            updateDisplay(this instanceof DialogScreen);
            return;
          }
          restricted = false;
          expanded = true;
          if (contentHeight > 0) {
            scrollOffset = Math.max(0, contentHeight - height);
          }
        } else {
          Widget item = items[focusIndex];
          // When the previous item lies more than a jump above the visible top, the view scrolls
          // up one jump and the focus waits.
          if (item.posY + item.height < scrollOffset - jump) {
            scrollOffset = scrollOffset - jump;
            updateDisplay(this instanceof DialogScreen);
            return;
          }
        }
      }
      if (this.focusIndex != -1) {
        items[this.focusIndex].deactivate();
      }
      this.focusIndex = focusIndex;
      items[focusIndex].activate();
      ensureVisible(items[focusIndex], restricted, expanded);
      updateDisplay(this instanceof DialogScreen);
    }
    return;
  }

  public void focusNext() {
    if (itemCount > 0) {
      int focusIndex = this.focusIndex;
      do {
        focusIndex++;
        if (focusIndex == itemCount) {
          if (this.focusIndex == -1) {
            return;
          }
          focusIndex = 0;
        }
      } while ((focusIndex != this.focusIndex) && !items[focusIndex].isVisible());
      // On a wrap with scrolling, the view first scrolls down in two-line steps until
      // contentHeight - height is reached, and only then returns to offset 0 and moves focus to
      // the first item; with contentHeight -1 it returns to 0 at once.
      if (focusIndex <= this.focusIndex) {
        if (scrolling) {
          if (contentHeight == -1) {
            scrollOffset = 0;
          } else {
            int bottom = contentHeight - height;
            if (scrollOffset < bottom) {
              scrollOffset = Math.min(scrollOffset + scrollMetrics.lineHeight * 2, bottom);
              updateDisplay(this instanceof DialogScreen);
              return;
            }
            scrollOffset = 0;
          }
        }
      }
      if (this.focusIndex != -1) {
        items[this.focusIndex].deactivate();
      }
      this.focusIndex = focusIndex;
      items[focusIndex].activate();
      ensureVisible(items[focusIndex], false, true);
      updateDisplay(this instanceof DialogScreen);
    }
    return;
  }

  public void focusItem(Widget widget) {
    int i = 0;
    while (i < itemCount) {
      if (widget == items[i]) {
        setFocus(i);
        return;
      }
      i++;
    }
  }

  public void setFocus(int focusIndex) {
    if (this.focusIndex != -1) {
      items[this.focusIndex].deactivate();
    }
    this.focusIndex = focusIndex;
    if (focusIndex != -1) {
      items[focusIndex].activate();
      ensureVisible(items[focusIndex], true, true);
    }
  }

  /**
   * expanded lets the view scroll down so the item's bottom plus 3 pixels is at the view's bottom;
   * otherwise restricted lets it scroll up so the item's top sits a third of the view below the
   * top. With height 150: an item at posY 200, height 20 gives end 223 and moves offset 0 to 73;
   * an item at posY 100 with offset 180 moves it to 100 - 50 = 50.
   */
  private void ensureVisible(Widget widget, boolean restricted, boolean expanded) {
    if (scrolling) {
      int content = Math.max(0, widget.posY - height / 3);
      int end = widget.posY + widget.height + 3;
      if ((height < end) && (scrollOffset < (end - height)) && expanded) {
        scrollOffset = end - height;
      } else if ((scrollOffset > content) && restricted) {
        scrollOffset = content;
      }
    }
  }

  public int getFocusIndex() {
    return focusIndex;
  }

  public Widget getFocusedItem() {
    return (focusIndex != -1) ? items[focusIndex] : null;
  }

  public void focusFirst() {
    int i;
    for (i = 0; i < itemCount; i++) {
      if (items[i].isVisible()) {
        setFocus(i);
        break;
      }
    }
  }

  public boolean handleKey(int key, boolean repeat) {
    switch (key) {
    case Canvas.UP:
    case Canvas.LEFT:
      focusPrevious();
      onFocusChanged();
      break;
    case Canvas.RIGHT:
    case Canvas.DOWN:
      focusNext();
      onFocusChanged();
      break;
    // This key code calls onCode(0) once per press, ignoring repeats, and returns false; every
    // other key, handled or not, returns true.
    case 268435205:
      if (!repeat) {
        onCode((short) 0);
      }
      return false;
    default:
    }
    return true;
  }

  public void onFocusChanged() {
  }

  public void onData(int subject, Object data) {
  }

  public void onEvent(int requestType, int code, Object data) {
    Lightpilot.dispatchCommand(code, data);
  }

  public boolean isClosable() {
    return false;
  }

  public abstract void onCode(short value);

  /**
   * Whether this screen is the one in front; its widgets show their focus only then. A view is
   * covered while a dialog is open (Page).
   */
  public boolean canClose() {
    return true;
  }

  /**
   * Whether the focused widget shows its focus without being pressed. 012 takes keys only, no
   * pointer presses, so the focus always shows.
   */
  public boolean isBusy() {
    return true;
  }

  /**
   * Set, menu rows (011's MenuItem) leave out their right-hand values; no part sets it.
   */
  public static boolean hideValues;

  /**
   * Resets the clip to the whole canvas, after a widget drew its scrolling text in a narrower one.
   */
  public void clipToScreen(Graphics g) {
    MainCanvas canvas = Lightpilot.currentCanvas();
    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
  }

}
