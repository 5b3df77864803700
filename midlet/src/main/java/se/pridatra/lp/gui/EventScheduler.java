package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.Listener;

/**
 * Single background thread that delivers short codes to listeners once their delay has passed.
 * Entries are kept in a list ordered by due time; the constructor starts the thread.
 */
public class EventScheduler extends Thread {

	private Entry nextEntry = null;

	private boolean stopped = false;

	public EventScheduler() {
		start();
	}

	public void shutdown() {
		// The flag is set before the notify so the woken thread returns instead of waiting again.
		stopped = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Delivers code to listener through onCode after delay milliseconds. Entries due at the same
	 * moment are delivered in the order they were scheduled.
	 */
	public void schedule(long delay, short code, Listener listener) {
		Entry entry = new Entry(System.currentTimeMillis() + delay, code, listener);
		synchronized (this) {
			if (stopped)
				return;
			if (nextEntry != null && nextEntry.time <= entry.time) {
				Entry t = nextEntry;
				while (t.next != null && t.next.time <= entry.time)
					t = t.next;
				entry.next = t.next;
				t.next = entry;
			}
			else {
				entry.next = nextEntry;
				nextEntry = entry;
				// Only a new head changes how long run() must wait.
				notify();
			}
		}
	}

	/**
	 * Removes every pending entry that would deliver code to listener.
	 */
	public void cancel(Listener listener, short code) {
		synchronized (this) {
			Entry previous = null;
			for (Entry t = nextEntry; t != null; t = t.next) {
				if (t.listener == listener && t.code == code) {
					if (previous == null)
						nextEntry = t.next;
					else
						previous.next = t.next;
				}
				else {
					previous = t;
				}
			}
		}
	}

	public void run() {
		try {
			for (;;) {
				Entry toExec = null;
				synchronized (this) {
					if (stopped)
						return;

					if (nextEntry == null) {
						wait();
					}
					else {
						long diff = nextEntry.time - System.currentTimeMillis();
						if (diff > 0)
							wait(diff);
						// wait can return early for a new head or spuriously, so the due time is
						// checked again.
						if (nextEntry != null && System.currentTimeMillis() >= nextEntry.time) {
							toExec = nextEntry;
							nextEntry = nextEntry.next;
						}
					}
				}
				// Codes are delivered outside the monitor, so a slow onCode does not block
				// schedule(); a failing listener is logged and the thread goes on.
				if (toExec != null) {
					try {
						toExec.listener.onCode(toExec.code);
					}
					catch (Throwable t) {
						Lightpilot.logError("timer", t);
					}
				}
			}
		}
		catch (InterruptedException e) {
		}
	}

	private static class Entry {
		long time;
		short code;
		Listener listener;
		Entry next = null;

		Entry(long time, short code, Listener listener) {
			this.time = time;
			this.code = code;
			this.listener = listener;
		}
	}
}
