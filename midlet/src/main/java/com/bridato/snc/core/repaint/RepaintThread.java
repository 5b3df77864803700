/*
 * Worker that calls its manager's repaint every 200 ms until shouldRepaint returns true, meaning
 * the scheduled window has passed.
 */
package com.bridato.snc.core.repaint;

import com.bridato.snc.util.ThreadUtils;
import com.bridato.snc.log.Logger;

class RepaintThread extends Thread {

    private final RepaintManager manager;

    RepaintThread(RepaintManager manager) {
        this.manager = manager;
    }

    public void run() {
        try {
            for (;;) {
                // stop once the scheduled repaint time is over
                if (manager.shouldRepaint()) {
                    break;
                }
                manager.repaint();
                ThreadUtils.sleep(200L);
            }
        } catch (Throwable t) {
            Logger.logError("Repaint error ", t);
        } finally {
            // Runs even after an error, so the manager drops this thread, and setThread starts a
            // new one if a repaint was scheduled meanwhile.
            manager.setThread(manager.getIdleThread());
        }
    }

    boolean isIdle() {
        return false;
    }
}
