/*
 * Runs one background thread that loads tiles for queued jobs. requestTiles queues jobs and starts
 * or wakes the thread. run takes jobs through nextJob and hands them to the subclass's loadJob,
 * which calls loadTile to store the result, queue child jobs and possibly evict a finished job.
 * cancelJobsFor later attaches a dataset's finished results to their parent tiles.
 */
package prirotor;

import java.io.IOException;
import java.util.Vector;
import prirotor.context.BlockSource;
import prirotor.misc.ObjectList;
import com.mivalor.debug.DebugLog;

/**
 * The base for loaders of data tiles.
 */

public abstract class TileLoader implements Runnable
{

static
{ new String("TileLoader.BUSY_EVENT"); }

public static final Object GEODATA_EVENT = new String("TileLoader.GEODATA_EVENT");


final private String       name;
final protected String     keyPrefix;

/**
 * Shared job list; the shown methods change it only while holding this object's lock.
 */
protected final ObjectList jobs  = new ObjectList();
private Thread             thread;
protected final Vector     queue = new Vector();
protected final StringBuffer buffer = new StringBuffer();

private boolean            running = false;
protected int              state   = 1;

/**
 * The thread is created here and again by stop; requestTiles starts it when the first job is queued.
 */
TileLoader(String name, String keyPrefix) throws GeoException
{
	try
	{
		this.name      = name;
		this.keyPrefix = keyPrefix;
		this.thread    = new Thread(this,"TileLoader");
	}
	catch (IllegalArgumentException e)
	{ throw new GeoException(e.getMessage()); }
}

public final String getName()
{ return name; }



protected void onStop() {}

public final int getState()
{ return state; }

/**
 * onStop runs before running is cleared; notifyAll wakes a thread waiting in nextJob so it returns
 * null and run ends, and join then waits for that.
 */
public final void stop()
{
	onStop();

	synchronized (this)
	{
		running = false;
		notifyAll();
	}

	try
	{ thread.join(); }
	catch (InterruptedException e) {}

	// state goes back to 1 only after the loader thread has ended; a fresh thread lets a later
	// requestTiles start the loader again.
	thread = new Thread(this,"TileLoader");
	this.state = 1;
}

public abstract void start() throws GeoException;

public abstract void bindSource(GeoDataset src);

protected void onTileReady(Level tile) {}

/**
 * Attaches each DONE job of src to its parent tile, builds corners for region results, reports it
 * through onTileReady and drops it; CANCELED jobs of any dataset are dropped too. The i-- keeps
 * the index on the element shifted into the freed slot.
 */
public final synchronized void cancelJobsFor(GeoDataset src)
{
	for (int i=0; i<jobs.size();i++)
	{
		LoadJob job;
		if ((job = (LoadJob)jobs.get(i)).state == LoadJob.DONE
			&& job.tile.getDataset() == src)
		{
			job.tile.attachChild(job.result,job.level,job.tile.getDataset().getBudget());

			if (job.result instanceof RegionNode)
				((RegionNode)job.result).buildCorners();
			onTileReady(job.result);

			jobs.removeAt(i--);
		}
		else if (job.state == LoadJob.CANCELED)
			jobs.removeAt(i--);
	}
}

protected final int computePriority(Request request)
{
	// Raised to the highest getTileLevel among unfinished jobs of this request or whose bounds pass
	// GeoCell.isInsideBounds; DONE jobs never count.
	int priority = request.priority;

	for (int j=0;j<jobs.size();j++)
	{
		LoadJob job;
		if ((job = (LoadJob)jobs.get(j)).state != LoadJob.DONE)
		{
			if (job.request == request ||
				GeoCell.isInsideBounds(request.getMin(),request.getMax(),
													   job.request.getMin(),job.request.getMax()))
			{
				// Example: a request priority of 3 and an unfinished overlapping job on a level-5
				// tile give 5.
				priority = Math.max(priority,job.tile.getTileLevel());
			}
		}
	}

	return priority;
}

/**
 * With no new jobs, only the priority and cost of loaded are set, and loaded, possibly null, is
 * returned. Otherwise loaded is reused or created, and its jobs still in NONE are dropped. Each
 * new job not already queued (same x, y and dataset) whose child slot is still empty is then
 * queued as NONE.
 */
public final Request requestTiles(ObjectList jobs0,
									 int priority, int[] min, int[] max, Request loaded)
{
	synchronized (this)
	{
		if (jobs0.size() == 0)
		{
			if (loaded != null)
				loaded.priority = loaded.cost = (short)priority;
			return loaded;
		}

		boolean started = false;
		loaded = (loaded == null) ? new Request() : loaded;
		loaded.priority = (short)priority;
		loaded.cost = 20;
		loaded.minCorner = min;
		loaded.maxCorner = max;

		// Removing unloaded prio job
		for (int j=0;j<jobs.size();j++)
			if (((LoadJob)jobs.get(j)).state == LoadJob.NONE && ((LoadJob)jobs.get(j)).request ==loaded)
				jobs.removeAt(j--);

		for (int j=0,k;j<(k=jobs0.size());j++)
		{
			// The loop has an empty body: k ends at jobs.size() when no queued job equals the new
			// one.
			for (k=0;k<jobs.size() && !jobs.get(k).equals(jobs0.get(j)); k++);
			if (k==jobs.size())
			{
				
				LoadJob job = (LoadJob)jobs0.get(j);

				Cluster  c  = job.tile;
				if (c.getChildAt(c.findChildIndex(job.x,job.y)) == null)
				{
					job.request = loaded;
					job.state   = LoadJob.NONE;
					jobs.add(job);
					started     = true;
				}
			}
		}

		// The starting cost of 20 is replaced by the computed priority once the jobs are queued.
		loaded.cost = (short)computePriority(loaded);

		if (!started)
			return loaded;
	}


	// The thread is started by the first call that queues a job after construction or stop; later
	// calls only wake it.
	synchronized (this)
	{
		if (!running)
		{
			running = true;
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		notifyAll();
	}

	return loaded;
}

protected LoadJob findJobByState(int state)
{
	for (int i=0,iMax=jobs.size(); i<iMax ;i++)
	{
		LoadJob job;
		if ((job = ((LoadJob)jobs.get(i))).state == state)
			return job;
	}

	return null;
}

/**
 * A NONE job is marked LOADING before it is returned, so it is taken only once; a WAITINGS_STREAM
 * job is returned unchanged. With neither, the thread waits for notifyAll from requestTiles or
 * stop; null means the loader is stopping.
 */
private synchronized LoadJob nextJob()
{
	try
	{
		while (running)
		{
			LoadJob job;
			if ((job = findJobByState(LoadJob.NONE)) != null)
			{
				job.state = LoadJob.LOADING;
				return job;
			}
			else if ((job = findJobByState(LoadJob.WAITINGS_STREAM)) != null)
				return job;
			else // all jobs processed -> go to sleep
	 			wait();
		}
	}
	catch (InterruptedException e)
	{
		if (running)
			DebugLog.error("TileLoader intterrupted while waiting for jobs", e);
	}

	return null;
}

protected abstract void loadJob(LoadJob job) throws java.io.IOException, GeoException;


private synchronized void processJob(Cluster tile, LoadJob job)
{
	Level      result = (Level)tile;
	Request request   = job.request;

	// Child jobs are queued only when the loaded tile is deeper than the request's priority level.
	// They are queued only for empty child slots whose bounds fall inside the request's corners.
	if (tile != null && request.priority < result.getTileLevel())
	{
		final int count = result.getCount();

		for (short i=0; i<result.getChildCount(); i++)
		{
			if (result.getChildAt(i) == null)
			{
				int[] cmin = new int[count], cmax = new int[count];
				result.getParentBounds(i,cmin);
				result.getChildBounds(i,cmax);

				if (GeoCell.isInsideBounds(request.minCorner, request.maxCorner,
													cmin,cmax))
				{
					int x = result.getEntryClass(i);
					int y = result.getEntryIndex(i);

					short level     = result.findChildIndex(x,y);
					LoadJob newJob = new LoadJob(result,x,y,level);
					newJob.request  = request;
					newJob.state    = LoadJob.NONE;

					jobs.add(newJob);
				}
			}
		}
	}


	// Cost only goes down here, and refresh is called only when it does.
	int cost = computePriority(request);
	if (cost < request.cost)
	{
		request.cost = (short)cost;

		request.refresh();
	}
}

/**
 * Runs only when free memory is at most 350000 bytes and at least eight jobs are DONE. The
 * candidate is the last DONE job sharing the request of the first DONE job. That request's cost is
 * refreshed, and after an 800 ms pause outside the lock the candidate is removed unless the list
 * shrank and the job moved.
 */
protected final void evictJobs()
{
	// Checking current level of memory
	if (Runtime.getRuntime().freeMemory() > 350000)
		 return;

	LoadJob minFirst = null, minPrior = null;
	int justDone = 0, j = 0, jCounted = 0, minPriorIndex = 0;

	synchronized (this)
	{
		for (jCounted = jobs.size(); j<jCounted; j++)
		{
			LoadJob job;
			if ((job=(LoadJob)jobs.get(j)).state == LoadJob.DONE)
			{
				if (++justDone == 1)
					minFirst = job;
				if (job.request == minFirst.request)
				{
					minPrior = job;
					minPriorIndex = j;
				}
			}
		}
	}

	if (justDone < 8)
		return;

	int cost;
	synchronized (this)
	{ cost = computePriority(minFirst.request); }
	(minFirst.request).cost = (short)cost;
	(minFirst.request).refresh();

	try
	{ Thread.sleep(800); }
	catch (InterruptedException e) {}

	synchronized (this)
	{
		// the list shrank and the job is no longer at its place
		if (jobs.size()>minPriorIndex && jobs.get(minPriorIndex)!=minPrior && jobs.size()<jCounted)
			return;

		jobs.size();
		jobs.remove(minPrior);
		jobs.size();
	}
}

protected final void loadTile(LoadJob job, BlockSource stream)
throws GeoException
{
	Cluster tile = job.tile.getChild(job.level,stream);

	job.result = (Level)tile;
	// DONE is set before processJob, so computePriority no longer counts this job.
	job.state = LoadJob.DONE;

	processJob(tile, job);

	evictJobs();
}

/**
 * Example: keyPrefix "a_b", dataKey "roads", x 3 and y 7 give "a-b_roads_3_7"; prefixedKey turns
 * underscores into hyphens so the underscores between parts stay separators.
 */
public final String tileKey(String dataKey, int x, int y)
{
	return new StringBuffer().
		append(prefixedKey(dataKey)).
		append('_').
		append(x).
		append('_').
		append(y).toString();
}

public final String prefixedKey(String dataKey)
{
	return new StringBuffer().
		append(keyPrefix.replace('_','-')).
		append('_').
		append(dataKey.replace('_','-')).toString();
}

/**
 * Any Throwable from a job is logged and the loop goes on; it ends once stop clears running.
 */
public void run()
{
	LoadJob job;

	while (running)
	{
		try
		{
			if ((job = nextJob()) != null)
				loadJob(job);
		}
		catch (Throwable e)
		{
			DebugLog.error("TileLoader", e);
		}
	}
}

public abstract void unbindSource(GeoDataset src);

} // TileLoader
