/*
 * A widget group that draws a backdrop and places its first child. The child goes either at bounds
 * computed by positionChild or at a fraction of the group's own height. setExactBounds(true) makes
 * layoutChildren use the positionChild bounds; otherwise setFraction decides where the child
 * starts. onShow marks the group visible, makes child 0 current and lays it out. Painting happens
 * only while visible.
 */
package com.bridato.ui2;

import com.bridato.snc.core.display.DisplayManager;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.graphics.TiledFill;

public final class SliderView extends WidgetGroup {

    /**
     * Set by onShow and cleared by onHide; it gates painting and is the value isEnabled reports.
     */
    private boolean visible = false;
    /**
     * Share of the height left empty above the child in the fraction layout; values from 0 to 1
     * keep the child inside the group.
     */
    private double  fraction;
    private boolean                           showBackground    = true;
    private boolean                           selected          = false;
    private boolean                           useExactBounds;
    /**
     * Bounds filled in by positionChild and read only when useExactBounds is set.
     */
    private int                               left;
    private int                               top;
    private int                               width;
    private int                               height;

    public final void layoutChildren() {
        if (this.useExactBounds) {
            // Child 0 must exist, because layoutChildren, show and positionChild all read it.
            Widget current = this.getChild(0);
            
            current.setLocation(this.left, this.top);
            current.setSize(this.width, this.height);
            
        } else {
        
            Widget current = this.getChild(0);

            // Position and size both derive from getHeight() and fraction. For example, getHeight() 200 and
            // fraction 0.25 give a position of 150 and a size of 50, so together they end at 200.
            current.setSize(this.getWidth(), (int) (this.getHeight() - this.getHeight() * this.fraction));
            current.setLocation(0, (int) (this.getHeight() * this.fraction));
        }

        
    }

    public final void show() {
        super.show();
        this.setCurrent(this.getChild(0));
    }

    public final void setFraction(double value) {
        this.fraction = value;
    }

    public final boolean isEnabled() {
        return this.visible;
    }

    public final void paintChildren(PaintContext p) {

        if (this.visible) {

            // Selection takes precedence: a selected slider gets the tiled black fill even when
            // the white background is disabled.
            if (this.selected) {
                TiledFill.fillTiled(p, getWidth(), getHeight(), 70, ColorRegistry.getColor("black"));
            } else {
                if (this.showBackground) {
                    p.setColor(ColorRegistry.getColor("white").toRgb());
                    p.fillRect(0, 0, getWidth(), getHeight());
                }
            }
            super.paintChildren(p);
        }

    }

    public final Widget getCurrent() {
        return super.getCurrent();
    }

    public final void onShow() {
        this.visible = true;
        this.show();
        this.layoutChildren();
        DisplayManager.getInstance();
    }

    public final void onHide() {
        this.visible = false;
    }

    public final void disableBackground(boolean value) {
        this.showBackground = false;
    }

    public final void setSelected(boolean value) {
        this.selected = value;
    }
    public final void setExactBounds(boolean exactBounds) {
        this.useExactBounds = exactBounds;
    }

    /**
     * Puts the slider above the child when the child sits in the lower half of the area over the
     * bottom bar, otherwise below it. For example, getHeight() 400 and a bar of 40 give 360; a child at
     * absolute Y 250 is past 180, so the slider goes above.
     */
    public static void positionChild(Widget child, SliderView slider, int bottomBarHeight) {
        int sliderHeight = slider.getHeight() - bottomBarHeight;

        if (child.getAbsoluteY() > (sliderHeight / 2)) {
            slider.left = child.getAbsoluteX();
            slider.width = child.getWidth();

            // Above the child, the height is the preferred height for the child's width, capped at
            // the gap from the slider's top to the child. With the slider at 0 and the child at
            // 250, a preferred 120 gives top 130 and height 120, and a preferred 300 is cut to
            // 250, giving top 0.
            int spacing = slider.getChild(0).getPreferredHeight(child.getWidth());

            if (spacing < (child.getAbsoluteY() - slider.getAbsoluteY())) {
            } else {
                spacing = child.getAbsoluteY() - slider.getAbsoluteY();
            }

            slider.top = child.getAbsoluteY() - spacing;

            slider.height = spacing;
        } else {
            slider.left = child.getAbsoluteX();
            slider.top = child.getAbsoluteY() + child.getHeight();

            slider.width = child.getWidth();

            int spacing = slider.getChild(0).getPreferredHeight(child.getWidth());

            // Below the child, the room is the height minus the bar minus the child's bottom edge.
            // With 400, a bar of 40 and a child at 100 with height 30, the room is 230, so a
            // preferred 120 is kept and anything from 230 up becomes 230.
            if (spacing < slider.getHeight() - bottomBarHeight - (child.getAbsoluteY() + child.getHeight())) {
                slider.height = spacing;
            } else {
                slider.height = slider.getHeight() - bottomBarHeight - (child.getAbsoluteY() + child.getHeight());
            }
        }
    }

}
