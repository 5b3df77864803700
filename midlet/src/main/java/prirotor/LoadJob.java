/*
 * Records one tile load: the parent tile, the child's x/y key and level, a state, a stream, the
 * loaded result and the owning request. Equality and hashing use x, y and the dataset only, so
 * list lookups treat jobs with that key as duplicates.
 */
package prirotor;

import java.io.InputStream;

final class LoadJob
{
	/* -- State -- */

	static final int NONE    = 0;
	static final int LOADING = 2;
	static final int WAITINGS_STREAM = 3;
	static final int DONE    = 4;
	static final int CANCELED=5;

	final Level tile;
	final int x, y;
	final short level;
	int state;

	InputStream stream;
	Level result;

	Request  request;
	Request  prior;

	LoadJob(Level tile,int x,int y,short level)
	{
		this.tile = tile;
		this.x     = x;
		this.y     = y;
		this.level = level;
	}

	/**
	 * Level, state and request are ignored, and datasets are compared by reference.
	 */
	final boolean sameKeyAs(LoadJob job)
	{
		return x == job.x
			   && y == job.y
				&& tile.getDataset() == job.tile.getDataset();
	}

	public final boolean equals(Object obj)
	{
		 if (!(obj instanceof LoadJob))
			 return false;

		 LoadJob job = ((LoadJob)obj);
		 return sameKeyAs(job);
	}

	public final int hashCode()
	{
		return x ^ y ^ tile.getDataset().hashCode();
	}


} // LoadJob
