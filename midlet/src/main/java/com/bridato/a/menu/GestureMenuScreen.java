/*
 * Turns pointer gestures into key codes and taps for the root widget at child 0. onPointerHeld
 * records a gesture's start on its first call and its end on later calls. onPointerMoved then ends
 * the gesture: if the held points lie more than dragThreshold apart, it sends a directional key
 * code to the root. Otherwise, within tapTimeout of the last onTap, it forwards a tap and runs the
 * root's default command if that command's priority is 7. No scroller or submenu is installed, and
 * both root and bar fill the screen.
 */
package com.bridato.a.menu;

import com.bridato.snc.core.system.SystemUtil;
import com.bridato.ui.Widget;
import com.bridato.ui.command.Command2;

public final class GestureMenuScreen extends MenuScreen {
    private long lastPressTime;
    /**
     * Taps count only within 2000 ms of the last onTap. Drags must exceed 20 px.
     */
    private long tapTimeout = 2000;
    private int dragThreshold = 20;
    private boolean dragging = false;
    private Point startPoint = new ZeroPoint();
    private Point endPoint = new ZeroPoint();

    public final void onTap(int x, int y) {
        SystemUtil.getInstance();
        this.lastPressTime = SystemUtil.currentTimeMillis();
    }

    protected final void initChildren() {
        setChild(1, this.bottomBar);
        setChild(2, new SpacerPanel());
    }

    public final void layoutChildren() {
        getChild(0).setLocation(0, 0);
        getChild(0).setSize(getWidth(), getHeight());
        getChild(1).setLocation(0, 0);
        getChild(1).setSize(getWidth(), getHeight());
    }

    // A long enough drag is turned into a directional key code; otherwise a quick tap runs the default command.
    public final void onPointerMoved(int x, int y) {
        // The distance uses the held points, but the direction compares the start point with the
        // coordinates of this call.
        if (this.dragging && this.endPoint.distanceTo(this.startPoint) > this.dragThreshold) {
            Widget child = getChild(0);
            if (this.startPoint.distanceY(y) > this.startPoint.distanceX(x)) {
                if (this.startPoint.isYGreaterThan(y)) {
                    child.mapKeyCode(6);
                } else {
                    child.mapKeyCode(1);
                }
            } else if (this.startPoint.isXLessThan(x)) {
                child.mapKeyCode(2);
            } else {
                child.mapKeyCode(5);
            }
            // Clearing dragging here makes the next onPointerHeld start a new gesture.
            this.dragging = false;
            return;
        }
        this.dragging = false;
        SystemUtil.getInstance();
        if (SystemUtil.currentTimeMillis() - this.lastPressTime < this.tapTimeout) {
            Widget child2 = getChild(0);
            child2.onTap(x, y);
            Command2 findDefault = child2.getDetails().findDefault();
            if (findDefault.getPriority() == 7) {
                findDefault.run();
            }
        }
    }

    public final void onPointerHeld(int x, int y) {
        if (this.dragging) {
            this.endPoint = new Point(x, y);
            return;
        }
        this.dragging = true;
        this.startPoint = new Point(x, y);
        this.endPoint = this.startPoint;
    }
}
