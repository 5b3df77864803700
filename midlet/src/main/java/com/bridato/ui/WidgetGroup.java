/*
 * Holds indexed child widgets, one of which is current. Key presses, key mapping and pointer moves
 * and holds go to the current child, while painting visits every enabled child. Overlays are asked
 * first on pointer presses and releases. setChild and setSize both call the subclass's
 * layoutChildren. getChild returns EmptyWidget for empty or out-of-range slots, so layout can run
 * before every child is set. setCurrent hides the old current and shows the new one only while
 * this group is visible.
 */
package com.bridato.ui;

import com.bridato.ui.command.CommandList;

import java.util.Vector;

public abstract class WidgetGroup extends Widget {
    private Vector children;
    private Widget current;
    private boolean dirty;
    private Vector overlays;

    public abstract void layoutChildren();

    public WidgetGroup() {
        this.children = new Vector();
        this.dirty = false;
        this.overlays = new Vector();
        this.current = EmptyWidget.getInstance();
    }

    public void paint(PaintContext paintContext) {
        paintChildren(paintContext);
    }

    // Translates into the child's space, clips to its visible part and renders it, then restores the clip.
    protected final void paintChild(PaintContext paintContext, Widget widget) {
        int clipX = paintContext.graphics.getClipX();
        int clipY = paintContext.graphics.getClipY();
        // A zero clip size is treated as unset and replaced by this group's getWidth()/getHeight().
        int clipWidth = paintContext.graphics.getClipWidth() == 0 ? getWidth() : paintContext.graphics.getClipWidth();
        int clipHeight = paintContext.graphics.getClipHeight() == 0 ? getHeight() : paintContext.graphics.getClipHeight();
        int childX = widget.x;
        int childY = widget.getY();
        int childWidth = widget.getWidth();
        int childHeight = widget.getHeight();
        // Children that miss the clip are skipped. Example: with clip 0,0,100,100, a child at x 80
        // with width 40 keeps 20 px, and a child at x -10 with width 40 gets offsetX 10 and 30 px.
        if (childX <= clipX + clipWidth && childY <= clipY + clipHeight && childX + childWidth >= clipX && childY + childHeight >= clipY) {
            int offsetX = 0;
            int offsetY = 0;
            int visibleWidth = childWidth;
            int visibleHeight = childHeight;
            if (childX < clipX) {
                offsetX = clipX - childX;
                visibleWidth = childWidth - offsetX;
            }
            if (childY < clipY) {
                offsetY = clipY - childY;
                visibleHeight = childHeight - offsetY;
            }
            if (childX + childWidth > clipX + clipWidth) {
                visibleWidth -= childX + childWidth - (clipWidth + clipX);
            }
            if (childY + childHeight > clipY + clipHeight) {
                visibleHeight -= childY + childHeight - (clipHeight + clipY);
            }
            // The clip is set after translating, so it is in child coordinates. Translating back
            // and restoring the clip afterwards gives the next sibling the group's clip.
            paintContext.translate(childX, childY);
            paintContext.setClip(offsetX, offsetY, visibleWidth, visibleHeight);
            if (visibleWidth >= 0 && visibleHeight >= 0) {
                widget.render(paintContext);
            }
            paintContext.translate(-childX, -childY);
            paintContext.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void paintChildren(PaintContext paintContext) {
        // Children are painted in index order, so later ones draw over earlier ones.
        for (int i = 0; i < this.children.size(); i++) {
            if (getChild(i).isEnabled()) {
                paintChild(paintContext, getChild(i));
            }
        }
    }

    public final void setCurrent(Widget widget) {
        this.current.hide();
        this.current = widget;
        if (isVisible()) {
            this.current.show();
        }
    }

    public Widget getCurrent() {
        return this.current;
    }

    public final boolean onKeyPressed(int keyCode) {
        return this.current.onKeyPressed(keyCode);
    }

    public final boolean onPointerPressed(int x, int y) {
        // The first overlay that handles the press ends the search; the current child sees it only
        // when none does.
        for (int i3 = 0; i3 < this.overlays.size(); i3++) {
            if (((WidgetGroup) this.overlays.elementAt(i3)).onPointerPressed(x, y)) {
                return true;
            }
        }
        return this.current.onPointerPressed(x, y);
    }

    public boolean onPointerReleased(int x, int y) {
        for (int i3 = 0; i3 < this.overlays.size(); i3++) {
            if (((WidgetGroup) this.overlays.elementAt(i3)).onPointerReleased(x, y)) {
                return true;
            }
        }
        return this.current.onPointerReleased(x, y);
    }

    /**
     * Every resize re-runs layout so children follow the new size.
     */
    public final void setSize(int w, int h) {
        super.setSize(w, h);
        layoutChildren();
    }

    /**
     * The current child's commands come first, then this group's own details, sorted in place.
     * Each call builds a new list.
     */
    public CommandList getDetails() {
        CommandList commandList = new CommandList();
        commandList.addAll(getCurrent().getDetails());
        this.details.sort();
        commandList.addAll(this.details);
        return commandList;
    }

    /**
     * Returns -1 while current is not among the children, as after construction.
     */
    public final int currentIndex() {
        return this.children.indexOf(getCurrent());
    }

    public final int childCount() {
        return this.children.size();
    }

    /**
     * Short vectors are padded with null slots, which getChild reports as EmptyWidget. Current is
     * swapped before the slot is overwritten because currentIndex looks up the old widget, which
     * would not be found afterwards.
     */
    public final void setChild(int i, Widget widget) {
        if (this.children.size() <= i) {
            this.children.setSize(i + 1);
        }
        if (isVisible() && currentIndex() == i) {
            setCurrent(widget);
        }
        this.children.setElementAt(widget, i);
        widget.parent = this;
        layoutChildren();
    }

    public Widget getChild(int i) {
        if (this.children.size() > i && i >= 0 && this.children.elementAt(i) != null) {
            return (Widget) this.children.elementAt(i);
        }
        return EmptyWidget.getInstance();
    }

    public final void setCurrentIndex(int i) {
        setCurrent(getChild(i));
    }

    public void show() {
        super.show();
        // Picks the first focusable child. If none exists, the current child is left as is.
        if (getCurrent().isEmpty() || !getCurrent().isFocusable()) {
            int i = 0;
            while (i < this.children.size() && !getChild(i).isFocusable()) {
                i++;
            }
            if (i < this.children.size() && isVisible()) {
                setCurrent(getChild(i));
                return;
            }
            return;
        }
        // setCurrent on the same widget hides it and then shows it again, so the current child
        // becomes visible with the group.
        setCurrent(getCurrent());
    }

    public void hide() {
        getCurrent().hide();
        super.hide();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Unlike setChild, appends without laying out or updating current.
     */
    public void addChild(Widget widget) {
        this.children.addElement(widget);
        widget.parent = this;
    }

    /**
     * Clears the parent links of removed widgets; null padding slots are skipped.
     */
    public final void removeAllChildren() {
        for (int i = 0; i < this.children.size(); i++) {
            Widget widget = (Widget) this.children.elementAt(i);
            if (widget != null) {
                widget.parent = null;
            }
        }
        this.children = new Vector();
    }

    public int mapKeyCode(int keyCode) {
        return this.current.mapKeyCode(keyCode);
    }

    public void onTap(int x, int y) {
        // Resets current and then keeps the last focusable, non-empty child under the point.
        // Coordinates are passed on in that child's local space.
        if (childAt(x, y).isFocusable()) {
            setCurrent(EmptyWidget.getInstance());
            for (int i3 = 0; i3 < this.children.size(); i3++) {
                Widget child = getChild(i3);
                // Every match is made current in turn and gets its own tap, so all overlapping
                // matches receive onTap while the last one stays current.
                if (child.isFocusable() && !child.isEmpty() && x >= child.x && x <= child.x + child.getWidth() && y >= child.getY() && y <= child.getY() + child.getHeight()) {
                    setCurrent(child);
                    child.onTap(x - child.x, y - child.getY());
                }
            }
        }
    }

    /**
     * Moves are passed in the current child's coordinates; onPointerHeld passes its coordinates
     * unchanged.
     */
    public void onPointerMoved(int x, int y) {
        getCurrent().onPointerMoved(x - getCurrent().x, y - getCurrent().getY());
    }

    public void onPointerHeld(int x, int y) {
        getCurrent().onPointerHeld(x, y);
    }

    /**
     * Descends into nested groups, but returns the group itself when the inner hit isEmpty.
     * Returns EmptyWidget when nothing is hit.
     */
    public Widget childAt(int x, int y) {
        for (int i3 = 0; i3 < this.children.size(); i3++) {
            Widget child = getChild(i3);
            // Edges are inclusive and the lowest index wins. Example: a child at x 0 with width 50
            // and a sibling at x 50 both contain x 50, and the first is returned.
            if (x >= child.x && x <= child.x + child.getWidth() && y >= child.getY() && y <= child.getY() + child.getHeight()) {
                if (!(child instanceof WidgetGroup)) {
                    return child;
                }
                Widget childAt = ((WidgetGroup) child).childAt(x - child.x, y - child.getY());
                return childAt.isEmpty() ? child : childAt;
            }
        }
        return EmptyWidget.getInstance();
    }

    /**
     * Makes each matched child current along the way. Returns this when no focusable, non-empty
     * child contains the point.
     */
    public final Widget selectAt(int x, int y) {
        int i3 = 0;
        while (i3 < this.children.size()) {
            Widget child = getChild(i3);
            // Skips children that are not focusable, are empty or miss the point, using the same
            // inclusive edges as childAt.
            if (!child.isFocusable() || child.isEmpty() || x < child.x || x > child.x + child.getWidth() || y < child.getY() || y > child.getY() + child.getHeight()) {
                i3++;
            } else {
                setCurrent(child);
                if (!(child instanceof WidgetGroup)) {
                    return child;
                }
                Widget selectAt = ((WidgetGroup) child).selectAt(x - child.x, y - child.getY());
                // An empty inner result keeps the nested group itself as the hit.
                return selectAt.isEmpty() ? child : selectAt;
            }
        }
        return this;
    }
}
