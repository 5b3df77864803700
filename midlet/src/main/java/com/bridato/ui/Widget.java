package com.bridato.ui;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandList;
import com.bridato.ui.command.Condition;
import com.bridato.ui.command.TrueCondition;

/**
 * Base of the widget tree. Being shown means holding the focus.
 */
public abstract class Widget {
    public int x;
    public int y;
    private int sizeX;
    private int sizeY;
    public WidgetGroup parent;
    protected boolean visible;
    protected CommandList details = new CommandList();
    private Condition enabledCondition = TrueCondition.getInstance();
    private Condition focusCondition = TrueCondition.getInstance();
    private String name = "";
    private String text = "";
    private Picture normalImage;
    private Picture focusedImage;
    private Color normalBackground;
    private Color focusedBackground;

    public int getWidth() {
        return sizeX;
    }

    public int getHeight() {
        return sizeY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        this.sizeX = w;
        this.sizeY = h;
    }

    public final int getAbsoluteX() {
        return parent == null ? x : parent.getAbsoluteX() + x;
    }

    public final int getAbsoluteY() {
        return parent == null ? y : parent.getAbsoluteY() + y;
    }

    /** Height wanted at the given width. */
    public int getPreferredHeight(int width) {
        return getHeight();
    }

    /** Width wanted at the given height. */
    public int getPreferredWidth(int height) {
        return getWidth();
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFocusable() {
        return focusCondition.check();
    }

    public boolean isEnabled() {
        return enabledCondition.check();
    }

    /** Only the empty widget stands for "nothing here". */
    public boolean isEmpty() {
        return false;
    }

    /** Returns 0 when the key was used here, else a key for the parent to handle. */
    public int mapKeyCode(int keyCode) {
        return keyCode;
    }

    public boolean onKeyPressed(int keyCode) {
        return mapKeyCode(keyCode) == 0;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    public void onPointerMoved(int x, int y) {
    }

    public void onPointerHeld(int x, int y) {
    }

    /** A tap at x, y in this widget's space. */
    public void onTap(int x, int y) {
    }

    /** Paints the background colour and image of the focus state, then the widget. */
    public void render(PaintContext pc) {
        Color background = visible ? focusedBackground : normalBackground;
        if (background != null) {
            DrawUtils.fillRectWithColor(pc, background, 0, 0, getWidth(), getHeight());
        }
        DrawUtils.drawImageIfPresent(pc, visible ? focusedImage : normalImage, 0, 0);
        paint(pc);
    }

    public void paint(PaintContext pc) {
    }

    public CommandList getDetails() {
        return details;
    }

    public void addDetail(Command2 command) {
        details.add(command);
    }

    public final void setEnabledCondition(Condition condition) {
        this.enabledCondition = condition;
    }

    public final void setFocusCondition(Condition condition) {
        this.focusCondition = condition;
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A key press asks for a repaint, so the change it makes shows. */
    protected final void repaintOnKey(int keyCode) {
        RepaintManager.getInstance().repaint();
    }

    public final Widget getParentOrEmpty() {
        return parent == null ? EmptyWidget.getInstance() : (Widget) parent;
    }

    public final void setImages(Picture normal, Picture focused) {
        this.normalImage = normal;
        this.focusedImage = focused;
    }

    public final boolean hasImage() {
        return normalImage != null;
    }

    public final void setBackgrounds(Color normal, Color focused) {
        this.normalBackground = normal;
        this.focusedBackground = focused;
    }
}
