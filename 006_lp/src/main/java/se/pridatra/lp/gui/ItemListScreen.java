package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.Widget;

/**
 * Base class for screens and dialogs that display a list of widgets. It
 * handles moving the focus between the items and scrolling the content.
 */
public abstract class ItemListScreen implements CommandHandler {

    private Widget[] items = null;
    private int itemCount = 0;
    private int focusedIndex = -1;

    /** Position of the screen on the display. */
    public int originX = 0, originY = 0;

    /** Size of the visible area. */
    public int width = 0, viewHeight = 0;

    public String title = null;
    public boolean showHeader = true;

    /** Available menu items. */
    public Command2[] menuItems = null;

    /**
     * Offset used to scroll the contents when {@link #smoothScroll} is true.
     */
    public int scrollOffset = 0;

    /** Total height of all the content, or -1 when it is not known. */
    public int contentHeight = -1;

    /** Enables scrolling of the content while the focus moves. */
    public boolean smoothScroll = false;

    /**
     * Widget that gets key events before the focused item.
     */
    public Widget popup = null;

    /** Fonts used for texts in various places */
    public static TextFont fontInfo, titleFont, bodyFont, scrollSettings, buttonFont;

    /** Size in pixels */
    public static int marginTop, marginLeft, itemHeight, itemPadding, scrollbarWidth;

    protected ItemListScreen(int itemCapacity) {
        items = new Widget[itemCapacity];
    }

    protected int addItem(Widget item) {
        // The constructor fixes the capacity, and adding past it throws
        // ArrayIndexOutOfBoundsException. The first item added is focused even if it is not
        // focusable.
        items[itemCount++] = item;
        if (itemCount == 1) // auto-focus first item
            setFocusedIndex(0);
        return itemCount - 1;
    }

    protected void clearItems() {
        // Later addItem calls overwrite the slots. The item that had the focus gets no blur call.
        itemCount = 0;
        focusedIndex = -1;
    }

    /** Returns the item at the given index in the list. */
    protected Widget getItem(int index) {
        // index should be below getItemCount(); higher slots may still hold items from before
        // clearItems.
        return items[index];
    }

    protected int getItemCount() {
        return itemCount;
    }

    /**
     * Paints the visible items and, when the content is taller than the
     * view, a scrollbar.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < itemCount; i++) {
            Widget item = items[i];
            if (item.visible)
                item.paint(g, originX + item.x, originY + item.y - scrollOffset);
        }
        // The bar is drawn only when the content overflows the view, so maxBarHeight exceeds
        // barHeight here. A contentHeight of -1 never draws one.
        if (contentHeight > viewHeight) {
            g.setColor(Colors.palette[42]);
            // The track is passed originY + 27 and is 28 pixels shorter than the view, and the bar
            // scales with the content. With viewHeight 200, contentHeight 400 and scrollOffset
            // 100, the track is 172, barStart is 172*100/372 = 46 and barLength is 172*172/372 =
            // 79.
            int barHeight = viewHeight - 26 - 2;
            int maxBarHeight = contentHeight - 26 - 2;
            int barStart = barHeight * scrollOffset / maxBarHeight;
            int barLength = barHeight * barHeight / maxBarHeight;
            int barX = originX + width - scrollbarWidth - 1;
            NavUtils.drawSeparator(g, originY + 26 + 1, barHeight,
                    barX, barStart, barLength, true);
        }
    }

    public void setFullscreen(boolean isDialog) {
        Lightpilot.getCanvas().setFullscreen(isDialog);
    }

    /**
     * Propagate key events first to the popup, then the focused item, and
     * finally this screen
     */
    public final boolean handleKey(int key, boolean isDown) {
        // && binds tighter than ||, so the popup gets the key first, then the focused item only
        // when it is visible. A key that neither of them handles falls through to handleKeyPress.
        if ((popup != null && popup.handleKey(key, isDown))
                || (focusedIndex != -1)
                && items[focusedIndex].visible
                && items[focusedIndex].handleKey(key, isDown))
            return true;
        else
            return (handleKeyPress(key, isDown));
    }

    public void focusPrevious() {
        if (itemCount <= 0)
            return;

        // Handle potential wrap-around
        int newFocus = focusedIndex;
        boolean allScrolled = true;
        boolean preventWrapAround = false;
        do {
            newFocus--;
            if (newFocus < 0) {
                // This is reached only when nothing was focused and the walk went down from the
                // last item without finding a focusable one, so the focus stays unset. With
                // focusedIndex at -1 the loop condition can never end the walk.
                if (newFocus == -1 && focusedIndex == -1)
                    return;
                else
                    newFocus = itemCount - 1;
            }
        } while (newFocus != focusedIndex && !items[newFocus].isFocusable());

        // Potentially scroll before changing focus
        if (smoothScroll) {
            int scrollLength = 2 * scrollSettings.height;
            // newFocus not below focusedIndex means the walk wrapped to the bottom or found no
            // other focusable item. While the content is scrolled down, each press scrolls up one
            // step of two scrollSettings lines and keeps the focus. Only at the top does the focus
            // wrap, and then the view jumps to the bottom.
            if (newFocus >= focusedIndex) {
                // Scroll a bit up
                if (scrollOffset > 0) {
                    scrollOffset = Math.max(scrollOffset - scrollLength, 0);
                    setFullscreen(this instanceof DialogScreen);
                    return; // Keep the focus while scrolling
                }
                // Wrapped around to the bottom
                preventWrapAround = true;
                // With allScrolled false, scrollToItem does not scroll back up after the jump to
                // the bottom.
                allScrolled = false;
                if (contentHeight > 0) {
                    scrollOffset = Math.max(0, contentHeight - viewHeight);
                }
            } else {
                // Scroll to next item
                Widget next = items[newFocus];
                // While the previous item's bottom is more than one step above the view, this
                // scrolls one step instead of moving the focus. For example, with step 24,
                // scrollOffset 100 and item bottom 60, 60 < 76, so the offset becomes 76 and the
                // focus stays.
                if (next.y + next.height < scrollOffset - scrollLength) {
                    scrollOffset -= scrollLength;
                    setFullscreen(this instanceof DialogScreen);
                    return; // Keep the focus while scrolling
                }
            }
        }

        // After the loop, newFocus is a focusable item, or the current one again if no other
        // exists.
        if (focusedIndex != -1)
            items[focusedIndex].blur();
        focusedIndex = newFocus;
        items[focusedIndex].focus();
        scrollToItem(items[focusedIndex], allScrolled, preventWrapAround);
        setFullscreen(this instanceof DialogScreen);
    }

    public void focusNext() {
        if (itemCount <= 0)
            return;

        // Handle potential wrap-around
        int newFocus = focusedIndex;
        do {
            newFocus++;
            if (newFocus == itemCount) {
                if (focusedIndex == -1)
                    return;
                else
                    newFocus = 0;
            }
        } while (newFocus != focusedIndex && !items[newFocus].isFocusable());
        boolean scrolled = false;

        // Potentially scroll before changing focus
        if (newFocus <= focusedIndex && smoothScroll) { // wrap-around
            int maxScroll = 0;
            if (contentHeight != -1) {
                maxScroll = contentHeight - viewHeight;
                if (scrollOffset < maxScroll) {
                    scrollOffset = Math.min(scrollOffset + 2 * scrollSettings.height,
                            maxScroll);
                    setFullscreen(this instanceof DialogScreen);
                    return; // Keep the focus while scrolling
                }
            }
            scrollOffset = 0; // We have wrapped around, scroll all up
        }

        if (focusedIndex != -1)
            items[focusedIndex].blur();
        focusedIndex = newFocus;
        items[focusedIndex].focus();
        // scrolled stays false, so scrollToItem may scroll down to the item but never up.
        scrollToItem(items[focusedIndex], scrolled, true);
        setFullscreen(this instanceof DialogScreen);
    }

    public void focusItem(Widget item) {
        for (int i = 0; i < itemCount; i++)
            if (item == items[i]) {
                // Items are compared by identity, and a widget not in the list leaves the focus
                // unchanged.
                setFocusedIndex(i);
                return;
            }
    }

    public void setFocusedIndex(int newFocus) {
        // There is no range or focusability check, and -1 clears the focus. Unlike focusPrevious
        // and focusNext, this does not call setFullscreen.
        if (focusedIndex != -1)
            items[focusedIndex].blur();
        focusedIndex = newFocus;
        if (focusedIndex != -1) {
            items[focusedIndex].focus();
            scrollToItem(items[focusedIndex], true, true);
        }
    }

    private void scrollToItem(Widget newFocus, boolean allScrolled,
            boolean preventWrapAround) {
        if (!smoothScroll)
            return;

        // Scroll so that the widget is visible
        int top = newFocus.y;
        // Puts the item a third of the way down the view; viewHeight 180 and item y 90 give a
        // target of 30.
        int targetScroll = Math.max(0, top - viewHeight / 3);
        int bottom = newFocus.y + newFocus.height + 3;
        // Scrolls down only far enough to show the item bottom plus a 3-pixel margin; y 300,
        // height 20 and viewHeight 180 give 143. Scrolling up to the target happens only when
        // allScrolled is true.
        if (viewHeight < bottom && scrollOffset < bottom - viewHeight
                && preventWrapAround) { // scroll down
            scrollOffset = bottom - viewHeight;
        } else if (scrollOffset > targetScroll && allScrolled) // scroll up
            scrollOffset = targetScroll;
    }

    /**
     * Return the index of the item that is currently focused.
     * 
     * @see #setFocusedIndex(int)
     */
    public int getFocusedIndex() {
        return focusedIndex;
    }

    public Widget getFocusedItem() {
        return (focusedIndex != -1) ? items[focusedIndex] : null;
    }

    /** Sets the current selection to the first selectable item. */
    public void focusFirstSelectable() {
        for (int i = 0; i < itemCount; i++) {
            // If no item is focusable, the current focus is kept.
            if (items[i].isFocusable()) {
                setFocusedIndex(i);
                break;
            }
        }
    }

    /**
     * This method can be overridden to handle keys that are not dealt with by
     * the focused item or popup sub-dialog.
     * 
     * @param key
     *            the native (or game) keycode
     * @param isDown
     *            true if the key is pressed, false if released
     * @return true if the key was handled, otherwise false
     */
    public boolean handleKeyPress(int key, boolean isDown) {
        switch (key) {
        // On release this runs command 0 but still reports the key as unhandled.
        case 268435205:
            // Runs command 0 when the key is released
            if (!isDown)
                onCommand((short) 0);
            return false;
        case Canvas.UP:
        case Canvas.LEFT:
            focusPrevious();
            // This is called after every arrow press, even when the press only scrolled and the
            // focus stayed.
            onSelectionChanged();
            return true;
        case Canvas.DOWN:
        case Canvas.RIGHT:
            focusNext();
            onSelectionChanged();
            return true;
        // Every other key counts as handled.
        default:
            return true;
        }
    }

    /**
     * Hook invoked when the user has moved the selection, and a new item is
     * automatically focused.
     * 
     * @see #handleKeyPress(int, boolean)
     */
    public void onSelectionChanged() {
    }

    /**
     * Called when an event occurs.
     * 
     * @param event
     *            the event type
     * @param data
     *            optional data
     */
    public void onEvent(int event, Object data) {
    }

    /**
     * Passes the code and data of an event on to the application.
     * 
     * @param event
     *            the event type
     * @param linkCategory
     *            the code passed on
     * @param data
     *            optional data
     */
    public void dispatchEvent(int event, int linkCategory, Object data) {
        // The base version ignores event and passes only linkCategory and data on.
        Lightpilot.showError(linkCategory, data);
    }

    /**
     * This method is called when a command or menu item activates this widget
     * or any of its sub-items. It should be implemented by derived classes.
     * 
     * @param command
     *            the command type
     */
    public abstract void onCommand(short command);

    /**
     * Can be overridden to mark the screen as modal.
     */
    public boolean isModal() {
        return false;
    }
}
