/*
 * Runs submitted Operations on a fixed set of worker threads. submit pushes onto a shared stack
 * and wakes waiting workers, so the most recently submitted operation is taken first. A taken
 * operation stays in the active list until its execute returns, which lets shutdown with cancel
 * call cancel on operations still running. Once shutdown clears running, waiting workers wake and
 * leave their loop.
 */
package prirotor.maploader.tasks;

import java.util.Stack;
import java.util.Vector;

import app.log.Log;

public final class TaskPool {
	
	private final Thread[] threads;
	private final Stack queue = new Stack();
	private final Vector active = new Vector();
	private volatile boolean running = true;

	public static TaskPool create(int wordcount) {
		TaskPool p = new TaskPool(wordcount);
		Runnable r = new Runnable() {
			private final TaskPool pool = p;
			public final void run() {
				TaskPool.runWorker(this.pool);
			}
		};
		for (int i = 0; i < p.threads.length; ++i) {
			// The start time in the name keeps thread names distinct between pools created at
			// different milliseconds.
			p.threads[i] = new Thread(r, "LoaderThread-" + i + "-" + System.currentTimeMillis());
			p.threads[i].start();
		}
		return p;
	}

	private TaskPool(int wordcount) {
		threads = new Thread[wordcount];
	}

	public final void submit(Operation op) {
		synchronized (queue) {
			queue.addElement(op);
			queue.notifyAll();
		}
	}

	public final void shutdown(boolean noWait, boolean cancel) {
		synchronized (queue) {
			running = false;
			if (cancel) {
				synchronized (queue) {
					queue.removeAllElements();
				}
				synchronized (active) {
					for (int i = 0; i < active.size(); ++i)
						((Operation)active.elementAt(i)).cancel();
					active.removeAllElements();
				}
			}
			queue.notifyAll();
		}
		// Without noWait, the caller blocks until every worker has finished its current operation.
		if (!noWait) {
			for (int i = 0; i < threads.length; ++i) {
				try {
					threads[i].join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Operation take() throws InterruptedException {
		synchronized (queue) {
			while (queue.isEmpty() && running)
				queue.wait();
			// Even with work still queued, a stopped pool hands out nothing. The exception ends
			// the worker without logging, because running is already false.
			if (!running)
				throw new InterruptedException();
			Operation op = (Operation)queue.pop();
			synchronized (active) {
				active.addElement(op);
			}
			return op;
		}
	}

	public final boolean isRunning() {
		return running;
	}

	static void runWorker(TaskPool p) {
		TaskPool self = p;
		while (self.running) {
			Operation task = null;
			try {
				task = self.take();
				task.execute();
			} catch (InterruptedException ie) {
				if (self.running)
					Log.error("interrupted while running operation", ie);
			} catch (Throwable t) {
				Log.error("internal error", t);
			} finally {
				synchronized (self.active) {
					if (task != null)
						self.active.removeElement(task);
				}
			}
		}
	}
}
