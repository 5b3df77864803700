/*
 * Background thread that loops while running and takes the front upload from the manager's queue
 * on each pass. An upload that is not a placeholder, is still retryable and is past its next run
 * time goes through the controller. Afterwards, status 5 removes it. Any other status puts it back
 * at the end of the queue: an unchanged status schedules a retry, and a changed status resets the
 * backoff. Each pass then sleeps until the earliest retryable run time in the queue. With no
 * pending uploads, the thread waits on its own monitor until wake is called.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.ServerDelayException;
import com.bridato.http.client.ServerFault;
import com.bridato.http.roaming.SessionExpiredException;
import com.bridato.snc.util.ThreadUtils;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.model.EmptyItemList;
import com.bridato.snc.threads.DefaultMarker;
import com.bridato.snc.threads.ThreadEvent;

import java.net.HttpURLConnection;

/**
 * Runs through the upload queue, executing each pending upload.
 * 
 */
final class UploadRunner extends Thread {

    /**
     * volatile, so a shutdown from another thread is seen by the loop, which exits after its
     * current pass. shutdown only clears this flag. A thread waiting in waitForWork goes on only
     * after wake.
     */
    private volatile boolean running;
    private UploadManager2 manager;

    public UploadRunner(UploadManager2 manager) {
        super("Upload");
        this.manager = manager;
    }
    
    public final synchronized void start() {
        // Set before the thread starts, so the loop's first check sees true.
        this.running = true;
        super.start();
    }

    public final void run() {
        while (this.running) {
        	if (this.manager.hasPendingUploads()) {
        		// find the upload to work with
        		LocalMedia upload = this.manager.queue.getQueue();
        		// Placeholders, finished items and items scheduled in the future go to the back of
        		// the queue without running.
        		boolean dueNow = !upload.isPlaceholder() && upload.getStatus().isRetryable() && upload.getStatus().getNextRunTime() 
        	    					< SystemUtil.getInstance().currentTimeMillis();   	
                if (dueNow) {
                	// Captured to tell a retry, where the status is the same after the run, from
                	// progress, where the status changed.
                	int startState = upload.getStatus().getStatus();

                    upload(upload);

                    int finishState = upload.getStatus().getStatus();
                    switch (finishState) {
                    // removed, unable to proceed
                    case 5:
                        this.manager.removeUpload(upload);
                        break;

                    default:
                        this.manager.queue.pushBack(upload);
                        long now = SystemUtil.getInstance().currentTimeMillis();
                        // pushed back a 'try-again' state
                        if (finishState == startState) {
                            // Reschedules only when the due time has already passed, so a time set
                            // during the run is kept. For example, a 503 with a 30,000 ms delay
                            // puts the next run 30 s ahead, and this check leaves it alone.
                            if (upload.getStatus().getNextRunTime() < now) {
                                upload.getStatus().scheduleNextRun(now);
                            }
                        } else {
                        	// Any change of state resets the backoff.
                        	upload.getStatus().resetBackoff();
                        }
                        break;                       
                    }
                } else {
                	this.manager.queue.pushBack(upload);
                }

                // base sleep on the earliest scheduled upload time
                long sleepTime = 0;
                long nextTime = Long.MAX_VALUE;

                // Only retryable entries count, placeholders included. If none are retryable,
                // nextTime stays Long.MAX_VALUE.
                for (int i = 0; i < this.manager.queue.size(); i++) {
                    LocalMedia placeholder = this.manager.queue.get(i);
                    if (placeholder.getStatus().isRetryable()) {
                        nextTime = Math.min(placeholder.getStatus().getNextRunTime(), nextTime);
                    }
                }
                // Example: next run times of now+5,000 and now-200 give nextTime now-200, so
                // sleepTime is max(0, -200) = 0.
                if (nextTime == Long.MAX_VALUE) {
                    sleepTime = 0;
                } else {
                    sleepTime = Math.max(0, nextTime - SystemUtil.getInstance().currentTimeMillis());
                    Logger.log("Upload runner sleeping for " + sleepTime); 
                }

                ThreadUtils.sleep(sleepTime);
            } else {
                waitForWork();
            }
        }
    }

    /**
     * Maps exceptions from the controller to status changes and UI events. Nothing is rethrown, so
     * the run loop goes on to its requeue logic.
     */
    private void upload(LocalMedia upload) {
        try {
            this.manager.uploader.performUpload(upload, this.manager);
        } catch (SessionExpiredException see) {
        	// Code 419 shows the roaming-denied screen, and any other code asks for roaming
        	// confirmation. The upload's status is not changed here.
        	if (see.getCode() != 419) {
	            EventBus.dispatch(new Event("EVENT_DISPLAY_ROAMING_CONFIRMATION", new DefaultMarker()));
        	} else {
        	    EventBus.dispatch(new Event("EVENT_DISPLAY_ROAMING_DENIED", new DefaultMarker()));
        	}
        } catch (ServerFault fault) {
            // A fault with a source opens a login popup, passing an UploadMarker that holds this
            // runner, the upload and the fault. Otherwise the upload fails with status 6.
            if (fault.hasSource()) {
                EventBus
                        .dispatch(new Event("EVENT_SNS_LOGIN_POPUP_SCREEN", new ThreadEvent(fault.getSource(), new UploadMarker(this, upload, fault))));
            } else {
                handleFailure(upload, fault);
            }
        } catch (ProtocolException pe) {
            Logger.logError("Upload runner protocol exception "
                    + pe.getStatusCode(), pe);

            if (pe.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // 404 sets state 1 with an empty result, so a new upload is created, and 400 sets
                // state 2. The 503 cast relies on every 503 ProtocolException being a
                // ServerDelayException.
                upload.getStatus().setStatus(1);
                upload.getStatus().setResult(EmptyItemList.getInstance());
            } else if (pe.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                upload.getStatus().setStatus(2);
            } else if (pe.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                ServerDelayException sde = (ServerDelayException) pe;
                upload.getStatus().scheduleNextRun(SystemUtil.getInstance().currentTimeMillis() + sde.getDelayMillis());
            }
        } catch (Throwable e) {
            // Only this exact message, compared ignoring case, marks the upload failed. Any other
            // throwable leaves the status as the controller set it.
            if (e.getMessage() != null
                    && e.getMessage().equalsIgnoreCase(
                            "length is greater than inputstream length")) {
                handleFailure(upload, e);
            }
        }
    }

    private void handleFailure(LocalMedia upload, Throwable e) {
        // Status 6 is set before the manager is notified with event 6 and the cause, so listeners
        // see the final status.
        upload.getStatus().setStatus(6);
        this.manager.onUploadEvent(upload, 6, e);
        Logger.logError(
                "Upload Failed : " + e.getClass().getName(), e);
    }

    public final void shutdown() {
        this.running = false;
    }

    public final synchronized void wake() {
        Logger.log("Waking up upload runner");
        notify();
    }

    private synchronized void waitForWork() {
        try {
        	Logger.log("Upload runner going to sleep");
            // Re-checks running and pending work while holding the monitor that wake notifies on.
            // A wake sent after work is added but before this check is not lost, because the check
            // then sees the work and skips the wait.
            if (this.running && !this.manager.hasPendingUploads()) {
                wait();
            }
        } catch (InterruptedException e) {
            Logger.logError("upload runner rudely awoken", e);
        }
    }
}
