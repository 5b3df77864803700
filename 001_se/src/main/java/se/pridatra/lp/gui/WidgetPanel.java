package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Widget;

/**
 * This is the base class for all widget-based screens. It manages adding of and navigating between widgets etc.
 */
public abstract class WidgetPanel implements Listener {
    
    /**
     * Set on press or cancel to the widget under the pointer, and cleared by a release that hits
     * no widget.
     */
    public Widget pressedWidget = null;
    
    private Widget[] widgets = null;
    
    private Widget activeWidget = null;
    
    /** Number of widgets currently added. */
    private int widgetCount = 0;
    
    /** Index of the currently selected widget (-1 if no widget is selected). */
    private int selectedIndex = -1;
    
    /** x-coordinate of panel origin. */
    public int originX = 0;
    
    /** y-coordinate of panel origin. */
    public int originY = 0;
    
    public int contentHeight = 0;
    
    /** Height of the content view. */
    public int viewHeight = 0;
    
    
    
    /* Screen attributes (not necessary to use all) */

    public String text = null;
    
    public boolean visible = true;
    
    public int padding = 0;
    public int bottomMargin = 0;
    public int topMargin = 0;
    
    private boolean wrapAround = false;
    
    String label = null;
    
    short labelStyleCode = 0;
    
    String hint = null;
    
    short hintStyleCode = 0;
    
    String tooltip = null;
    
    short tooltipStyleCode = 0;
    
    /** Non-zero if the soft key bar may show a select icon in the middle. */
    public int showSelect = 0;
    
    short commandCode = 0;
    short leftCommandCode = 0;
    
    
    /* Vertical scroll support */
    
    public static int frameCounter = 0;
    
    public int pendingScroll = 0;
    
    /** Current number of pixels scrolled down the view. */
    public int scrollOffset = 0;
    
    /** Content size for scrollable screens. */
    public int contentSize = -1;
    
    /** Flag indicating that screen can be scrolled. */
    public boolean scrollable = false;
    
    /** Commands shown in the popup menu, if not null. */
    public MenuCommand[] menuItems = null;
    
    /** Widget that receives key events before the selected widget. */
    public Widget extraWidget = null;
    
    
    
    /* Some common widget styles stored here. */
    public static TextStyle titleStyle;
    public static TextStyle bodyStyle;
    public static TextStyle buttonStyle;
    public static TextStyle scrollStyle;
    public static TextStyle selectStyle;
    public static TextStyle hintStyle;
    
    public static int screenWidth;
    
    public static int screenHeight;
    
    public static int lineHeight;
    
    public static int fontSize;
    
    public static int itemGap;
    
    public static int borderWidth;
    
    public static int iconSize;
    
    
    
    /** Value that startTimer() assigns to hasFocus. */
    public static boolean defaultFocusOn = true;

    /** Set while a delayed unlock command is pending. */
    public boolean pendingClose = false;
    
    /**
     * Static, so focus state is shared by every panel.
     */
    private static boolean hasFocus = true;
    
    public static boolean flag = false;
    
    protected WidgetPanel(int widgetCapacity) {
        widgets = new Widget[widgetCapacity];
    }
    
    
    /**
     * Adds a widget. Note that the widget capacity is fixed by the constructor.
     * @return the index for the widget
     */
    public int addWidget(Widget widget) {
        // The capacity given to the constructor is a hard limit, and one more add throws
        // ArrayIndexOutOfBoundsException. The first visible widget added becomes the selection.
        widgets[widgetCount++] = widget;
        if (selectedIndex == -1 && widget.isVisible()) {
            setSelectedIndex(widgetCount - 1);
        }
        
        return widgetCount - 1;
    }
    
    protected void clearWidgets() {
        // Old references stay in the array but are never reached, since every loop stops at
        // widgetCount.
        widgetCount = 0;
        selectedIndex = -1;
    }
    
    protected Widget getWidget(int index) {
        return widgets[index];
    }
    
    protected int getWidgetCount() {
        return widgetCount;
    }

    public boolean hasSelectableWidget() {
        for (int i = 0; i < widgetCount; ++i) {
            if (widgets[i].isVisible()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * If set to true, the selection order will wrap when the end of the widget list is reached.
     */
    public void setWrapAround(boolean state) {
        wrapAround = state;
    }
    
    /**
     * @return true if the selection order wraps when the end of the widget list is reached
     */
    public boolean isWrapAround() {
        return wrapAround;
    }
    
    
    /**
     * Paints the widgets and, if the content does not fit in the view, a scroll bar.
     */
    public void paintContent(Graphics g) {
        for (int i = 0; i < widgetCount; ++i) {
            Widget widget = widgets[i];
            if (widget.visible) {
                // Widget coordinates are relative to the panel origin. Subtracting scrollOffset
                // moves content up as the view scrolls.
                widget.paint(g, originX + widget.posX, originY + widget.posY - scrollOffset);
            }
        }

        // Paint scroll bar
        if (contentSize > viewHeight - bottomMargin) {
            if (this instanceof TitledPanel) {
                int titleHeight = 0;
                if (this.text != null) {
                    titleHeight = TitledPanel.titleHeight;
                }
                final int scrollBarHeight = viewHeight - titleHeight - 3;
                final int paintScrollBarHeight = contentSize - titleHeight - 3;

                // Gripper size is the view-to-content ratio applied to the bar. For example, a bar
                // height of 200 and a content height of 400 give a gripper of 100, and a
                // scrollOffset of 100 puts the gripper at offset 50.
                final int scrollBarGripperHeight = scrollBarHeight * scrollBarHeight / paintScrollBarHeight;
                final int scrollBarYOffset = scrollBarHeight * scrollOffset / paintScrollBarHeight;
                // The bar sits at the panel's left edge or at getContentEnd() minus the border,
                // depending on the scrollBarLeft setting.
                final int x = originX + (Settings.scrollBarLeft ?
                                0 :
                                (getContentEnd() - borderWidth) - 1);

                if (this instanceof MenuScreen) {
                    DrawUtil.drawScrollTrack(g, originY + titleHeight + 2,
                                   scrollBarHeight, x, scrollBarYOffset,
                                   scrollBarGripperHeight, 63, 64, 65, 66);
                } else if (this instanceof PopupMenu) {
                    DrawUtil.drawScrollTrack(g, originY + titleHeight + 2,
                                   scrollBarHeight, x, scrollBarYOffset,
                                   scrollBarGripperHeight, 267, 268, 269, 270);
                } else {
                    DrawUtil.drawScrollTrack(g, originY + titleHeight + 2,
                                   scrollBarHeight, x, scrollBarYOffset,
                                   scrollBarGripperHeight, 20, 21, 22, 23);
                }
            } else if (Lightpilot.currentDisplayable == null && extraWidget == null) {
                // Panels that are not TitledPanel draw the bar only when no displayable is shown
                // and no extraWidget takes keys. Padding and bottomMargin shrink the bar.
                final int scrollBarHeight = viewHeight - padding - 2 - bottomMargin,
                          paintScrollBarHeight = contentSize - padding - 2;

                final int scrollBarGripperHeight = scrollBarHeight * scrollBarHeight / paintScrollBarHeight;
                final int scrollBarYOffset = scrollBarHeight * scrollOffset / paintScrollBarHeight;
                final int x = originX + (Settings.scrollBarLeft ?
                                0 :
                                (getContentEnd() - borderWidth) - 1);

                DrawUtil.drawScrollTrack(g, originY + padding + 1,
                               scrollBarHeight, x, scrollBarYOffset,
                               scrollBarGripperHeight, 80, 81, 82, 83);
            }
        }
    }
    
    
    public void paintOverlay(Graphics g) {
        return;
    }
    

    public final int getContentEnd()
    {
        return contentHeight - topMargin;
    }

    public final int getScrollExtent()
    {
        return Math.min(contentHeight - topMargin, viewHeight - topMargin);
    }

    public final int getVisibleHeight()
    {
        return viewHeight - bottomMargin - padding;
    }
    
    
    public void repaint2(boolean s) {
        Lightpilot.getCanvas().repaint(s, false);
    }
    
    
    /** Last pointer press event x coordinate. */
    private int pressX = -1;
    
    /** Last pointer press event y coordinate. */
    private int pressY = -1;
    
    /** Used to avoid taps generating for small pointer moves. */
    private boolean dragging = false;
    
    /**
     * Squared distance in pixels a pointer must move before the move counts as a drag.
     */
    public static int tapSlopSquared = 25;  // 5 pixels squared by default
    
    /**
     * Handles a pointer event; mode is 0 for press, 1 for drag, 2 for release and 3 for cancel.
     */
    public void handlePointer(int x, int y, int mode) {
        // Any pointer event drops the shared focus when defaultFocusOn is false, before the event
        // is handled.
        resetFocus();
        
        if (mode == 0) {
            pressX = x;
            pressY = y;
            dragging = false;

        } else if (mode == 1) {
            int diffX = x - pressX;
            int diffY = y - pressY;
            int deltaY = diffY * diffY;
            int delta = diffX * diffX + deltaY;
            
            // Only treat the move as a drag once it exceeds the tap slop
            dragging = dragging || delta > tapSlopSquared;
            if (!dragging) {
                return;
            }
            
            // Scroll continuously while dragging vertically
            if (deltaY > 1) {
                if (scrollable && contentSize > viewHeight - bottomMargin) {
                    // Moving the pointer up scrolls the content down. The offset is clamped to [0,
                    // contentSize - (viewHeight - bottomMargin)]. For example, a content size of
                    // 500, a view height of 300 and a margin of 20 give a maximum of 220.
                    int newOffset = scrollOffset + (pressY - y);
                    int maxOffset = contentSize - (viewHeight - bottomMargin);
                    if (newOffset < 0) {
                        newOffset = 0;
                    } else if (newOffset > maxOffset) {
                        newOffset = maxOffset;
                    }
                    if (scrollOffset != newOffset) {
                        scrollOffset = newOffset;
                        repaint2(this instanceof TitledPanel);
                    }
                }
                // The reference point follows the pointer, so each move scrolls only by its own
                // delta. Purely horizontal moves do not reset it.
                pressX = x;
                pressY = y;
            }

        } else if (mode == 2) {
            // A release far enough from the reference point vertically counts as a drag even if no
            // move event crossed the slop.
            if (!dragging) {
                int diffY = y - pressY;
                if (diffY * diffY > tapSlopSquared) {
                    dragging = true;
                }
            }
            boolean wasDragging = dragging;
            dragging = false;
            pressX = -1;
            pressY = -1;
            
            // Deselect active widget on release
            setActiveWidget(null);

            // A release that ends a drag is not sent to the widgets
            if (wasDragging) {
                return;
            }

        } else if (mode == 3) {
            // The pointer has been force-released
            dragging = false;
            
            setActiveWidget(null);
        }
        
        // From here y is in content coordinates. x is never scrolled.
        y += scrollOffset;
        if (mode == 0 || mode == 3) {
            pressedWidget = null;
        }
        // The first widget containing the point takes the event and ends the loop. Widgets passed
        // over before it clear the active highlight.
        for (int i = 0; i < widgetCount; i++) {
            Widget widget = widgets[i];
            
            boolean changed = false;
            if (widget.contains(x, y)) {
                if (mode == 0 || mode == 3) {
                    pressedWidget = widget;
                }
                // Only a press, or a move that has not become a drag, highlights the widget. Other
                // modes remove the highlight.
                if (mode == 0 || ((mode == 1) && !dragging)) {
                    changed = setActiveWidget(widget);
                } else {
                    changed = setActiveWidget(null);
                }
                // Send the pointer event to the widget, relative its origin
                if (dragging && mode == 2) {
                    pressX = -1;
                    pressY = -1;
                    dragging = false;
                } else {
                    widget.pointerEvent(x - widget.posX, y - widget.posY, mode);
                }
                if (changed) {
                    repaint2(this instanceof TitledPanel);
                }
                return;
            } else if (activeWidget != null) {
                changed = setActiveWidget(null);
            }
            if (changed) {
                repaint2(this instanceof TitledPanel);
            }
        }
        // A release outside all widgets clears the pressed widget
        if (mode == 2) {
            pressedWidget = null;
        }
    }
    
    public static void updateTapSlop() {
        final Displayable displayable = Lightpilot.getCanvas();
        // The slop is a fifteenth of the larger screen side, squared. For example, a 320x240
        // canvas gives 21 and then 441, using integer division.
        final int slopLimit = Math.max(displayable.getHeight(), displayable.getWidth()) / 15;
        tapSlopSquared = slopLimit * slopLimit;
    }
    
    public void handleCommand(short c, Object p) {
        switch(c) {
        
        // A null parameter makes cases 91, 25 and 24 do nothing.
        case 91:
            if (p != null) {
                TrafficMessage sm = (TrafficMessage)p;
                DestinationScreen.showItem(sm, true);
            }
            break;
        case 25:
            if (p != null) {
                DrawUtil.openUrl((String)p);
            }
            break;

        case 24:
            if (p != null) {
                // Failures of the platform call request are logged and swallowed.
                try {
                    ((MIDlet)Lightpilot.instance).platformRequest("tel:" + (String)p);
                } catch (Throwable e) {
                    Lightpilot.logError("Call", e);
                }
            }
            break;

        // Case 175 is the command that startTimer() schedules. It ends the pending state set
        // there.
        case 175:
            pendingClose = false;
            repaint2(false);
            break;
        }
    }
    
    
    /**
     * Default key event handler for navigating/activating widgets.
     */
    public boolean handleKey(int keyCode, boolean repeated) {
        
        // Keys 1, 6, 5 and 8 first give tryBack() a chance to consume the key. Then extraWidget,
        // then the selected visible widget, and finally the panel's own navigation.
        if ((keyCode == 1 || keyCode == 6 || keyCode == 5 || keyCode == 8) && tryBack()) {
            return true;
        }
        if ((extraWidget != null && extraWidget.keyPressed(keyCode, repeated)) || ((selectedIndex != -1) && (widgets[selectedIndex].visible && widgets[selectedIndex].keyPressed(keyCode, repeated)))) {
            return true;
        }
        return handleAction(keyCode, repeated);
    }
    
    
    /**
     * Selects the previous widget and scrolls if necessary.
     */
    public void selectPrevious() {
        if (hasSelectableWidget()) {
            int index = selectedIndex;
            boolean alignTop = true;
            boolean alignBottom = false;
            // Walks backwards past invisible widgets. At the start of the list it either wraps to
            // the last widget or lands back on the current index, which ends the loop.
            do {
                --index;
                if (index < 0) {
                    if(selectedIndex == -1 && !wrapAround && !scrollable)
                        return;
                    index = wrapAround ? widgetCount - 1 : selectedIndex;
                }
            } while (index != selectedIndex && !widgets[index].isVisible());
            
            if (scrollable) {
                final int scrollTreshold = scrollStyle.lineHeight * 2;
                // No earlier visible widget was found. With wrap-around at the top, the view jumps
                // to the bottom and the last widget is selected. Otherwise the view scrolls up two
                // lines, snapping to 0 under 4 pixels, and the selection stays.
                if (index >= selectedIndex) {
                    if (scrollOffset <= 0 && wrapAround) {
                        // The last widget is selected
                        alignBottom = true;
                        alignTop = false;
                        if (contentSize > 0) {
                            int maxOffset = contentSize - (viewHeight - bottomMargin);
                            scrollOffset = Math.max(0, maxOffset);
                        }
                    } else {
                        scrollOffset = Math.max(scrollOffset - scrollTreshold, 0);
                        if (scrollOffset < 4) {
                            scrollOffset = 0;
                        }
                        repaint2(this instanceof TitledPanel);
                        return;
                    }
                } else {
                    Widget widget = widgets[index];
                    // If the previous widget lies more than two lines above the visible top, the
                    // view scrolls one step first instead of moving the selection.
                    if (widget.posY + widget.height < scrollOffset - scrollTreshold) {
                        scrollOffset -= scrollTreshold;
                        repaint2(this instanceof TitledPanel);
                        return;
                    }
                }
            }
            
            if (selectedIndex != index) {
                if (selectedIndex != -1) {
                    widgets[selectedIndex].deactivate();
                }
                selectedIndex = index;
            }
            widgets[selectedIndex].gainFocus(1);
            ensureVisible(widgets[selectedIndex], alignTop, alignBottom);
            repaint2(this instanceof TitledPanel);
        } else if (scrollOffset > 0) {
            scrollOffset -= scrollStyle.lineHeight * 2;
            if (scrollOffset < 4) {
                scrollOffset = 0;
            }
            repaint2(this instanceof TitledPanel);
        }
    }
    
    
    /**
     * Selects the next widget and scrolls if necessary.
     */
    public void selectNext() {
        if (hasSelectableWidget()) {
            int index = selectedIndex;
            do {
                ++index;
                if (index == widgetCount) {
                    if(selectedIndex == -1)
                        return;
                    index = wrapAround ? 0 : selectedIndex;
                }
            } while (index != selectedIndex && !widgets[index].isVisible());
            
            // No later visible widget exists. The view scrolls down two lines while content
            // remains, snapping to the end within 4 pixels. Only once the end is reached does
            // wrap-around reset to the top.
            if (index <= selectedIndex && scrollable) {
                if (contentSize != -1) {
                    int maxOffset = contentSize - (viewHeight - bottomMargin);
                    if (scrollOffset < maxOffset) {
                        int scrollTreshold = scrollStyle.lineHeight* 2;
                        scrollOffset = Math.min(scrollOffset + scrollTreshold, maxOffset);
                        if (maxOffset - scrollOffset < 4) {
                            scrollOffset = maxOffset;
                        }
                        repaint2(this instanceof TitledPanel);
                        return;
                    }
                }
                if (wrapAround) {
                    // The first widget is next
                    scrollOffset = 0;
                }
            }
            if (index >= selectedIndex) {
                Widget widget = widgets[index];
                // The step shrinks to the distance between the widgets when that distance is under
                // twice the step. For example, a line height of 10 gives a step of 20, and a gap
                // of 30 replaces it.
                int scrollTreshold = scrollStyle.lineHeight * 2;
                if (selectedIndex != -1) {
                    int gap = widget.posY - widgets[selectedIndex].posY;
                    if (gap < scrollTreshold * 2) {
                        scrollTreshold = gap;
                    }
                }
                int scrollEnd = widget.posY + widget.height - (viewHeight - bottomMargin);
                // If the next widget's bottom is more than one step below the view, the view
                // scrolls instead of moving the selection.
                if (scrollOffset + scrollTreshold < scrollEnd) {
                    scrollOffset += scrollTreshold;
                    repaint2(this instanceof TitledPanel);
                    return;
                }
            }
            if (selectedIndex != -1) {
                widgets[selectedIndex].deactivate();
            }
            selectedIndex = index;
            // gainFocus gets 2 when moving forward, 1 when moving back and 0 for direct selection.
            widgets[selectedIndex].gainFocus(2);
            ensureVisible(widgets[selectedIndex], false, true);
            repaint2(this instanceof TitledPanel);
        } else {
            // Scroll screen down if there is any more content to display
            if (contentSize > 0) {
                // Without selectable widgets the keys only scroll, using the same two-line step
                // and 4-pixel snap.
                int maxOffset = contentSize - (viewHeight - bottomMargin);
                if (scrollOffset < maxOffset) {
                    scrollOffset = Math.min(scrollOffset + scrollStyle.lineHeight * 2, maxOffset);
                    if (maxOffset - scrollOffset < 4) {
                        scrollOffset = maxOffset;
                    }
                    repaint2(this instanceof TitledPanel);
                }
            }
        }
    }
    
    
    public void selectWidget(Widget widget) {
        for (int i = 0; i < widgetCount; i++) {
            // Matches by identity. A widget that is not in the panel leaves the selection
            // unchanged.
            if (widget == widgets[i]) {
                setSelectedIndex(i);
                return;
            }
        }
    }
    
    
    /**
     * Selects the widget with the given index.
     */
    public void setSelectedIndex(int index) {
        // -1 clears the selection. Other indexes are not range-checked.
        if (selectedIndex != -1) {
            widgets[selectedIndex].deactivate();
        }
        
        selectedIndex = index;
        if (selectedIndex != -1) {
            widgets[selectedIndex].gainFocus(0);
            ensureVisible(widgets[selectedIndex], true, true);
        }
    }
    
    /**
     * Returns true only when the highlight moved, so callers repaint only then.
     */
    public boolean setActiveWidget(Widget widget) {
        // If a different widget is activated, move the highlight to it.
        if (widget != activeWidget) {
            if (activeWidget != null) {
                activeWidget.highlighted = false;

            }
            activeWidget = widget;
            if (activeWidget != null) {
                activeWidget.highlighted = true;
            }
            return true;
        }
        return false;
    }
    
    
    
    /**
     * Scrolls vertically to make sure the given widget is visible.
     * @param widget the wiget that should be visible
     * @param alignTop true if the widget should be positioned at the top
     * @param alignBottom true if the widget should be positioned at the bottom
     */
    private void ensureVisible(Widget widget, boolean alignTop, boolean alignBottom) {
        if (!scrollable) {
            return;
        }
        // The top edge is clamped at 0. Bottom alignment takes precedence over top alignment when
        // both apply.
        int top = Math.max(0, widget.posY - widget.getMinWidth() - padding);
        int bottom = widget.posY + widget.height + widget.getMinHeight();
        if (viewHeight - bottomMargin < bottom && scrollOffset < bottom - (viewHeight - bottomMargin) && alignBottom) { // partly hidden bottom
            scrollOffset = bottom - (viewHeight - bottomMargin);
        } else if (scrollOffset > top && alignTop) { // partly hidden top
            scrollOffset = top;
        }
    }
    
    
    /**
     * Returns the index of the currently selected widget.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Returns the currently selected widget.
     * @return a reference to the selected widget, or null if no selection
     */
    public Widget getSelectedWidget() {
        return selectedIndex != -1 ? widgets[selectedIndex] : null;
    }
    
    
    /**
     * Called after navigating with the up/down keys. Default implementation does nothing.
     */
    public void onScrollChanged() {
    }
    
    
    /**
     * Selects the first visible widget.
     */
    public void selectFirstFocusable() {
        for (int i = 0; i < widgetCount; ++i) {
            if (widgets[i].isVisible()) {
                setSelectedIndex(i);
                return;
            }
        }
    }
    
    
    /**
     * Common physical key events (returns false for the soft key commands).
     */
    public boolean handleAction(int keyCode, boolean repeat) {
        switch (keyCode) {
        
        case 1:
            selectPrevious();
            onScrollChanged();
            break;
        case 6:
            selectNext();
            onScrollChanged();
            break;
        // These soft-key cases return false even after handling the key. Up and down return true.
        case 268435203:
            if (!repeat) {
                // Left command code 66 opens the popup menu instead of dispatching a command.
                if (leftCommandCode == 66) {
                    openMenu();
                } else if (extraWidget != null) {
                    extraWidget.keyPressed(8, false);
                } else {
                    handleCommand(leftCommandCode, null);
                }
            }
            return false;
        case 268435204:
            if (!repeat) {
                handleCommand(commandCode, null);
            }
            return false;
        case 268435205:
            if (!repeat) {
                handleCommand((short)0, null);
            }
            return false;
        default:
            break;
        }
        return true;
    }
    

    public void onActivate(int direction) {
    }

    
    /**
     * Comm (with server) handler callback interface. Should be overridden by subclasses.
     */
    public void onData(int eventCode, Object resultObject) {
    }
    

    /**
     * Comm (with server) handler callback interface. Should be overridden by subclasses.
     */
    public void onEvent(int eventCode, int resultCode, Object resultObject) {
        Lightpilot.dispatchCommand(resultCode, resultObject);
    }
    
    
    /**
     * Timer callback (Lightpilot.controller): runs the scheduled command.
     */
    public void onCode(short code) {
        handleCommand(code, null);
    }
    
    
    public PopupMenu openMenu() {
        final Vector commands = collectMenuItems();
        if (this instanceof BaseScreen) {
            Lightpilot.getViewType();
            final int size = commands.size();
            // On a BaseScreen a trailing "sep" entry is dropped, so the menu does not end with a
            // separator.
            if (size > 0 && commands.elementAt(size - 1).equals("sep")) {
                commands.removeElementAt(commands.size() - 1);
            }
        }
        
        int lastCommand = 0;
        
        // With no items, no popup is shown and null is returned.
        if (commands.size() <= 0) {
            return null;
        }
        final PopupMenu popup = new PopupMenu(this, commands, lastCommand, -1, -1, false);
        Lightpilot.setScreen(popup);
        
        return popup;
    }
    
    /**
     * Collects the non-null menu items.
     */
    Vector collectMenuItems() {
        final Vector commands = new Vector();
        
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                final MenuCommand command = menuItems[i];
                if (command != null) {
                    commands.addElement(command);
                }
            }
        }
        
        return commands;
    }
    
    
    void setMessage(String s, short style, String hintText, short hintStyle) {
        this.hintStyleCode = -1;
        this.hint = null;
        // style becomes both the label style and commandCode, and hintStyle becomes both the
        // tooltip style and leftCommandCode. These are the codes the soft keys dispatch in
        // handleAction. The hint fields are always cleared.
        this.leftCommandCode = hintStyle;
        this.commandCode = style;
        this.label = s;
        this.labelStyleCode = style;
        this.tooltip = hintText;
        this.tooltipStyleCode = hintStyle;
    }

    void setMessageText(String s, short style) {
        // The label stays null and commandCode becomes -1.
        setMessage(null, (short)-1, s, style);
    }
    
    void setMessageWithHint(String s, short style, String hint, short hintStyle) {
        // The hint text becomes the label, and s becomes the tooltip.
        setMessage(hint, hintStyle, s, style);
    }
    
    void setCaption(String caption) {
        setCaptionWithCode(caption, (short)0);
    }
    
    void setCaptionWithCode(String caption, short style) {
        setMessage(
                caption,
                style,
                TextTable.texts[181],
                (short) 22);
    }

    void setCaptionFlagged(String caption, boolean enableFlag) {
        setMessage(
                caption,
                (short) 0,
                TextTable.texts[165],
                (short) 18);
    }
    
    public String getTitle() {
        return null;
    }
    
    public Widget getDefaultWidget() {
        return null;
    }
    
    public boolean goBack() {
        Widget defaultWidget = getDefaultWidget();
        if (defaultWidget != null) {
            // The default widget receives key 268435206 as a non-repeated event.
            defaultWidget.keyPressed(268435206, false);
            Lightpilot.lastTick = 0L;
            repaint2(false);
            return true;
        }
        return false;
    }
    
    public boolean isClosable() {
        return true;
    }
    
    
    /**
     * Clip rendering to the physical screen limits.
     */
    public void clipToScreen(Graphics g) {
        Displayable displayable = Lightpilot.getCanvas();
        g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
    }
    
    
    public boolean isBusy() {
        // The panel is busy while it holds focus or a scheduled unlock is pending.
        return hasFocus || pendingClose;
    }
    

    public boolean isFocused() {
        return hasFocus;
    }
    

    /**
     * Restores the focus state and, for a positive delay, schedules the unlock command (175) after the given delay.
     */
    public void startTimer(int delay) {
        hasFocus = defaultFocusOn;
        if (delay > 0) {
            // The flag is set before scheduling, so isBusy() is true until command 175 arrives.
            pendingClose = true;
            Lightpilot.controller.schedule(delay, (short) 175, this);
        }
    }


    /**
     * Used to go back to the previous screen.
     * @return true if any back operation was actually performed from calling this.
     */
    public boolean tryBack() {
        // While an unlock is pending, focus is restored but the key is not consumed.
        if (pendingClose) {
            hasFocus = true;
            return false;
        }
        if (!hasFocus) {
            hasFocus = true;
            Widget w = getSelectedWidget();
            // A selected ChoiceBox still receives the key that restored focus.
            if (w != null && w instanceof ChoiceBox) {
                return false;
            }
            Lightpilot.getCanvas().repaint(false, false);
            return true;
        } 
        return false;
    }


    public static void resetFocus() {
        // Focus is dropped only when panels start without focus by default.
        if (hasFocus && !defaultFocusOn) {
            hasFocus = false;
        }
    }

    
}
