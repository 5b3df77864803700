/*
 * Runs a process-wide background loader that fetches byte data for queued requests on a fixed pool
 * of worker threads, serving from a page cache when allowed and over HttpLoader otherwise. Callers
 * get the shared instance with getInstance and enqueue through the queue methods, which wrap each
 * URL in a request object and add it to a JobQueue. Each worker takes a request, drops it if one
 * with the same key is in flight, then delivers cached or downloaded bytes, or an error string,
 * back to it. The pending table and byte counters are shared between workers under the instance
 * lock.
 */
package prirotor.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import com.mivalor.debug.DebugLog;
import com.mivalor.storage.HttpLoader;
import prirotor.cache.PageStore;
import prirotor.misc.loading.JobQueue;

public final class DataLoader
{

	/**
	 * Event keys passed to a listener's report call; the data and error keys reuse the request
	 * class's constants so both classes report under the same objects, and the two progress keys
	 * carry an int array of total and pending bytes.
	 */
	public final static Object DATA_EVENT = prirotor.misc.loading.DataLoader.DATA_EVENT;
	public final static Object IMAGE_EVENT = "DataLoader.IMAGE_EVENT";
	public final static Object ERROR_EVENT = prirotor.misc.loading.DataLoader.STREAM_EVENT;
	public final static Object PROGRESS_EVENT = "DataLoader.PROGRESS_EVENT";
	public final static Object PROGRESS_DONE_EVENT = "DataLoader.PROGRESS_DONE_EVENT";

	/**
	 * Pool size and cache used when initialize builds the singleton; a null cache makes openCache
	 * create a fresh PageStore.
	 */
	private static int threadCount = 2;
	private static PageStore defaultCache = null;
	private static DataLoader instance = null;

	private final Thread[] threads;
	private final JobQueue requestQueue;
	private final Hashtable pending = new Hashtable();
	private final PageStore cache;
	/**
	 * Running byte counts, each adding downloaded bytes plus URL length per finished request;
	 * totalBytes only grows, while pendingBytes is reset to zero once the queue and the pending
	 * table are both empty.
	 */
	private int totalBytes = 0;
	private int pendingBytes = 0;
	private Reporter listener;

	/**
	 * Builds the singleton only once; later calls have no effect until shutdown clears the
	 * instance.
	 */
	public static void initialize()
	{
		if (instance != null)
			return;
		instance = new DataLoader(threadCount, defaultCache);
	}

	/**
	 * Create data loader
	 */
	private DataLoader(int maxThreads, PageStore cache)
	{
		// Each worker thread starts immediately and runs workerLoop against the shared queue; the
		// index only names the thread.
		requestQueue = new JobQueue();
		threads = new Thread[maxThreads];
		for(int i=0; i < maxThreads; ++i)
		{
			final DataLoader owner = this;
			threads[i] = new Thread(new Runnable() {
				public final void run()
				{
					DataLoader.workerLoop(owner);
				}
			}, "DataLoaderThread " + i);

			threads[i].start();
		}

		// open cache
		this.cache = openCache(cache);
	}

	/**
	 * Opens the given cache, or a new PageStore when none is given; if open throws, the failure is
	 * logged and an unopened PageStore is returned so loading still proceeds.
	 */
	private static PageStore openCache(PageStore cache)
	{
		if (cache == null)
			cache = new PageStore();
		try
		{
			cache.open();
			return cache;
		}
		catch (Exception e)
		{
			DebugLog.error("Failed to initialize cache. Cache disabled.", e);
			e.printStackTrace();
			return new PageStore();
		}
	}

	/**
	 * Get loader instance
	 */
	public synchronized static DataLoader getInstance()
	{
		if (instance == null)
			initialize();
		return instance;
	}

	/**
	 * With terminalIo the caller waits for each worker thread to end before the cache is flushed;
	 * an interrupted join is ignored and that thread's slot is left set. Clearing instance lets
	 * the next getInstance build a fresh loader with new threads and a newly opened cache.
	 */
	public synchronized static void shutdown(boolean terminalIo)
	{
		if (instance == null)
			return;

		// make sure data loader stops
		instance.requestQueue.close();
		if (terminalIo)
		{
			// wait for threads to finish
			for(int x=0; x < instance.threads.length; ++x)
			{
				try
				{
					instance.threads[x].join();
					instance.threads[x] = null;
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}

		instance.cache.flush();
		instance = null;
	}

	public synchronized static boolean isRunning()
	{
		return instance != null;
	}

	/**
	 * Passes no caller cache and no key, so a request made here never reads from the cache.
	 */
	public final void load(String url, String token, boolean clientServer, Reporter listener, Object cookie)
	{
		queueLoad(url, token, clientServer, listener, cookie, null, null, true);
	}

	public final void queueLoad(String url, String token, boolean clientServer,
	                            Reporter listener, Object context, PageStore cache,
	                            String cacheKey, boolean tls)
	{
		// The request carries the caller's cache when given, else the loader's own, and is marked
		// active before queuing, unlike requests built by queueRequest.
		prirotor.misc.loading.DataLoader request = new prirotor.misc.loading.DataLoader(
			cache != null ? cache : this.cache, url, token, context, clientServer, listener);

		// only a caller-supplied cache with a key enables cache lookup
		request.enabled = cacheKey != null && cache != null;
		request.cacheKey = cacheKey;
		request.active = true;
		request.tls = tls;
		requestQueue.add(request);
	}

	public final void queueLoadTyped(String url, String token, boolean clientServer, String cacheKey,
	                                 byte cacheType, Reporter listener, Object context)
	{
		queueLoadWithCache(url, token, clientServer, cacheKey, cacheType, listener, context, null);
	}

	public final void queueLoadWithCache(String url, String token, boolean clientServer, String cacheKey,
	                                     byte cacheType, Reporter listener, Object context, PageStore cache)
	{
		queueRequest(url, token, clientServer, cacheKey, cacheType, listener, context, cache, true);
	}

	/**
	 * Unlike queueLoad, cache lookup here depends on the cache type rather than on a key being
	 * present, and a null cache falls back to the loader's own.
	 */
	public final void queueRequest(String url, String token, boolean clientServer, String cacheKey,
	                               byte cacheType, Reporter listener, Object context,
	                               PageStore cache, boolean tls)
	{
		if (cache == null)
			cache = this.cache;
		prirotor.misc.loading.DataLoader request = new prirotor.misc.loading.DataLoader(
			cache, url, token, context, clientServer, listener);
		request.cacheType = cacheType;
		request.cacheKey = cacheKey;
		request.tls = tls;
		// Type 4 disables the cache read; openStream also switches a request to type 4 when the
		// response expires within an hour.
		request.enabled = cacheType != 4;
		requestQueue.add(request);
	}

	/**
	 * Always passes type 4 and no key, so these requests skip the cache lookup and go straight to
	 * the network.
	 */
	public final void queueLoadDefault(String url, String token, boolean clientServer,
	                                   Reporter listener, Object context)
	{
		queueLoadTyped(url, token, clientServer, null, (byte) 4, listener, context);
	}

	public final PageStore getCache()
	{
		return cache;
	}

	/**
	 * Get next request from the request queue, but skip if request key
	 * already marked as pending and link pending request to this one and skip this request
	 * otherwise store the request key in the pending collection of requests.
	 * Lastly remember to drop the pending key when request has finished.
	 *
	 * @return Next request in the request queue
	 */
	private prirotor.misc.loading.DataLoader takeNextRequest()
	{
		prirotor.misc.loading.DataLoader req;
		prirotor.misc.loading.DataLoader pendingRequest;
		while (true)
		{
			req = requestQueue.take();
			if (req == null)
				return null;
			// Holds the same lock as the synchronized finish methods, so checking and recording a
			// key cannot interleave with another worker removing it.
			synchronized (this)
			{
				pendingRequest = (prirotor.misc.loading.DataLoader) pending.get(req.key());
				if (pendingRequest != null)
				{
					// Either this or last request should be dropped..
					pendingRequest.link(req);
					// ..okay, drop this request
					continue;
				}
				pending.put(req.key(), req);
			}
			return req;
		}
	}

	/**
	 * Opens the request's URL and returns a two-element array of the HttpLoader and its stream,
	 * which copyStream later closes together. A first failure to open is retried once after
	 * closing the connection, running the garbage collector and sleeping three seconds; a second
	 * failure propagates. For HTTP, any status other than 200 becomes an IOException, which the
	 * worker reports as a failed load.
	 */
	private static Object[] openStream(prirotor.misc.loading.DataLoader request) throws IOException
	{
		InputStream in;
		HttpLoader httpLoader;
		httpLoader = new HttpLoader(request.prefix, request.suffix, request.cacheable, request.tls);
		try
		{
			in = httpLoader.openStream();
		}
		catch (IOException e)
		{
			// release the connection, collect garbage and retry once after a pause
			DebugLog.warning("OpenInputStream failed, retrying. Error: " + e);
			httpLoader.close();
			System.gc();
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException ignore)
			{
			}
			httpLoader = new HttpLoader(request.prefix, request.suffix, request.cacheable, request.tls);
			in = httpLoader.openStream();
		}
		// Lets determine whether we should cache the resource or not
		if (httpLoader.isHttp())
		{
			final int responseCode = httpLoader.getResponseCode();
			if (responseCode == 200)
			{
				// Should not cache resources that expire too soon
				final long expires = httpLoader.getHeaderDate("Expires");
				// One hour in milliseconds. Example: a response expiring 30 minutes from now is
				// earlier than now plus one hour, so its cache type becomes 4; an Expires value of
				// zero is treated the same way.
				final long someHours = 3600000;
				if (expires == 0 || expires < (System.currentTimeMillis() + someHours))
					request.cacheType = 4;
			}
			else
			{
				throw new IOException("HTTP response code: " + responseCode);
			}
		}
		return new Object[]{httpLoader, in};
	}

	/**
	 * Reads until end of stream into the output and closes the stream and the connection
	 * afterwards even when a read fails; an IOException from closing is swallowed.
	 */
	private static void copyStream(HttpLoader httpLoader, InputStream in, ByteArrayOutputStream out)
	                               throws IOException
	{
		byte[] buffer = allocateBuffer();
		try
		{
			int i;
			while ((i = in.read(buffer)) >= 0)
				out.write(buffer, 0, i);
		}
		finally
		{
			try
			{
				in.close();
				httpLoader.close();
			}
			catch (IOException ignore)
			{
			}
		}
	}

	/**
	 * Tries 32768, 16384, 8192, 4096 and 2048 bytes in turn, halving after each OutOfMemoryError;
	 * once size reaches 1024 the loop stops and the final 1024-byte allocation is not guarded.
	 */
	private static byte[] allocateBuffer()
	{
		// Try to allot the buffer, halving its size in case of OOM.
		int size = 32 * 1024;
		while (size > 1024)
		{
			try
			{
				return new byte[size];
			}
			catch (OutOfMemoryError err)
			{
				// failed, try smaller size
				size /= 2;
			}
		}

		return new byte[size];
	}

	/**
	 * Deliver the loaded data to the request and report progress.
	 *
	 * @param request request
	 * @param data request data
	 */
	private synchronized void onBytesLoaded(prirotor.misc.loading.DataLoader request, byte[] data)
	{
		// Delivers with the flag true while other requests remain queued and false for the last
		// one. The URL length, prefix plus optional suffix, is counted as request bytes alongside
		// the count deliverBytes returns.
		int transfered;
		final boolean lastCall = requestQueue.isEmpty();
		transfered = request.deliverBytes(data, !lastCall);
		int urlLen = request.prefix.length();
		if (request.suffix != null)
			urlLen += request.suffix.length();
		onRequestFinished(request, transfered, urlLen);
	}

	private synchronized void onLoadFailed(prirotor.misc.loading.DataLoader request,
	                                       String error)
	{
		request.deliverString(error);
		onRequestFinished(request, 0, 0);
	}

	/**
	 * Shared end point for cached, downloaded and failed requests: it releases the key so a later
	 * request with that key is fetched again, updates the counters and, if a listener is set,
	 * reports progress.
	 */
	private synchronized void onRequestFinished(prirotor.misc.loading.DataLoader request, int transfered,
	                                            int requestSize)
	{
		// Remove request pending marker
		if (request != null)
			pending.remove(request.key());
		boolean sendStats = request != null &&
		                    !request.prefix.startsWith("http");
		totalBytes += (transfered + requestSize);
		pendingBytes += (transfered + requestSize);
		if (listener == null)
			return;

		// Example: starting from zero with the queue empty and no other pending keys, a request
		// with 500 transferred bytes and a 20-character URL reports PROGRESS_DONE with
		// pendingBytes 520, then resets it to 0; otherwise PROGRESS_EVENT is sent with both
		// counts.
		if (requestQueue.isEmpty() && pending.size() == 0)
		{
			listener.report(PROGRESS_DONE_EVENT, null, null, new int[]{totalBytes, pendingBytes});
			pendingBytes = 0;
		}
		else
		{
			listener.report(PROGRESS_EVENT, null, null, new int[]{totalBytes, pendingBytes});
		}
	}

	/**
	 * Sent before each cache read and network fetch; unlike onRequestFinished it is not
	 * synchronized, and it passes the current worker thread as the second report argument.
	 */
	private void notifyProgress()
	{
		if (listener == null)
			return;
		listener.report(PROGRESS_EVENT, Thread.currentThread(), null, new int[]{totalBytes, pendingBytes});
	}

	/**
	 * Keep pulling requests from the request queue and serve the data from cache if
	 * it's available in cache. Otherwise, fetch the data from the server.
	 *
	 * @param loader owner
	 */
	static void workerLoop(DataLoader loader)
	{
		// Each iteration handles one request fully: a cache hit is delivered and finished without
		// network access, otherwise the data is downloaded into memory and handed to
		// onBytesLoaded, and a failure becomes an error string through onLoadFailed so the pending
		// key is still released. The method returns only when takeNextRequest yields null.
		DataLoader dataLoader = loader;
		while (true)
		{
			try
			{
				while (true)
				{
					prirotor.misc.loading.DataLoader request = dataLoader.takeNextRequest();
					if (request == null)
						return;

					boolean cached = false;
					if (request.enabled)
					{
						// Notify that we are loading/using cache
						dataLoader.notifyProgress();
						// A null result counts as a miss and falls through to the network path.
						final byte[] data = request.cache.load(request.cacheKey);
						cached = data != null;
						if (cached)
						{
							request.deliverBytes(data, false);
							dataLoader.onRequestFinished(request, 0, 0);
						}
					}
					if (cached)
						continue;

					HttpLoader connection = null;
					InputStream in = null;
					byte[] data = null;
					try
					{
						// Notify loading..
						dataLoader.notifyProgress();
						// Open http connection
						Object[] tmp = openStream(request);
						connection = (HttpLoader) tmp[0];
						in = (InputStream) tmp[1];
						// load the input stream into memory
						ByteArrayOutputStream out = new ByteArrayOutputStream(4000);
						copyStream(connection, in, out);
						// copyStream has already closed the stream and connection, so clearing the
						// locals keeps the finally block from closing them a second time.
						connection = null;
						in = null;
						data = out.toByteArray();
						out.close();
						dataLoader.onBytesLoaded(request, data);
						continue;
					}
					catch (SecurityException e)
					{
						DebugLog.warning("Security exception in data loader, err:" + e);
						dataLoader.onLoadFailed(request, "Communication failure due to security restrictions");
						continue;
					}
					catch (IOException e)
					{
						DebugLog.warning("Failed to load:" + request.prefix + " err: " + e);
						dataLoader.onLoadFailed(request, e.getMessage());
						continue;
					}
					catch (Throwable e)
					{
						DebugLog.logError("Failed to load:" + request.prefix + " err: " + e);
						dataLoader.onLoadFailed(request, e.getMessage());
					}
					finally
					{
						try
						{
							if (in != null)
								in.close();
							if (connection != null)
								connection.close();
						}
						catch (IOException ignore)
						{
						}
					}
				}
			}
			catch (Throwable t)
			{
				// Report the failure and keep serving requests
				dataLoader.onRequestFinished(null, 0, 0);
				// Reached when something outside the per-request handling throws, such as the
				// cache read or taking a request; progress is reported with a null request and the
				// outer loop resumes taking requests.
				DebugLog.error("DataLoader thread", t);
			}
		}
	}
}
