/*
 * Base for the position sources driven by a PositionTracker. It holds the manager, a stopped flag
 * that stop() sets and subclasses poll, the latest average SNR and a helper that moves a position
 * ahead along its bearing. The other methods are defaults. For example, deliver() hands
 * manager.position to processPosition on the caller's thread, and isPolling() reports true.
 */
package se.pridatra.lp.gps;

import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.SeparatedTokenizer;

public abstract class GpsDriver
{

	protected PositionTracker manager = null;
	protected boolean stopped = false;
	public String label = null;

	public int quality = 0;
	public int mode = -1;

	private int cachedValue = 0;
	private int cachedCount = 0;

	public CompassBar lastFix = null;

	/**
	 * Starts at 50; LocationGpsDriver replaces it with the average SNR from GPGSV data.
	 */
	public int averageSnr = 50;
	private int tickCount = 0;
	private int lastUpdate = 0;

	private SeparatedTokenizer fieldSplitter = new SeparatedTokenizer(',');
	
	public static String internalGpsAddress = "INTERNAL_GPS_ADDRESS";


	GpsDriver(PositionTracker manager)
	{
		this.manager = manager;
	}


	public void stop()
	{
		stopped = true;
	}


	public void start() throws Exception
	{
	}


	public boolean isRunning()
	{
		return false;
	}


	/**
	 * Moves pos ahead along bearing by pos.speed * 20 / 30000000 degrees, so 300 gives
	 * 0.0002. Heading runs counterclockwise from east, so 90 moves north, and the longitude step
	 * is divided by the cosAbs latitude factor.
	 */
	protected void extrapolatePosition(CompassBar pos)
	{
		float res = pos.speed * 20;
		res /= 30000000F;
		float cosLat = DrawUtil.cosAbs(pos.latitude / 100000f);
		float dy = DrawUtil.sinDegrees(pos.bearing) * res;
		float dx = DrawUtil.cosDegrees(pos.bearing) * res / cosLat;
		pos.latitude += dy * 100000f;
		pos.longitude += dx * 100000f;
	}


	public String getAddress()
	{
		return null;
	}


	public boolean isPolling()
	{
		return true;
	}


	public void handleEvent(Object evt)
	{
		// no-op
	}


	public void reset()
	{
		// no-op
	}
	

	public void deliver()
	{
		manager.processPosition(manager.position, null, null, false);
	}


	public int getState()
	{
		return 0;
	}


	public void setMode(int mode)
	{
	}

}
