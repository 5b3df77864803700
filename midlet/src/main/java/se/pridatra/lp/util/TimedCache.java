/*
 * Holds cache entries read from a stream for a Bounds owner and a flag set, and judges freshness
 * by load time. It drops entries that have expired or no longer match narrower flags. Entries
 * become null after filtering or pruning, so callers of entryAt must allow null.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class TimedCache
{
	public static long HOUR_MS = 60 * 60 * 1000;
	public static long TWO_MINUTES_MS = 2 * 60 * 1000;
	public static long MINUTE_MS = 60 * 1000;

	private CacheEntry[] entries = null;
	private Bounds owner = null;
	private int flags = 0;
	private long loadedAt = 0;
	private long expiresAt = 0;

	public TimedCache(Bounds bounds, int flags)
	{
		this.owner = bounds;
		this.flags = flags;
	}

	public void readEntries(DataInputStream dis) throws IOException
	{
		boolean direct = dis.readBoolean();
		int count = dis.readShort();
		this.entries = new CacheEntry[count];
		this.loadedAt = System.currentTimeMillis();

		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				this.entries[i] = new CacheEntry(dis, this.loadedAt, direct);
			}
		}

		this.pruneExpired();
	}

	public int size()
	{
		return this.entries.length;
	}

	public CacheEntry entryAt(int index)
	{
		return this.entries[index];
	}

	public Bounds getOwner()
	{
		return this.owner;
	}

	public int getFlags()
	{
		return this.flags;
	}

	public boolean filterByFlags(int newFlags)
	{
		// Example: with flags 0x6, new flags 0x2 filter and keep the cache. New flags 0x8 ask for
		// a bit never loaded, so it returns false without change.
		if (this.flags == newFlags) return true;
		else if ((newFlags & (~flags)) > 0) return false;

		int size = this.entries.length;
		CacheEntry entry = null;

		for (int i = 0; i < size; i++)
		{
			entry = this.entries[i];
			if (entry != null && !entry.appliesTo(newFlags)) this.entries[i] = null;
		}

		this.flags = newFlags;

		return true;
	}

	public boolean isFresh()
	{
		// The mask leaves out bits 0x02 and 0x10. Flags holding only those give one hour; any
		// other of the low 16 bits gives two minutes.
		long maxAge = (this.flags & 0xFFED) > 0 ? TimedCache.TWO_MINUTES_MS : TimedCache.HOUR_MS;
		return (System.currentTimeMillis() - this.loadedAt < maxAge);
	}

	private boolean pruneExpired()
	{
		long now = System.currentTimeMillis();
		boolean invalid = (now > this.expiresAt);

		if (invalid)
		{
			CacheEntry entry = null;
			int size = this.size();
			long expiry;
			long nextExpiry = Long.MAX_VALUE;

			for (int i = 0; i < size; i++)
			{
				entry = this.entryAt(i);

				if (entry != null)
				{
					expiry = entry.expiryTime;
					// Expiry 0 means the entry never expires.
					if (expiry == 0) continue;

					if (expiry <= now)
					{
						this.entries[i] = null;
						continue;
					}
					else if (nextExpiry > expiry)
					{
						nextExpiry = expiry;
					}
				}
			}
			return false;
		}
		return true;
	}

	public int hashCode()
	{
		// The hash mixes load time, flags and expiry, with Long.MAX_VALUE counting as 0, then
		// truncates to int.
		this.pruneExpired();

		return (int) (this.loadedAt + (long) this.flags + (this.expiresAt == Long.MAX_VALUE ? 0 : this.expiresAt));
	}
}
