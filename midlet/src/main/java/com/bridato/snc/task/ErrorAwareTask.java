/*
 * Decorator that TaskQueue puts around retainable tasks. Start, complete, cancel and
 * cancelled-state calls go to the wrapped task. Errors are sorted before the wrapped task sees
 * them. Server faults with a source raise a login popup event, and several known error codes raise
 * an access-denied event. Session expiry raises a roaming event instead. Anything else goes to the
 * wrapped task's onError.
 */
package com.bridato.snc.task;

import com.bridato.http.client.ServerFault;
import com.bridato.http.roaming.SessionExpiredException;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.threads.ThreadEvent;

/**
 * ErrorAware task extends task with specific error handling.
 */

final class ErrorAwareTask extends Task {

    private Task wrapped;

    public ErrorAwareTask(Task task){
        wrapped = task;
    }

    public final void onStart() {
        // Calls start, not onStart, so the wrapped task's cancelled flag is reset before its work
        // begins.
        wrapped.start();
    }

    public final void onComplete() {
        wrapped.onComplete();
    }

    public final void onCancel() {
        // Cancels the wrapped task itself, so its isCancelled, which this class delegates to,
        // becomes true.
        wrapped.cancel();
    }

    public final boolean isCancelled() {
        return wrapped.isCancelled();
    }

    public final void onError(Throwable e) {
        // A fault with a source is checked before any error code, so a source wins even when a
        // listed code is present.
        if (e instanceof ServerFault) {
            ServerFault fault = (ServerFault)e;
            if (fault.hasSource()) {
                EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN",
                        wrapped));
                EventBus.dispatch(new Event(
                        "EVENT_SNS_LOGIN_POPUP_SCREEN",
                        new ThreadEvent(fault.getSource(), new TaskMonitor(wrapped))
                ));
            } else if (fault.hasError("vex.error.mms.not.enabled")) {
                showAccessDenied(Localisation.translate("vex.error.mms.not.enabled"));
            } else if (fault.hasError("vex.error.account.type.not.supported")) {
                showAccessDenied(Localisation.translate("vex.error.account.type.not.supported"));
            } else if (fault.hasError("vex.error.master.blocked")) {
                showAccessDenied(Localisation.translate("vex.error.master.blocked"));
            } else if (fault.hasError("vex.error.ccsuspended")) {
                showAccessDenied(Localisation.translate("vex.error.ccsuspended"));
            } else if (fault.hasError("vex.error.servicenotready")) {
                // For this code the text shown is the server's first error text, not a translated
                // message.
                showAccessDenied(fault.getError(0).getText());
            } else {
                // Faults with no source and none of the listed codes reach the wrapped task
                // unchanged.
                wrapped.onError(fault);
            }
        } else if (e instanceof SessionExpiredException) {
            SessionExpiredException see = (SessionExpiredException)e;
            EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN",
                    wrapped));
            // Code 419 is treated as roaming denied; every other expiry code asks for roaming
            // confirmation.
            if(see.getCode() != 419) {
                EventBus.dispatch(new Event("EVENT_DISPLAY_ROAMING_CONFIRMATION",
                        wrapped));
            } else {
                EventBus.dispatch(new Event("EVENT_DISPLAY_ROAMING_DENIED",
                        wrapped));
            }
        } else {
            wrapped.onError(e);
        }
    }

    private void showAccessDenied(String message){
        // The running-task screen is hidden before the access-denied message is shown.
        EventBus.dispatch(new Event("HIDE_RUNNING_TASK_SCREEN",
                wrapped));
        EventBus.dispatch(new Event("EVENT_SHOW_ACCESS_DENIED", message));
    }
}
