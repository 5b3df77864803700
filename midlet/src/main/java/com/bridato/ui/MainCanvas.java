package com.bridato.ui;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.core.repaint.RepaintTask;
import com.bridato.snc.ui.color.Color;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas. It stacks widget layers: slot 0 is the menu screen holding the
 * current layout, slot 3 the error popup and slot 4 the popup. Shown layers are painted bottom
 * up and the topmost one gets the keys, as the toolkit's codes: 1 up, 6 down, 2 left, 5 right,
 * 8 fire, 9 left soft key, 10 right soft key, 12 clear; digits, star and pound keep their codes.
 */
public final class MainCanvas extends Canvas implements RepaintTask, EventListener {
    private final Widget[] layers = new Widget[5];
    private final boolean[] shown = new boolean[5];
    private int backgroundColor = 0xFFFFFF;

    MainCanvas() {
        setFullScreenMode(true);
    }

    final void setLayer(int slot, Widget widget) {
        layers[slot] = widget;
    }

    public final void setBackgroundColor(Color color) {
        this.backgroundColor = color.toRgb();
    }

    /** Puts the layout into the menu screen of slot 0. */
    public final void showLayout(WidgetGroup layout) {
        ((com.bridato.a.menu.MenuScreen) layers[0]).setRootWidget(layout);
        showWidget(0);
    }

    public final void showWidget(int slot) {
        shown[slot] = true;
        layers[slot].setLocation(0, 0);
        layers[slot].setSize(getWidth(), getHeight());
        layers[slot].show();
        repaint();
    }

    public final void hideWidget(int slot) {
        shown[slot] = false;
        layers[slot].hide();
        repaint();
    }

    private Widget top() {
        for (int i = layers.length - 1; i > 0; i--) {
            if (shown[i]) {
                return layers[i];
            }
        }
        return layers[0];
    }

    protected final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        PaintContext pc = new PaintContext(g);
        for (int i = 0; i < layers.length; i++) {
            if (shown[i]) {
                g.setClip(0, 0, getWidth(), getHeight());
                layers[i].render(pc);
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].setSize(w, h);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        top().mapKeyCode(toolkitKey(keyCode));
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    private int toolkitKey(int keyCode) {
        if (keyCode == -6 || keyCode == -21) {
            return 9;
        }
        if (keyCode == -7 || keyCode == -22) {
            return 10;
        }
        if (keyCode == -8) {
            return 12;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action == 0 ? keyCode : action;
    }

    protected final void pointerPressed(int x, int y) {
        top().onPointerPressed(x, y);
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        Widget top = top();
        if (!top.onPointerReleased(x, y)) {
            top.onTap(x, y);
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y) {
        top().onPointerMoved(x, y);
        repaint();
    }

    protected final void showNotify() {
        EventBus.fire("EVENT_SHOW_NOTIFY");
    }

    protected final void hideNotify() {
        EventBus.fire("EVENT_HIDE_NOTIFY");
    }

    public final void onEvent(Event event) {
        repaint();
    }
}
