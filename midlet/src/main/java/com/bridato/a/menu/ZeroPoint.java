/*
 * A Point fixed at the origin; getX and getY return 0.
 */
package com.bridato.a.menu;

final class ZeroPoint extends Point {
    public ZeroPoint() {
        super(0, 0);
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }
}
