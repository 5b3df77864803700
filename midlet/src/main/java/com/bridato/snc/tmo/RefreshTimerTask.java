/*
 * Timer task that minimises the activity when it fires, clearing the current display from the
 * timer thread.
 */
package com.bridato.snc.tmo;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    private final TmoClientController2 controller;

    RefreshTimerTask(TmoClientController2 controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.activity.minimise();
    }
}
