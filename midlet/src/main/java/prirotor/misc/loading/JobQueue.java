/*
 * A blocking first-in, first-out queue of loaders. add appends a job and wakes waiting threads,
 * and take returns the head or blocks until a job arrives or the queue closes. Once closed, add
 * throws and take returns null even if jobs remain. An interrupted wait also yields null.
 */
package prirotor.misc.loading;

import com.mivalor.debug.DebugLog;
import prirotor.misc.ObjectList;

public final class JobQueue
{
	private final ObjectList queue;
	private boolean open;

	public JobQueue()
	{
		queue = new ObjectList();
		open = true;
	}

	public final synchronized void add(DataLoader job)
	{
		if (!open)
		{
			throw new IllegalStateException("Can not add job to closed queue.");
		}
		queue.add(job);
		notifyAll();
	}

	public final synchronized DataLoader take()
	{
		if (!open)
		{
			return null;
		}

		if (!isEmpty())
		{
			return removeFirst();
		}

		try
		{
			while (open && isEmpty())
			{
				wait();
			}
			// Re-checking open after waking lets close release every blocked taker with null
			// instead of a job.
			if (open)
			{
				return removeFirst();
			}
			else
			{
				return null;
			}
		}
		catch (InterruptedException e)
		{
			DebugLog.error("error while waiting for jobs", e);
			return null;
		}
	}

	private synchronized DataLoader removeFirst()
	{
		if (isEmpty())
		{
			return null;
		}
		DataLoader job = (DataLoader)queue.get(0);
		queue.removeAt(0);
		return job;
	}

	public final synchronized boolean isEmpty()
	{
		return (queue.size() == 0);
	}

	public final synchronized void close()
	{
		open = false;
		notifyAll();
	}

	public final synchronized boolean isClosed()
	{
		return (!open);
	}
} // End class JobQueue
