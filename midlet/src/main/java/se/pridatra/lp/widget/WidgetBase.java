package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;

/**
 * Base of list screen widgets. The public bounds are assigned by layout code, and focus follows
 * gainFocus and loseFocus.
 */
public abstract class WidgetBase {
    protected ListScreen owner = null;
    protected boolean focused = false;
    public boolean pressed = false;
    public boolean visible = true;

    public int left;
    public int top;
    public int width;
    public int height;

    public WidgetBase(ListScreen owner) {
        this.owner = owner;
    }

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void gainFocus(int key) {
        focused = true;
    }
    
    public void loseFocus() {
        focused = false;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The default returns false, so the key stays with the caller.
     */
    public boolean handleKey(int key, boolean repeat) {
        return false;
    }

    public void handleCommand(short type, Object data) {
    }

    /**
     * Repaints through the owner, passing whether the owner is a DialogScreen.
     */
    public void requestRepaint() {
        owner.updateDisplay(owner instanceof DialogScreen);
    }

    /**
     * Paints the widget at the given position
     *
     * @param gc graphics context
     * @param x left coordinate
     * @param y top coordinate
     */
    abstract public void paint(Graphics gc, int x, int y);

    /**
     * Default insets of 8 pixels; subclasses may override them.
     */
    public int getPaddingTop() {
        return 8;
    }

    public int getPaddingLeft() {
        return 8;
    }

    public int getSpacing() {
        return 2;
    }
}
