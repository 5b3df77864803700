package se.pridatra.lightpilot;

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
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import se.pridatra.lp.Settings;

/**
 * 
 * <p>
 * The BluetoothGpsTracker class connects to a GPS appliance using bluetooth and takes care
 * of parsing the NMEA sentences sent from the GPS receiver.
 */

public class BluetoothGpsTracker extends PositionTracker implements DiscoveryListener, Runnable {
	
	/** The local bluetooth transmitter. */
	private LocalDevice localDevice = null;
	
	/** The discovery agent responsible for finding a GPS appliance. */
	private DiscoveryAgent discoveryAgent = null;
	
	/** The found GPS devices. */
	private Vector foundDevices = new Vector();

	/** Value indicating that we are searching for devices. */
	private boolean searching = false;
	
	/** Name of the found remote device. */
	private String deviceName = null;
	
	/** URL of the found services. */
	private String serviceUrl = null;

	/** Connection to the GPS. */
	private StreamConnection gpsConnection = null;

	/** URL of the GPS service to connect to, or null if no connection is to be made. */
	private String gpsUrl = null;

	/** Stream to receive GPS data from. */
	private DataInputStream gpsInput = null;
		
	/** Serial baud rate. */
	private int bitRate = 9600;

	/** Time of last received data. */
	private long lastDataTime = 0;
	
	/** Queue of GPS data not consumed yet, contains strings of type GPGGA and GPRMC. */
	private Vector sentenceQueue = new Vector();



	/**
	 * BluetoothGpsTracker constructor.
	 */

	public BluetoothGpsTracker() throws BluetoothStateException, IOException {
	
		// Any failure leaves discoveryAgent null. Both threads still start, so a stored device can
		// be opened by URL without discovery.
		try {

			// Throw an exception here if the handset does not support bluetooth.
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();

		} catch (Exception e) {
			// Treat bluetooth as not available.
		}

		// Create one thread that sets up the GPS connection and another one for performing NMEA sentence parsing
		// and position munging.

		Thread t;
		// The superclass constructor has already set currentPosition, which both threads use.
		t = new Thread( this );
		t.setPriority( Thread.MAX_PRIORITY );
		t.start();
		
		new Thread() {
			
			public void run() {
				
				try {
					while (!stopped) {
						
						String cmd = null;
						
						synchronized (sentenceQueue) {
							
							// Blocks until the IO thread queues a sentence. The size is checked
							// again after waking, so an empty queue yields no command.
							if (sentenceQueue.size() == 0 && !stopped)
								sentenceQueue.wait();
	
							if (sentenceQueue.size() != 0) {
								cmd = (String) sentenceQueue.firstElement();
								sentenceQueue.removeElementAt( 0 );
							}
							
						}
							
						if (cmd != null) {
							try {
								// Parsing runs outside the lock, so the IO thread can keep
								// queueing while a sentence is processed.
								parseSentence( cmd );
							} catch (Exception e) {
								Lightpilot.logError( "[" + cmd + "]" , e );
							}
						}

					}
										
				} catch (Exception e) {
					Lightpilot.logError( "ExecThread", e );
				}
				
			}
			
		}.start();

	}


	/**
	 * Helper function to show the found devices.
	 *
	 * @param devices the vector of found devices
	 */
	
	private void showDevices( Vector devices ) {
		
		// Find the position of the active device.
		int activePos = -1;
		
		// activePos stays -1 when no found device is active.
		for (int i = 0; i < foundDevices.size(); i++) {
			Object o = foundDevices.elementAt( i );
			if (o instanceof BluetoothPeer) {
				BluetoothPeer gd = (BluetoothPeer) o;
				if (gd.isListed()) {
					activePos = i;
					break;
				}
			}
		}

		getScreen().setDevices( devices, activePos );
		
	}


	/**
	 * Starts inquiry to seek for new devices.
	 * 
	 * @return true if search could commence and false if a search is already in progress
	 */

	public boolean startInquiry() {

		if (!searching) {

			// Set before the inquiry begins, so a second inquiry or a service search is refused
			// until inquiryCompleted clears it.
			searching = true;
			foundDevices = new Vector();		

			try {
				if (!discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this ))
					throw new Exception( "Failed to start inquiry" );
			} catch (Throwable e) {
				// On failure the current list is shown and the flag is cleared, so a later inquiry
				// can start.
				showDevices( foundDevices );
				Lightpilot.logError( "BT Error 2", e );
				searching = false;
				return false;
			}
			
		} else
			return false;

		return true;
	 
	}


	/**
	 * Select the indicated device, which may be already active. Searches the services of the
	 * selected remote device.
	 * 
	 * @param device the GPS device from the list of found devices
	 */

	public void connectTo( Object device ) {

		BluetoothPeer gd = (BluetoothPeer) device;
		
		try {

			// An active device with an open stream and a state other than 2 counts as already
			// connected and is not searched again.
			if (gd.isListed() && gpsInput != null && currentPosition.state != 2) {
				
				Lightpilot.logError( "Already connected", null );
				
			} else if (searching) {

				Lightpilot.logError( "Already searching", null );

			} else {

				getScreen().setConnecting( true );
				RemoteDevice rd = gd.device;
				UUID[] ids = new UUID[] {new UUID( 0x1101 )};

				// Store the service address and device name while inquiring for them.

				serviceUrl = null;
				deviceName = gd.toString();

				discoveryAgent.searchServices( null, ids, rd, this );
				// Set only after searchServices accepted the request. serviceSearchCompleted
				// clears it.
				searching = true;

			}
			
		} catch (Throwable e) {
			getScreen().setConnecting( false );
			// Messages starting with "Busy" are not logged.
			if (e.getMessage() == null || !e.getMessage().startsWith( "Busy" )) // "Busy: searchServices" ...
				Lightpilot.logError( "BT Error 3", e );
		}
		
	}


	/**
	 * Saves the specified GPS device for future loading and signal the io thread to start connecting to it.
	 * 
	 * @param deviceId the service URL of a remote device
	 * @param name name of the GPS appliance
	 */

	private void saveGpsDevice( String deviceId, String name ) {

		getScreen().setConnecting( true );
		gpsUrl = deviceId;

		// Settings are only saved when the URL differs from the stored one.
		if (!deviceId.equals( Settings.deviceAddress )) {
			Settings.deviceAddress = deviceId;
			Settings.deviceName = name;
			Lightpilot.saveSettings();
		}
		
		synchronized (this) {
			// Wakes the IO thread from its 10-second wait, so it connects to gpsUrl at once.
			notify();
		}
			
	}


	/**
	 * Receives a list of services which a specific device provides.
	 * 
	 * @param transId transaction identifier
	 * @param serviceRecord a list of discovered services.
	 */

	public void servicesDiscovered( int transId, ServiceRecord[] serviceRecord ) {

		try {
			// Only the first record of each callback is used, and a later callback replaces the
			// URL.
			String url = serviceRecord[0].getConnectionURL( 0, false );
			serviceUrl = url;
		} catch (Throwable e) {
			Lightpilot.logError( "servicesDiscovered", e );
		}
		
	}


	/**
	 * Is invoked for every search process termination.
	 * 
	 * @param transId transaction identifier
	 * @param respCode status of the search
	 */

	public void serviceSearchCompleted( int transId, int respCode ) {

		searching = false;

		if (serviceUrl != null) {
			
			// The name stored by connectTo is saved with the URL. Both are then cleared for the
			// next search.
			saveGpsDevice( serviceUrl, deviceName );
			serviceUrl = null;
			deviceName = null;
			
		} else {

			try {
				showDevices( foundDevices );
			} catch (Exception e) {
				Lightpilot.logError( "serviceSearchCompleted", e );
			}

			Lightpilot.showDialog( "Information", "No service found", null );
			
		}

	}


	/**
	 * The device discovery method is invoked for every remote device we find.
	 * 
	 * @param remoteDev the found device
	 * @param devicClass the class of the device
	 */

	public void deviceDiscovered( RemoteDevice remoteDev, DeviceClass devicClass ) {

		try {

			BluetoothPeer gpsDev = new BluetoothPeer( remoteDev );
			foundDevices.addElement( gpsDev );
			// The bar is capped at 9 of 10, so it never looks complete while the inquiry runs.
			Lightpilot.forwardKey( Math.min( foundDevices.size(), 9 ), 10 );

		} catch (Throwable e) {
			Lightpilot.logError( "BT Error 6", e );
		}
		
	}


	/**
	 * Display found devices in a list.
	 * 
	 * @param discType unused
	 */

	public void inquiryCompleted( int discType ) {
		
		searching = false;
		showDevices( foundDevices );
		
	}


	/**
	 * The IO thread implementation. Reads data from the GPS device and queues the NMEA sentences for parsing.
	 */

	public void run() {

		StringBuffer sb = null;
		// Starting at 1 skips the wait on the first pass. Afterwards an unconnected loop waits up
		// to 10 seconds or until notified.
		int remainingWait = 1;

		byte[] buf = new byte[100];

		while (!stopped) {

			try {

				if (gpsInput == null) {

					if (remainingWait == 0) {
						synchronized (this) {
							wait( 10000 );
						}
					} else
						remainingWait = 0;

					if (stopped)
						break;

					// If we are currently not connected, we may reconnect now that the user has changed the default device.
					// This is done if we still don't have a GPS device open.

					if (gpsInput == null && gpsUrl == null && !searching) {

						// Falls back to the stored address after every disconnect, so a lost or
						// failed connection is retried about every 10 seconds. A null address
						// leaves nothing to connect to.
						gpsUrl = Settings.deviceAddress;

						if (driveThread == null || !driveThread.isRunning()) {
							// Only reset the position when the drive thread is not running.
							currentPosition.state = 2;
							updatePosition( currentPosition );
						}
						
					}

				}

				// If we need to reconnect, the URL field is non-null.

				if (gpsUrl != null && !searching) {

					// Close the old connections.

					if (gpsConnection != null) {
						
						try {
							gpsInput.close();
						} catch (Exception e) {
							// Ignore
						}

						try {
							gpsConnection.close();
						} catch (Exception e) {
							// Ignore
						}

						gpsInput = null;
						gpsConnection = null;

					}

					// Connect to the GPS appliance.

					try {
						getScreen().setConnecting( true );
						String url = gpsUrl;
						// Cleared before opening, so a failed open is not repeated on the same
						// pass. The retry comes from the fallback above.
						gpsUrl = null;

						gpsConnection = (StreamConnection) Connector.open( url );
						lastDataTime = System.currentTimeMillis();

						// Open a stream on the GPS and start reading NMEA sentences.
						gpsInput = new DataInputStream( gpsConnection.openInputStream() );

						// Initiate in order to create a pre-allocated sentence buffer.
						sb = new StringBuffer( 200 );

					} catch (Exception e) {

						// Try again later.
						getScreen().setConnecting( false );
					}

				}

				// If there is a connection, read the available data.

				if (gpsInput != null) {

					int count = gpsInput.read( buf, 0, 100 );
					if (count == -1 || count == 0) {
						// An end of stream or an empty read counts as a disconnect. This message
						// is matched in the catch so it is logged as "BT shutdown" instead of an
						// error.
						throw new IOException( "SymbianOS error = -36" );
					}
					lastDataTime = System.currentTimeMillis();
				
					for (int i = 0; i < count; i++) {
		
						// Each byte is taken as one character, which fits the ASCII text of NMEA
						// sentences.
						char c = (char) buf[ i ];
	
						if (c == '\r') {
							// Skip carriage return.
						} else if (c == '\n' && sb.length() > 0) {
								
							// Line break, parse the string.
								
							String cmd = sb.toString();
								
							if (cmd.startsWith( "$GPRMC" ) || cmd.startsWith( "$GPGGA" )) {

								// At most three sentences wait for parsing. Further ones are
								// dropped and logged, so the parser never falls far behind the
								// receiver.
								if (sentenceQueue.size() < 3) {
									synchronized (sentenceQueue) {
										sentenceQueue.addElement( cmd );
										sentenceQueue.notify();
									}
								} else {
									Lightpilot.logError( "Gps overflow", null );
								}
								
							}
								
							sb = new StringBuffer( 100 );
								
						} else {

							// A line growing past 200 characters without a line break is
							// discarded, and assembly restarts.
							if (sb.length() > 200) {
									
								// Error of some type as this line is too long, discard the text so far and start appending.
									
								Lightpilot.logError( "Buffer overflow", null );
								sb = new StringBuffer();
									
							} else
								sb.append( c ); 
							
						}
	
					}
					
				}

			} catch (Throwable e) {

				try {
					// Any read or connect error drops the position to state 2 before closing. The
					// streams are set to null even if closing fails.
					currentPosition.state = 2;
					updatePosition( currentPosition );
					try {
						gpsInput.close();
					} catch (Throwable f) {
						// Ignore
					}
					gpsConnection.close();
				} catch (Throwable f) {
					Lightpilot.logError( "GPS Error 2", f );
				}
				gpsInput = null;
				gpsConnection = null;

				if (e.getMessage() == null || !e.getMessage().startsWith( "SymbianOS error = -36" ))
					Lightpilot.logError( "GPS Error", e );
				else
					Lightpilot.logError( "BT shutdown", null );
				
			}
			
		}

		// Wake the parser thread so it sees the stop and ends.
		synchronized (sentenceQueue) {
			sentenceQueue.notifyAll();
		}

		// Reached only once stopped is set. The streams may already be null.
		try {
			gpsInput.close();
			gpsInput = null;
		} catch (Throwable e) {
			// Ignore.
		}

		try {
			gpsConnection.close();
			gpsConnection = null;
		} catch (Throwable e) {
			// Ignore
		}
			
	}
	
}
