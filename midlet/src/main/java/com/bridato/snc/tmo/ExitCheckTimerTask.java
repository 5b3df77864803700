/*
 * Timer task that takes the popup's secondary action on the user's behalf if the popup has not
 * been viewed when the timer fires.
 */
package com.bridato.snc.tmo;

import java.util.TimerTask;

final class ExitCheckTimerTask extends TimerTask {
    private final UploadPopupCommand scheduler;

    ExitCheckTimerTask(UploadPopupCommand scheduler, TmoClientController2 controller) {
        this.scheduler = scheduler;
    }

    public final void run() {
        if (!UploadPopupCommand.wasViewed(this.scheduler)) {
            this.scheduler.onSecondary();
        }
    }
}
