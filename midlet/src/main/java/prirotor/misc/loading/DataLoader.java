package prirotor.misc.loading;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.mivalor.debug.DebugLog;
import prirotor.cache.PageStore;
import prirotor.misc.Reporter;

/**
 * The instances of this class are taken from a JobQueue. When the data has been
 * loaded it is delivered to the listener of this loader and to the listeners of
 * all loaders linked to it.
 */
public final class DataLoader
{
	public final PageStore cache;
	public final String prefix;
	public final String suffix;

	private Object context;
	public final boolean cacheable;
	private Reporter listener;

	public boolean streaming = false;
	public boolean enabled = true;
	public boolean active = true;
	public boolean tls;

	// 4: the content is not stored in the cache
	public byte cacheType = 4;
	public String cacheKey;

	private DataLoader next = null;

	/**
	 * Event tags passed to the listeners: DATA_EVENT with the data as is, STREAM_EVENT
	 * when streaming, in which case bytes are wrapped in a {@code InputStream}.
	 */
	public static final Object DATA_EVENT = "DataLoader.DATA_EVENT";
	public static final Object STREAM_EVENT = "DataLoader.STREAM_EVENT";

	//==============================constructor================================//
	public DataLoader(PageStore cache, String prefix, String suffix, Object context,
		boolean cacheable, Reporter listener)
	{
		this.cache = cache;
		this.prefix = prefix;
		this.suffix = suffix;
		this.context = context;
		this.cacheable = cacheable;
		this.listener = listener;
	} // End method DataLoader

	//==============================key=======================================//
	public final String key()
	{
		return new StringBuffer().append(prefix).append(suffix).toString();
	}
	
	/**
	 * Send the received content back to subscribed receivers.
	 * If the store flag is set and caching is turned on, cache the content.
	 *
	 * @param data send back to the receivers.
	 * @param store whether the content may be cached.
	 * @return number of bytes delivered, really just <CODE>data.length</CODE>.
	 */
	public final int deliverBytes(byte[] data, boolean store)
	{
		// Cache + send back to all waiting listeners!
		if (cache != null && store && cacheType != 4)
		{
			try
			{
				cache.store(cacheKey, cacheType, data);
			}
			catch (IOException ex)
			{
				// Complain only the first time to not be too noisy...
				if (!errorLogged)
				{
					DebugLog.error("DataLoader.cacheAndSendReply", ex);
				}
				errorLogged = true;
			}
		}

		// Now send the file back to whoever listens!
		DataLoader loader = this;
		do
		{
			if (loader.listener != null)
			{
				// Let other threads run before each callback.
				Thread.yield();

				Object type = loader.streaming ? STREAM_EVENT : DATA_EVENT;
				try
				{
					if (loader.streaming)
					{
						loader.listener.report(
							type, loader.context, loader.prefix, new ByteArrayInputStream(data));
					}
					else
					{
						loader.listener.report(type, loader.context, loader.prefix, data);
					}
				}
				catch (Throwable t)
				{
					logCallbackError(type, loader, t);
				}
			}
		}
		while ((loader = loader.next) != null);
		return data.length;
	} // End method deliverBytes

	public final void deliverString(String data)
	{
		DataLoader loader = this;
		do
		{
			if (loader.listener != null)
			{
				Object type = loader.streaming ? STREAM_EVENT : DATA_EVENT;
				try
				{
					loader.listener.reportText(type, loader.context, loader.prefix, data);
				}
				catch (Throwable t)
				{
					logCallbackError(type, loader, t);
				}
			}
		}
		while ((loader = loader.next) != null);
	} // End method deliverString

	private static boolean errorLogged = false;

	private static void logCallbackError(Object type, DataLoader loader, Throwable t)
	{
		StringBuffer oData = new StringBuffer("DataLoader callback error");

		oData.append(new StringBuffer().append(", t: ").append(type).toString());
		oData.append(new StringBuffer().append(", r: ").append(
			loader.listener.getClass().getName()).toString());
		oData.append(new StringBuffer().append(", u: ").append(loader.prefix).toString());
		DebugLog.error(oData.toString(), t);
	}

	/**
	 * Insert the given loader into this instance's next chain, directly after this one.
	 */
	public final void link(DataLoader loader)
	{
		loader.next = this.next;
		this.next = loader;
	}
} // End class DataLoader
