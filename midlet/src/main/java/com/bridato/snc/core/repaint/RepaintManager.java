package com.bridato.snc.core.repaint;

import com.bridato.snc.core.system.SystemUtil;

public final class RepaintManager {

    // We use the singleton pattern to make this class available throughout the
    // system
    private static RepaintManager instance;

    // This is a timer. It specifies the time at which repainting should stop
    private long nextRepaintTime = 0;

    /**
     * Default task, so repaint works before setRepaintTask is called.
     */
    private RepaintTask repaintTask = new NoOpRepaintTask();
    
    private RepaintThread thread;
    private RepaintThread idleThread;

    public RepaintManager() {
        idleThread = new IdleRepaintThread(this, null);
        thread = idleThread;
    }

    public static RepaintManager getInstance() {
        if (instance == null) {
            instance = new RepaintManager();
        }
        return instance;
    }

    // Keeps repainting until the given time plus 1200 ms has passed

    public final synchronized void scheduleRepaint(int animator) {
        // Example: animator 300 at time 10000 keeps repainting until after 11500.
        nextRepaintTime = SystemUtil.getInstance().currentTimeMillis() + animator + 200 + 1000;
        // We will first check to see if a Thread exists before
        // starting a new instance of this thread
        if (thread.isIdle()) {
            thread = new RepaintThread(this);
            thread.start();
        }
    }

    public final void setRepaintTask(RepaintTask repaintTask) {
        this.repaintTask = repaintTask;
    }
    
    public final void repaint() {
        repaintTask.repaint();
    }

    synchronized boolean shouldRepaint() {
        if (SystemUtil.getInstance().currentTimeMillis() > nextRepaintTime) {
            return true;
        } else {
            return false;
        }
    }

    synchronized RepaintThread setThread(RepaintThread thread) {
        this.thread = thread;
        if (thread == idleThread
                && SystemUtil.getInstance().currentTimeMillis() <= nextRepaintTime) {
            // A repaint was requested while the previous thread was stopping
            this.thread = new RepaintThread(this);
            this.thread.start();
        }
        return this.thread;
    }

    RepaintThread getIdleThread() {
        return idleThread;
    }

}
