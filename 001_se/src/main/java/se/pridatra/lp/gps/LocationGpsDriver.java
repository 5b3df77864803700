/*
 * Turns location callbacks into position updates for the manager, using one worker thread.
 * Provider callbacks and deliver() only append to the pendingFixes queue and notify it. Each
 * queued item is either a Location or a command string. run() takes the items off in order, builds
 * or updates a GpsPosition, and hands it to manager.deliverPosition. The provider is guarded by
 * lock; start() creates it, and stop(), setMode(2) or an hour without user activity drops it,
 * after which only another start() brings fixes back.
 */
package se.pridatra.lp.gps;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ProgressScreen2;
import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.util.GpsPosition;

public class LocationGpsDriver extends GpsDriver implements LocationListener, Runnable
{
	/**
	 * Time and date from the GPRMC sentence of the current fix; both are cleared before each fix,
	 * so a fix without NMEA data delivers nulls.
	 */
	private String utcTime = null;
	private String utcDate = null;
	private boolean gpsForcedOff = false;
	
	private LocationProvider provider = null;
	
	/**
	 * Queue shared by the provider callbacks and run(); it is also the monitor the worker waits
	 * on, so every producer adds and notifies inside synchronized (pendingFixes).
	 */
	private Vector pendingFixes = new Vector();
	/**
	 * Guards provider, so start(), stop() and the worker never register or release it at the same
	 * time.
	 */
	private Object lock = new Object();

	/**
	 * Zero makes wait() block until notified; run() uses 1200 ms instead while the fix status is 1
	 * or 4.
	 */
	private int waitTimeout = 0;


	LocationGpsDriver(GpsManager manager) throws Exception
	{
		super(manager);
		
		label = TextTable.texts[56];
		mode = 1;
		
		Settings.gpsAddress = internalGpsAddress;
		stopped = false;
		// The worker is started before the listener is registered; callbacks only enqueue, so
		// items that arrive before it runs are kept.
		Thread t = new Thread(this);
		t.setPriority(2);
		t.start();
		
		try
		{
			start();
		} catch (Exception e)
		{
			stop();
			throw e;
		}
	}
	
	
	public void start() throws Exception
	{
		synchronized (lock)
		{
			// Does nothing while a provider exists or the GPS is forced off, so repeated calls
			// register only one listener.
			if (provider == null && !gpsForcedOff)
			{
				try
				{
					Criteria crit = new Criteria();

					// Speed and course are required unless the platform string contains the listed
					// device id.
					if (Lightpilot.platform.indexOf("Samsung/910") == -1)
						crit.setSpeedAndCourseRequired(true);

					try
					{
						// A failed lookup is logged and leaves provider null, so start() returns
						// normally and no fixes arrive.
						provider = LocationProvider.getInstance(crit);
					} catch (Throwable e)
					{
						Lightpilot.logError("LocationGpsDriver.activity", e);
					}
					
					if (provider != null)
						provider.setLocationListener(this, 1, -1, -1);
				} catch (SecurityException e)
				{
					throw e;
				}
			}
		}
	}


	public void locationUpdated(LocationProvider provider, Location location)
	{
		// Callbacks from a provider that has since been released or replaced are ignored.
		if (provider != this.provider)
			return;
		
		synchronized (pendingFixes)
		{
			pendingFixes.addElement(location);
			pendingFixes.notify();
		}
	}


	public void providerStateChanged(LocationProvider provider, int newState)
	{
		if (provider != this.provider)
			return;
		
		// OUT_OF_SERVICE queues DISCONNECTED (status 2); TEMPORARILY_UNAVAILABLE and AVAILABLE
		// both queue INVALID (status 1), so a provider that comes back shows no fix until a real
		// Location arrives.
		if (newState == 3) // LocationProvider.OUT_OF_SERVICE
		{
			synchronized (pendingFixes)
			{
				pendingFixes.addElement("DISCONNECTED");
				pendingFixes.notify();
			}
		} else if (newState == 2) // LocationProvider.TEMPORARILY_UNAVAILABLE
		{
				synchronized (pendingFixes)
				{
					pendingFixes.addElement("INVALID");
					pendingFixes.notify();
				}
		} else if (newState == 1) // LocationProvider.AVAILABLE
		{
			synchronized (pendingFixes)
			{
				pendingFixes.addElement("INVALID");
				pendingFixes.notify();
			}
		}
	}
	
	
	public void run()
	{
		try
		{
			while (!stopped)
			{
				Object jsrLocation = null;
				boolean isMore = false;
				
				synchronized (pendingFixes)
				{
					if (pendingFixes.size() == 0)
					{
						int timeout = waitTimeout;
						
						// poll while there is no usable fix
						if (manager.currentPosition.fixStatus == 1 || manager.currentPosition.fixStatus == 4)
							timeout = 1200;
								
						// The wait also ends on stop(), on setMode(), or on a timeout with nothing
						// queued; then an invalid Location is substituted below, which sets status
						// 1 unless the status is 3.
						pendingFixes.wait(timeout);
					}

					if (pendingFixes.size() != 0)
					{
						jsrLocation = pendingFixes.firstElement();
						pendingFixes.removeElementAt(0);
						// isMore tells deliverPosition that further items are already queued.
						isMore = pendingFixes.size() > 0;
					} else
					{
						// add dummy invalid fix
						jsrLocation = new Location()
						{
							public boolean isValid()
							{
								return false;
							}
						};
					}
				}

				GpsPosition pos = manager.currentPosition;

				try
				{
					// While forced off, each wake-up releases the provider (rechecked under lock)
					// and reports status 2, until setMode clears the flag.
					if (gpsForcedOff)
					{
						Location location = null;
						synchronized (lock)
						{
							if (gpsForcedOff && provider != null)
							{
								provider.setLocationListener(null, -1, 0, 0);
								provider.reset();
								provider = null;
								System.gc();
							}
						}
						pos.fixStatus = 2;
						manager.deliverPosition(pos, null, null, false);
						continue;
					}
					
					if (jsrLocation != null)
					{
						if (jsrLocation instanceof Location)
						{
							Location fix = (Location) jsrLocation;
							Location location = null;
							boolean intermediate = false;

							utcTime = null;
							utcDate = null;
	
							if (fix.isValid())
							{
								QualifiedCoordinates qc = fix.getQualifiedCoordinates();
								float hAcc = qc.getHorizontalAccuracy();
								float course = fix.getCourse();
								int heading = -1;
		
								// Course runs clockwise from north, while heading runs
								// counterclockwise from east and is wrapped into 0..359: course 30
								// gives 60, and course 180 gives -90, then 270.
								if (!Float.isNaN(course))
								{
									heading = (short) (90 - (int) course);
									if (heading < 0)
										heading += 360;
								}
	
								pos = new GpsPosition();
								pos.fixStatus = 0;
								pos.latitude = (float) qc.getLatitude();
								pos.longitude = (float) qc.getLongitude();
								pos.heading = heading;
								// Speed in m/s times 36, that is tenths of km/h: 10 m/s gives 360;
								// the value is -1 when speed is unknown.
								pos.satellites = Float.isNaN(fix.getSpeed()) ? -1 : (int) (fix.getSpeed() * 36.0F);
								// Horizontal accuracy in whole metres, raised to 1 so that a
								// sub-metre value is not stored as 0; it is left untouched when
								// unknown.
								if (!Float.isNaN(hAcc))
								{
									pos.age = (int) hAcc;
									if (pos.age == 0)
										pos.age = 1;
								}
								
								if (!pos.isValidPosition())
								{
									intermediate = true;
								}
	
								// have fix, parse any NMEA data
								parseNmea(fix, fix.getExtraInfo("application/X-jsr179-location-nmea"), pos);
								// A speed value above 3000 (300 km/h) is replaced with the
								// previous one.
								if(pos.satellites > 3000){
									pos.satellites = manager.currentPosition.satellites;
								}
								int threshold = 30;
								NavigationState ns = Lightpilot.navigation;
								// At or below the threshold the previous heading is kept; faster
								// fixes are moved ahead by extrapolatePosition. The threshold is
								// 30 (3 km/h), or 65 (6.5 km/h) while a route is active but not
								// navigating.
								boolean e92workAround = ns.isRouteActive() && !ns.isNavigating();
								
								if (e92workAround)
									threshold = 65;
								
								if (pos.satellites <= threshold)
									pos.heading = manager.currentPosition.heading;
								else
									extrapolatePosition(pos);
								
								// While the current status is 3, valid fixes are built but not
								// delivered.
								if (manager.currentPosition.fixStatus == 3)
								{
									intermediate = true;
								}
							} else
							{
								// An invalid fix updates the current position in place and keeps
								// its coordinates.
								pos = manager.currentPosition;
								pos.updateTimestamp();
								if (pos.fixStatus == 3)
									intermediate = true;
								else
									pos.fixStatus = 1;
							}
	
	
							// Don't give intermediate results.
							if (!intermediate)
							{
									manager.deliverPosition(pos, utcTime, utcDate, isMore);
	
									// After an hour (3,600,000 ms) without user activity, the
									// provider is released and status 2 is delivered. This happens
									// only when no route is active, the view is not 13 or 3,
									// keepGpsOn is off and no ProgressScreen2 is shown.
									// gpsForcedOff stays false, so start() can bring the provider
									// back.
									if (Lightpilot.lastActivityTime < System.currentTimeMillis() - 60 * 60 * 1000)
									{
										int scr_id = Lightpilot.getViewType();
										TitledPanel dp = Lightpilot.currentDisplayable;
	
										if (!Lightpilot.navigation.isRouteActive() && scr_id != 13 && scr_id != 3 && !Settings.keepGpsOn && (dp == null || !(dp instanceof ProgressScreen2)))
										{
											synchronized (lock)
											{
												if (provider != null)
												{
													provider.setLocationListener(null, -1, 0, 0);
													provider.reset();
													provider = null;
													System.gc();
												}
											}
											pos.fixStatus = 2;
											manager.deliverPosition(pos, null, null, false);
										}
									}
							}
						} else
						{
							// Command strings act on the current position in place: DELIVER
							// resends it, INVALID sets status 1 and DISCONNECTED sets status 2.
							String cmd = (String) jsrLocation;

							if ("DELIVER".equals(cmd))
							{
									manager.deliverPosition(pos, null, null, isMore);
							} else if ("INVALID".equals(cmd))
							{
								pos.fixStatus = 1;
								manager.deliverPosition(pos, null, null, isMore);
							}else if ("DISCONNECTED".equals(cmd)){
								pos.fixStatus = 2;
								manager.deliverPosition(pos, null, null, isMore);
							}
						}
					}
					} catch (Throwable e)
					{
						// An error in one item is logged and the loop goes on with the next.
						Lightpilot.logError("gps", e);
					}
			}
		} catch (Throwable t)
		{
			Lightpilot.logError("ExecThread", t);
		}
	}


	/**
	 * Scans the text once, character by character: '$' starts a sentence and each ',' closes a
	 * field whose text runs from tokenStart to that comma, so only fields followed by a comma are
	 * seen.
	 */
	private void parseNmea(Location fix, String nmea, GpsPosition pos)
	{
		if (nmea != null)
		{
			String tmp;
			int length = nmea.length();
			int fieldIndex = -1;
			int tokenStart = 0;
			int mode = 0; // 0=regular 1=gprmc 2=gpgsv
			// GPGSV has four fields per satellite starting at field 4, so the SNR values sit in
			// fields 7, 11, 15 and 19.
			int snrIndex = 7;
			int snrCount = 0;
			int snrSum = 0;
			
			for (int index = 0; index < length; ++index)
			{
				char c = nmea.charAt(index);
				
				if (c == '$')
				{
					fieldIndex = 0;
					tokenStart = index + 1;
					snrIndex = 7;
				}
				else
				if (c == ',')
				{
					if (fieldIndex == 0)
					{
						tmp = nmea.substring(tokenStart, index);
						
						if (tmp.equals("GPGSV"))
							mode = 2;
						else
						if (tmp.equals("GPRMC"))
							mode = 1;
						else
							mode = 0;
					}
					else
					// 1st and 9th field contain time and date respectively
					if (mode == 1 && fieldIndex == 1)
					{
						utcTime = nmea.substring(tokenStart, index);
					}
					else
					if (mode == 1 && fieldIndex == 9)
					{
						utcDate = nmea.substring(tokenStart, index);
					}
					else
					// satellites in view
					if (mode == 2 && fieldIndex == 3)
					{
					}
					else
					// satellite SNR
					if (mode == 2 && fieldIndex == snrIndex)
					{
						try
						{
							tmp = nmea.substring(tokenStart, index);
							// Empty SNR fields are not counted but still advance to the next
							// satellite; a non-numeric field is logged and ends SNR reading for
							// the rest of that sentence.
							if (!tmp.equals(""))
							{
								snrCount++;
								snrSum += Integer.parseInt(tmp);
							}
							snrIndex += 4;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Lightpilot.log("[LocationGpsDriver. run()] " + nmea.substring(tokenStart, index));
						}
					}
					
					tokenStart = index + 1;
					++fieldIndex;
				}
			}
			// quality is the average SNR of the reported satellites
			if(snrCount>1){
				averageSnr = (int)((float)snrSum/snrCount);
				pos.quality = averageSnr;
			}
		}
	}


	public int getState()
	{
		// Returns 2 when forced off, 0 when the last status is 2, and 1 otherwise.
		if (gpsForcedOff)
			return 2;
		else
			return manager.currentPosition.fixStatus == 2 ? 0 : 1;
	}
	
	
	public void setMode(int mode)
	{
		// Mode 2 only sets the flag and wakes the worker, which then releases the provider. Any
		// other mode clears the flag, turns status 2 into 1 and calls start().
		gpsForcedOff = mode == 2;
		
		try
		{
			if (gpsForcedOff)
			{
				synchronized (pendingFixes)
				{
					pendingFixes.notify();
				}
			} else
			{
				if (manager.currentPosition.fixStatus == 2)
					manager.currentPosition.fixStatus = 1;
				
				start();
			}
		} catch (Exception e)
		{
			Lightpilot.logError("setGpsForcedOff", e);
		}
	}
	
	
	public void deliver()
	{
		// The request is queued rather than delivered directly, so the resend runs on the worker
		// after any fixes already queued.
		synchronized (pendingFixes)
		{
			pendingFixes.addElement("DELIVER");
			pendingFixes.notify();
		}
	}


	public boolean isPolling()
	{
		return false;
	}


	public void stop()
	{
		super.stop();
		synchronized (pendingFixes)
		{
			// Wakes the worker so it sees stopped after its current item and leaves the loop.
			pendingFixes.notify();
		}
		synchronized (lock)
		{
			if(provider!=null){
				provider.setLocationListener(null, -1, 0, 0);
				provider.reset();
				provider = null;
				System.gc();
			}
		}
	}

}
