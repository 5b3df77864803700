/*
 * Reads NMEA position sentences from a Bluetooth serial connection and feeds them to the host
 * tracker, using two threads joined by a shared queue. The reader thread (run) opens whatever URL
 * is placed in pendingUrl, splits incoming bytes into lines and queues checksum-valid $GPRMC and
 * $GPGGA sentences. An executor thread drains the queue and parses each sentence, or hands the
 * host's current position back out for a "DELIVER" marker. Device inquiry and serial-service
 * search run through the DiscoveryListener callbacks; these set pendingUrl and wake the reader
 * with notify(), and the reader leaves pendingUrl alone while searching is true.
 */
package se.pridatra.lp.gps;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.CompassBar;

/** Bluetooth GPS source reading NMEA sentences over a serial port connection. */
public class BluetoothGps extends GpsSource implements DiscoveryListener, Runnable {
	private LocalDevice localDevice = null;
	private DiscoveryAgent discoveryAgent = null;
	/**
	 * Holds GpsEntry objects; startInquiry puts the internal-GPS entry first, then discovered
	 * devices are appended.
	 */
	private Vector devices = new Vector();
	/**
	 * True while an inquiry or service search is running; the reader thread will not act on
	 * pendingUrl until it is cleared.
	 */
	private boolean searching = false;
	private String selectedDevice = null;
	private String serviceUrl = null;
	private StreamConnection connection = null;
	/** If non-null this contains the connection url to open next, or "SEARCH" */
	private String pendingUrl = null;
	private DataInputStream input = null;
	/**
	 * Time of the last valid sentence (or of opening the connection); checkTimeout compares
	 * against it.
	 */
	private long lastDataTime = 0;
	/**
	 * Holds sentence strings, "DELIVER" markers and CompassBar objects; its monitor also guards
	 * rmcCount.
	 */
	private Vector sentenceQueue = new Vector();
	/**
	 * Number of $GPRMC sentences queued but not yet parsed.
	 */
	private int rmcCount = 0;

	/**
	 * Used only by discover(): it has no host and starts no threads. If the local device lookup
	 * fails, discoveryAgent stays null, startInquiry then throws, catches it, and returns false.
	 */
	private BluetoothGps() throws BluetoothStateException, IOException {
		super(null);
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (Exception e) {
		}
	}

	/* Open and Thread setup */
	BluetoothGps(PositionTracker host) throws BluetoothStateException, IOException {
		super(host);
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (Exception e) {
		}
		// Reader thread running run().
		Thread t = new Thread(this);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();

		// Consumer thread. It waits only when the queue is empty and checks again after waking, so
		// a notify from stop() with nothing queued leaves o null and the loop re-tests stopped.
		Thread execThread = new Thread() {
			public void run() {
				try {
					while (!stopped) {
						Object o = null;
						synchronized (sentenceQueue) {
							if (sentenceQueue.size() == 0) {
								sentenceQueue.wait();
							}
							if (sentenceQueue.size() != 0) {
								o = sentenceQueue.firstElement();
								sentenceQueue.removeElementAt(0);
							}
						}
						if (o != null) {
							try {
								if (o instanceof String) {
									String sentence = ((String) o);
									if (sentence.equals("DELIVER")) {
										BluetoothGps.this.host.processPosition(BluetoothGps.this.host.position, null, null, false);
									} else {
										boolean ignoreDeliver = false;
										// Example: with three RMC sentences queued, rmcCount is 3.
										// The first two decrement it to 2 and 1 and are parsed
										// with delivery suppressed. Only the third, at 0, is
										// delivered, so a backlog yields one delivery for the
										// newest fix.
										if (sentence.startsWith("$GPRMC")) {
											synchronized (sentenceQueue) {
												rmcCount--;
												ignoreDeliver = rmcCount > 0;
											}
										}
										// ignoreDeliver is passed as false, so a $GPGGA sentence
										// here only updates altitude and satellite count.
										parseSentence(sentence, false, ignoreDeliver);
									}
								} else if (o instanceof CompassBar) {
									BluetoothGps.this.host.processPosition((CompassBar) o, null, null, false);
								}
							} catch (Exception e) {
								Lightpilot.logError("[" + o + "]", e);
							}
						}
					}
				} catch (Exception e) {
					Lightpilot.logError("ExecThread", e);
				}
			}
		};
		execThread.start();
	}

	/**
	 * Iterates the devices field, refreshing each entry and reporting progress as i+1 of the
	 * total. A final null entry tells the list screen the report is complete.
	 */
	private void reportDevices(Vector devices) {
		for (int i = 0; i < this.devices.size(); i++) {
			GpsEntry dev = (GpsEntry) this.devices.elementAt(i);
			dev.updateState();
			getListScreen().onGpsFound(dev, dev.matchesGpsUrl());
			Lightpilot.forwardKey(i + 1, this.devices.size());
		}
		getListScreen().onGpsFound(null, false);
	}

	/**
	 * Runs a discovery on a temporary instance. It returns true when the inquiry started, in which
	 * case that instance's callbacks report the devices later. If starting fails, the list (only
	 * the internal entry) is reported at once.
	 */
	public static boolean discover() throws BluetoothStateException, IOException {
		BluetoothGps bt = new BluetoothGps();
		if (!bt.startInquiry()) {
			bt.reportDevices(bt.devices);
			return false;
		}
		return true;
	}

	/**
	 * Search runs on the reader thread: the "SEARCH" marker plus notify wakes it, and it then
	 * calls startInquiry. The call does nothing while a search is already running.
	 */
	public boolean search() {
		boolean searchStarted = false;
		if (!searching) {
			pendingUrl = "SEARCH";
			searchStarted = true;
			synchronized (this) {
				notify();
			}
		}
		return searchStarted;
	}

	/**
	 * Resets the device list to the single internal entry before the inquiry adds found devices
	 * through deviceDiscovered.
	 */
	private boolean startInquiry() {
		searching = true;
		devices = new Vector();
		devices.addElement(new GpsEntry("Inbyggd GPS", INTERNAL_ADDRESS));

		try {
			// GIAC is "General/Unlimited Inquiry Access Code"
			if (!discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this)) {
				throw new Exception("Failed to start inquiry");
			}
			return true;
		} catch (Throwable e) {
			Lightpilot.logError("BT Error 2", e);
			searching = false;
		}
		return false;
	}

	public void select(Object device) {
		GpsEntry entry = ((GpsEntry) device);

		// Choosing the built-in GPS stops this Bluetooth source and clears the saved device, so
		// the internal location source is used instead.
		if (INTERNAL_ADDRESS.equals(entry.address)) {
			stop();
			setState(0);
			try {
				// Start the internal connection
				Settings.deviceAddress = null;
				Settings.deviceName = null;
				host.driver = null;
				((LocationTracker) host).setForcedOff(false);
			} catch (Exception e) {
				Lightpilot.logError("connect", e);
			}
			return;
		}

		BluetoothDeviceItem deviceItem = (BluetoothDeviceItem) device;
		try {
			// A reconnect is skipped only when this device is the saved one, a stream is open and
			// the position state is not 2.
			if (deviceItem.matchesGpsUrl() && input != null && host.position.state != 2) {
				Lightpilot.logError("Already connected", null);
			} else if (searching) {
				Lightpilot.logError("Already searching", null);
			} else {
				setState(1);
				RemoteDevice dev = deviceItem.device;
				UUID[] uuidSet = new UUID[1];
				// 0x1101 is the Bluetooth Serial Port Profile UUID, so only serial-port services
				// are searched.
				uuidSet[0] = new UUID(0x1101);
				serviceUrl = null;
				selectedDevice = deviceItem.toString();
				// Set before searchServices so the completion callback can clear it; a throw
				// clears it again.
				searching = true;
				boolean started = false;
				try {
					discoveryAgent.searchServices(null, uuidSet, dev, this);
					started = true;
				} finally {
					if (!started) {
						searching = false;
					}
				}
			}
		} catch (Throwable e) {
			setState(0);
			String message = e.getMessage();
			// Errors whose message starts with "Busy" reset the state without being logged.
			if (message == null || !message.startsWith("Busy")) {
				Lightpilot.logError("BT Error 3", e);
			}
		}
	}

	/**
	 * Hands the URL to the reader thread through pendingUrl. Settings are saved only when the URL
	 * differs from the stored one.
	 */
	private void connectTo(String url, String friendlyName) {
		setState(1);
		pendingUrl = url;
		if (!url.equals(Settings.deviceAddress)) {
			Settings.deviceAddress = url;
			Settings.deviceName = friendlyName;
			host.address = friendlyName;
			Lightpilot.saveSettings();
		}
		synchronized (this) {
			notify();
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		try {
			// Only the first record is used; a later callback in the same search overwrites
			// serviceUrl.
			final ServiceRecord rec = records[0];
			serviceUrl = rec.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		} catch (Throwable e) {
			Lightpilot.logError("servicesDiscovered", e);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// searching is cleared before connectTo so the reader thread can act on the new
		// pendingUrl. Without a URL, the device list is shown again with a message.
		searching = false;
		if (serviceUrl != null) {
			connectTo(serviceUrl, selectedDevice);
			serviceUrl = null;
			selectedDevice = null;
		} else {
			try {
				reportDevices(devices);
			} catch (Exception e) {
				Lightpilot.logError("serviceSearchCompleted", e);
			}
			Lightpilot.showMessage("Information", "No service found", null);
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass devClass) {
		try {
			GpsEntry item = new BluetoothDeviceItem(device);
			devices.addElement(item);
			// The total is unknown during an inquiry, so progress is shown as at most 9 of 10.
			Lightpilot.forwardKey(Math.min(devices.size(), 9), 10);
		} catch (Throwable e) {
			Lightpilot.logError("BT Error 6", e);
		}
	}

	public void inquiryCompleted(int discType) {
		reportDevices(devices);
		searching = false;
	}

	public void run() {
		StringBuffer lineBuffer = null;
		boolean firstWait = true;
		byte[] buffer = new byte[1024];
		while (!stopped) { // continually read the incoming stream
			try {
				if (input == null) {
					// The first pass skips the wait so the saved device is tried immediately.
					// Later passes wait up to 10 s, or less when search or connectTo calls notify.
					if (firstWait) {
						firstWait = false;
					} else {
						synchronized (this) {
							wait(10000);
						}
					}
					if (stopped) {
						return;
					}
					// try Settings.deviceAddress when not connected, not pending and not searching
					if (input == null && pendingUrl == null && !searching) {
						// Falls back to the saved device. If none is saved, pendingUrl stays null
						// and nothing is opened on this pass.
						pendingUrl = Settings.deviceAddress;
						host.address = Settings.deviceName;
						// Reset position if no driver with its own position system is set
						if (!host.isDriving()) {
							// Without a driver, the position is marked state 2 and a "DELIVER" is
							// queued so the host is told there is no fix.
							host.position.state = 2;
							synchronized (sentenceQueue) {
								sentenceQueue.addElement("DELIVER");
								sentenceQueue.notify();
							}
						}
					}
				}
				// pendingUrl can also hold the SEARCH request
				if (pendingUrl != null && !searching) {
					// Any open stream is closed before a search or a new connection.
					if (connection != null) {
						try {
							input.close();
						} catch (Exception e) {
						}
						try {
							connection.close();
						} catch (Exception e) {
						}
						input = null;
						connection = null;
					}
					try {
						if (pendingUrl.equals("SEARCH")) {
							pendingUrl = null;
							if (!startInquiry()) {
								reportDevices(devices);
							}
						} else {
							setState(1);
							String url = pendingUrl;
							pendingUrl = null;
							connection = (StreamConnection) Connector.open(url);
							// Setting the time on open gives a fresh connection the full 10 s
							// before checkTimeout closes it.
							lastDataTime = System.currentTimeMillis();
							input = new DataInputStream(connection.openInputStream());
							lineBuffer = new StringBuffer(200);
						}
					} catch (Exception e) {
						// On failure the state returns to 0 and the next pass waits and retries.
						setState(0);
					}
				}

				if (input != null) {
					// the read() method will block until there is something
					// available
					int numBytes = input.read(buffer, 0, buffer.length);
					// End of stream and a zero-byte read are turned into an IOException with the
					// message the catch block treats as a shutdown.
					if (numBytes == -1 || numBytes == 0) {
						throw new IOException("SymbianOS error = -36");
					}
					for (int i = 0; i < numBytes; i++) { // for each byte read
						// Each byte is taken as one character, which fits NMEA's ASCII text.
						char ch = (char) buffer[i];

						if (ch == '\r') { // ignore
						} else if (ch == '\n' && lineBuffer.length() > 0) { // end of line
							String s = lineBuffer.toString();
							if (s.startsWith("$GPRMC") || s.startsWith("$GPGGA")) {
								if (checksumValid(s)) {
									lastDataTime = System.currentTimeMillis();
									synchronized (sentenceQueue) {
										if (s.startsWith("$GPRMC")) {
											// The count is raised under the same lock as the add,
											// so the executor's decrement always matches a queued
											// RMC.
											rmcCount += 1;
										}
										sentenceQueue.addElement(s);
										sentenceQueue.notify();
									}
								} else {
									Lightpilot.log("Checksum failed:" + s);
								}
							}
							lineBuffer = new StringBuffer(100);
						} else {
							// Lines longer than 200 characters are discarded.
							if (lineBuffer.length() > 200) {
								Lightpilot.logError("Buffer overflow", null);
								lineBuffer = new StringBuffer();
							} else {
								lineBuffer.append(ch);
							}
						}
					} // for each byte
				}
			} catch (Throwable e) {
				try {
					host.position.state = 2;
					synchronized (sentenceQueue) {
						sentenceQueue.addElement("DELIVER");
						sentenceQueue.notify();
					}
				} catch (Throwable techFail) {
					Lightpilot.logError("GPS Error 2", techFail);
				}
				if (input != null) {
					try {
						input.close();
					} catch (Throwable e2) {
						Lightpilot.logError("GPS Error 3", e2);
					}
					input = null;
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (Throwable e2) {
						Lightpilot.logError("GPS Error 3", e2);
					}
					connection = null;
				}
				String s = e.getMessage();
				if (s != null && s.startsWith("SymbianOS error = -36")) {
					Lightpilot.logError("BT shutdown", null);
				} else {
					Lightpilot.logError("GPS Error", e);
				}
			}
		} // End while
		// After stop, both are closed; a null reference throws and is ignored.
		try {
			input.close();
			input = null;
		} catch (Throwable ignore) {
		}
		try {
			connection.close();
			connection = null;
		} catch (Throwable ignore) {
		}
	}

	public void checkTimeout() {
		if (input != null) {
			// Closes the connection after more than 10 s without a valid sentence. With input
			// null, the reader's next pass falls back to the saved address.
			if (System.currentTimeMillis() - lastDataTime > 10000) {
				Lightpilot.logError("close connection", null);
				try {
					input.close();
				} catch (Exception e) {
				}
				input = null;
				try {
					connection.close();
				} catch (Exception e) {
				}
				connection = null;
			}
		}
	}

	/**
	 * Queued rather than called directly, so delivery runs on the executor thread in order with
	 * pending sentences.
	 */
	public void deliver() {
		synchronized (sentenceQueue) {
			sentenceQueue.addElement("DELIVER");
			sentenceQueue.notify();
		}
	}

	public void stop() {
		super.stop();
		synchronized (sentenceQueue) {
			// Wakes the executor thread so it can see stopped and exit.
			sentenceQueue.notify();
		}
	}
}
