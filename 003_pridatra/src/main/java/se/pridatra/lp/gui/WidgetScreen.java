/*
 * Base for screens that keep a fixed-capacity array of widgets, track which widget has focus, and
 * route keys. dispatchKey offers a key first to activeWidget, then to the focused widget if it is
 * selectable, and only then to the screen's own handleKey. By default handleKey moves focus
 * forward on keys 5 and 6 and backward on 1 and 2. A focus index of -1 means nothing has focus,
 * and the first widget added takes focus at once. Events received as a Listener go to
 * Lightpilot.dispatchEvent, while notifications are ignored by default.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.widget.Widget;

public abstract class WidgetScreen
  implements Listener
{
  /**
   * Capacity is set by the constructor's maxWidgets. Adding more widgets than that throws
   * ArrayIndexOutOfBoundsException in addWidget.
   */
  private Widget[] widgets;
  private int widgetCount;
  private int focusIndex;

  public String title;
  public MenuCommand[] actions;

  public int originX;
  public int originY;
  public int width;
  public int height;

  public Widget activeWidget;

  public static TextFont titleFont;
  public static TextFont headerFont;
  public static TextFont bodyFont;
  public static TextFont boldFont;
  public static TextFont smallFont;

  public static int margin;
  public static int statusBarHeight;
  public static int reserved;

  protected WidgetScreen(int maxWidgets)
  {
    widgets = null;
    widgetCount = 0;
    focusIndex = -1;
    originX = 0;
    originY = 0;
    width = 0;
    height = 0;
    title = null;
    actions = null;
    activeWidget = null;

    widgets = new Widget[maxWidgets];
  }

  protected int addWidget(Widget w)
  {
    widgets[widgetCount++] = w;
    // Only the first add sets focus, so later widgets never take focus from it.
    if(widgetCount == 1)
      setFocus(0);
    return widgetCount - 1;
  }

  public void paintWidgets(Graphics g)
  {
    for(int i = 0; i < widgetCount; i++) {
      Widget w = widgets[i];
      // Only selectable widgets are painted, at their x and y offset by the screen origin.
      if(w.selectable)
        w.paint(g, originX + w.x, originY + w.y);
    }
  }

  public void updateView(boolean update)
  {
    Lightpilot.getCanvas().setBusy(update);
  }

  public final boolean dispatchKey(int keyCode, boolean repeat)
  {
    // The checks short-circuit, so a widget that returns true consumes the key before the screen
    // sees it.
    if((activeWidget != null && activeWidget.handleKey(keyCode, repeat)) || (focusIndex != -1 && widgets[focusIndex].selectable && widgets[focusIndex].handleKey(keyCode, repeat)))
      return true;
    else
      return handleKey(keyCode, repeat);
  }

  public void focusPrevious()
  {
    if(widgetCount > 0) {
      int startIndex = focusIndex;
      do {
        if(--focusIndex < 0) {
          // When nothing had focus, the first decrement gives -2, which wraps to the last widget.
          // The walk then moves down, and reaching -1 again means no widget was selectable, so
          // focus stays empty.
          if(focusIndex == -1 && startIndex == -1) {
            focusIndex = -1;
            return;
          }
          focusIndex = widgetCount - 1;
        }
      } while(focusIndex != startIndex && !widgets[focusIndex].isSelectable());
      // When no other widget is selectable, the loop stops at startIndex, and that widget loses
      // and regains focus.
      if(startIndex != -1)
        widgets[startIndex].loseFocus();
      widgets[focusIndex].gainFocus();
      // Passes true only for MessageScreen subclasses. That value becomes the canvas busy flag.
      updateView(this instanceof MessageScreen);
    }
  }

  public void focusNext()
  {
    if(widgetCount > 0) {
      int startIndex = focusIndex;
      do {
        if(++focusIndex == widgetCount) {
          // Starting from no focus, the walk runs from index 0 upward. Reaching the end without a
          // selectable widget leaves focus at -1 instead of wrapping.
          if(startIndex == -1) {
            focusIndex = -1;
            return;
          }
          focusIndex = 0;
        }
      } while(focusIndex != startIndex && !widgets[focusIndex].isSelectable());
      if(startIndex != -1)
        widgets[startIndex].loseFocus();
      widgets[focusIndex].gainFocus();
      updateView(this instanceof MessageScreen);
    }
  }

  /**
   * This does no bounds or selectable check, so callers must pass -1 or a valid index.
   */
  public void setFocus(int index)
  {
    if(focusIndex != -1)
      widgets[focusIndex].loseFocus();
    focusIndex = index;
    if(focusIndex != -1)
      widgets[focusIndex].gainFocus();
  }

  public int getFocusIndex()
  {
    return focusIndex;
  }

  public void focusFirstEnabled()
  {
    for(int i = 0; i < widgetCount; i++) {
      if(widgets[i].isSelectable()) {
        setFocus(i);
        return;
      }
    }

  }

  public void handleCommand(short s)
  {
  }

  public boolean handleKey(int keyCode, boolean repeat)
  {
    switch(keyCode)
    {
    case 5: 
    case 6: 
      focusNext();
      onFocusChanged();
      break;

    case 1: 
    case 2: 
      focusPrevious();
      onFocusChanged();
      break;
    }
    // Returns true for every key, so any key that reaches this default counts as handled.
    return true;
  }

  public void onFocusChanged()
  {
  }

  public void onNotify(int notificationID, Object notificationData)
  {
  }

  public void onEvent(int eventType, int eventID, Object eventData)
  {
    Lightpilot.dispatchEvent(eventID, eventData);
  }
}
