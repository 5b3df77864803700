/*
 * Base for screens that hold a fixed number of widgets, track which one has focus and route key
 * presses. A key goes first to the overlay, then to the focused widget if that widget is visible.
 * Only when neither consumes the key does it reach onKey, whose default moves focus back on codes
 * 1 and 2 and forward on 5 and 6. A focus index of -1 means no widget has focus.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.Overlay;

public abstract class WidgetScreen {

    private Overlay[] widgets = null;
    private int widgetCount = 0;
    private int focusIndex = -1;

    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;
    public String title = null;
    public Command2[] commands = null;
    public Overlay overlay = null;

    public static TextStyle defaultStyle;
    public static TextStyle titleStyle;
    public static TextStyle buttonStyle;
    public static TextStyle focusStyle;
    public static TextStyle hintStyle;

    public static int repaintCount;
    public static int lastKeyCode;
    public static int timeoutMs;

    protected WidgetScreen(int numWidgets) {
        // The capacity is fixed here; adding more than numWidgets widgets makes addWidget throw
        // ArrayIndexOutOfBoundsException.
        widgets = new Overlay[numWidgets];
    }

    protected int addWidget(Overlay overlay) {
        widgets[widgetCount++] = overlay;
        // Only the first widget added is focused automatically; later additions leave focus where
        // it is.
        if (widgetCount == 1) {
            setFocus(0);
        }
        return (widgetCount - 1);
    }

    public void paint(Graphics g) {
        for (int i = 0; i < widgetCount; i++) {
            Overlay overlay = widgets[i];
            if (overlay.visible) {
                overlay.draw(g, left + overlay.left, top + overlay.top);
            }
        }
    }

    public void setFullscreen(boolean fullscreen) {
        Lightpilot.getInstance().setFullscreen(fullscreen);
    }

    public final boolean handleKey(int keyCode, boolean repeat) {
        if ((overlay != null && overlay.handleKey(keyCode, repeat)) ||
                (focusIndex != -1 && widgets[focusIndex].visible && widgets[focusIndex].handleKey(keyCode, repeat))) {
            return true;
        }

        return onKey(keyCode, repeat);
    }

    public void focusPrevious() {
        if (widgetCount <= 0) {
            return;
        }

        // Walks backwards with wrap-around and skips widgets that are not focusable. From no focus
        // the walk starts at the last widget; if it passes index 0 without finding a focusable
        // widget, focus stays -1. If a widget has focus and no other widget is focusable, the walk
        // ends back at the start and that widget is focused again.
        int start = focusIndex;
        do {
            focusIndex--;
            if (focusIndex < 0) {
                if (focusIndex == -1 && start == -1) {
                    focusIndex = -1;
                    return;
                }
                focusIndex = widgetCount - 1;
            }
        } while (focusIndex != start && !widgets[focusIndex].isFocusable());

        if (start != -1) {
            widgets[start].unfocus();
        }
        widgets[focusIndex].focus();

        setFullscreen(this instanceof TitledForm);
    }

    public void focusNext() {
        if (widgetCount <= 0) {
            return;
        }
        // Same walk going forwards. From no focus it starts at index 0, and reaching the end
        // without a focusable widget leaves focus at -1.
        int start = focusIndex;
        do {
            focusIndex++;
            if (focusIndex == widgetCount) {
                if (start == -1) {
                    focusIndex = -1;
                    return;
                }
                focusIndex = 0;
            }
        } while (focusIndex != start && !widgets[focusIndex].isFocusable());

        if (start != -1) {
            widgets[start].unfocus();
        }
        widgets[focusIndex].focus();

        // Each time focus moves, full screen is switched on for TitledForm screens and off for all
        // others.
        setFullscreen(this instanceof TitledForm);
    }

    /**
     * There is no range check: index must be -1 or below widgetCount.
     */
    public void setFocus(int index) {
        if (focusIndex != -1) {
            widgets[focusIndex].unfocus();
        }

        focusIndex = index;

        if (focusIndex != -1) {
            widgets[focusIndex].focus();
        }
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void focusFirst() {
        for (int i = 0; i < widgetCount; i++) {
            if (widgets[i].isFocusable()) {
                setFocus(i);
                break;
            }
        }
    }

    public void onCommand(short action) {
    }

    public boolean onKey(int keyCode, boolean held) {
        switch (keyCode) {
            case 1:
            case 2:
            {
                focusPrevious();
                onFocusChanged();
                break;
            }
            case 5:
            case 6:
            {
                focusNext();
                onFocusChanged();
                break;
            }
        }
        // Always reports the key as handled, even for codes it ignores.
        return true;
    }

    public void onFocusChanged() {
    }
}
