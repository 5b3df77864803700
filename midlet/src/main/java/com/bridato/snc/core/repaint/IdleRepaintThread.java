/*
 * Placeholder thread that RepaintManager holds while nothing repaints; isIdle returns true, so
 * scheduleRepaint starts a real RepaintThread.
 */
package com.bridato.snc.core.repaint;

final class IdleRepaintThread extends RepaintThread {

    private IdleRepaintThread(RepaintManager manager) {
        super(manager);
    }

    final boolean isIdle() {
        return true;
    }

    IdleRepaintThread(RepaintManager manager, RepaintTag tag) {
        this(manager);
    }

}
