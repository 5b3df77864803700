/*
 * A background thread that delivers delayed commands to screens. Entries form a singly linked list
 * ordered by absolute due time, with nextEntry as the head, and both the list and the waits are
 * guarded by this object's monitor. The thread sleeps until the head is due, unlinks it, and fires
 * it outside the lock. A callback that schedules a new entry therefore does not run while the
 * timer holds its monitor, and an exception from one callback is logged without stopping the
 * thread. The thread starts in the constructor, and shutdown sets a flag and wakes it so it exits.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;

public class EventTimer extends Thread {

	private TimerEntry nextEntry;

	private boolean stopped;

	public EventTimer() {
		nextEntry = null;
		stopped = false;
		start();
	}

	public void shutdown() {
		stopped = true;
		synchronized (this) {
			notify();
		}
	}

	public void schedule(long timeout, short command, ListScreen screen) {
		// The timeout is relative, and it becomes an absolute time here.
		insertEntry(new TimerEntry(this, System.currentTimeMillis() + timeout, command, screen));
	}

	private void insertEntry(TimerEntry entry) {
		// Insert an entry into the timer queue, ordered by time. If it is the new
		// first entry, wake the timer thread to recalculate the wait.

		synchronized (this) {
			// Using <= puts an entry with the same time after existing ones, so ties fire in
			// scheduling order. With entries due at 100 and 200, a new 200 goes after the old 200,
			// and a new 50 becomes the head.
			if (nextEntry != null && nextEntry.time <= entry.time) {
				// Find the insertion point
				TimerEntry t = nextEntry;
				for (;;) {
					if (stopped)
						return;
					if (t.next == null || t.next.time > entry.time)
						break;
					t = t.next;
				}
				entry.next = t.next;
				t.next = entry;
			}
			else {
				entry.next = nextEntry;
				nextEntry = entry;
				// Only a new head changes how long the thread must wait, so only that case wakes
				// it.
				notify();
			}
		}
	}

	public void run() {
		try {
			for (;;) {
				TimerEntry toExec = null;
				synchronized (this) {
					if (stopped)
						return;

					if (nextEntry == null) {
						wait();
					}
					else {
						long diff = nextEntry.time - System.currentTimeMillis();
						if (diff > 0) {
							wait(diff);
							// After waiting, the head is checked again because it may have changed
							// or the wait may have ended early. If it is not due yet, the loop
							// recomputes the delay.
							if (nextEntry != null && System.currentTimeMillis() >= nextEntry.time) {
								toExec = nextEntry;
								nextEntry = nextEntry.next;
							}
						}
						else {
							toExec = nextEntry;
							nextEntry = nextEntry.next;
						}
					}
				}
        if( toExec != null )
          try {
            toExec.fire();
          }
          catch( Exception ex ) {
            Lightpilot.logError( "timer", ex );
          }
			}
		}
		catch (InterruptedException e) {
		}
	}
}
