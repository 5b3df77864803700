/*
 * Popup content announcing uploads. Its view action opens UPLOAD_ACTIVITY, and its close action
 * minimises the app and resets that screen. Building the popup schedules ExitCheckTimerTask for
 * it, and wasViewed exposes whether the view action was taken.
 */
package com.bridato.snc.tmo;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.a.popup.PopupContent;

import java.util.Timer;
import java.util.TimerTask;

final class UploadPopupCommand implements PopupContent
{
    private final TmoClientController2 controller;
    private String message;
    private boolean viewed;
    
    UploadPopupCommand(final TmoClientController2 controller, final String message) {
        this.controller = controller;
        this.viewed = false;
        this.message = message;
        // Each popup starts its own Timer thread, which ends once the task has run. After 3 seconds
        // ExitCheckTimerTask runs with this popup; viewed starts false and only onPrimary sets it.
        final Timer timer = new Timer();
        final TimerTask exitCheck = new ExitCheckTimerTask(this, controller);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    exitCheck.run();
                } finally {
                    // Cancelling in finally stops the Timer's thread even when the check throws.
                    timer.cancel();
                }
            }
        }, 3000L);
    }
    
    @Override
    public final String getBody() {
        return Localisation.translate("command.view");
    }
    
    @Override
    public final String getFooter() {
        return Localisation.translate("command.close");
    }
    
    @Override
    public final String getTitle() {
        return this.message;
    }
    
    @Override
    public final void onPrimary() {
        this.viewed = true;
        // The flag is set before switching screens, so it is already true while the upload screen
        // opens.
        this.controller.activity.showApplicationScreen("UPLOAD_ACTIVITY");
    }
    
    @Override
    public final void onSecondary() {
        EventBus.fire("EVENT_MINIMIZE");
        // Passes UPLOAD_ACTIVITY as the event data, naming the screen to reset.
        EventBus.fireWithData("EVENT_RESET_SCREEN", "UPLOAD_ACTIVITY");
    }

    /**
     * Returns true only after onPrimary has run on the given popup.
     */
    static boolean wasViewed(final UploadPopupCommand command) {
        return command.viewed;
    }
}
