/*
 * Holds a fixed pair of integer coordinates and compares them with another point or a single
 * coordinate: truncated Euclidean distance, absolute per-axis differences, and strict comparisons
 * on each axis.
 */
package com.bridato.a.menu;

class Point {
    private int x;
    private int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public final int distanceTo(Point point) {
        int dx = this.x - point.getX();
        int dy = this.y - point.getY();
        // Truncated to int. Example: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    public final int distanceY(int i) {
        // Absolute difference, never negative.
        return i > this.y ? i - this.y : this.y - i;
    }

    /**
     * Same absolute difference as distanceY, on the x axis. Example: x 10 and argument 4 give 6.
     */
    public final int distanceX(int i) {
        return i > this.x ? i - this.x : this.x - i;
    }

    public final boolean isYGreaterThan(int i) {
        return this.y > i;
    }

    /**
     * Strict, so an argument equal to x returns false.
     */
    public final boolean isXLessThan(int i) {
        return this.x < i;
    }
}
