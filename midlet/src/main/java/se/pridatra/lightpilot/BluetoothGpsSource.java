/*
 * Reads NMEA sentences from a Bluetooth serial GPS and feeds them to the inherited parser, and
 * also acts as the DiscoveryListener for device inquiry and service search. The constructor starts
 * two threads: run() reads bytes, splits them into lines and queues checksummed $GPRMC and $GPGGA
 * sentences, while an anonymous thread takes them off the queue and calls parseSentence. Discovery
 * callbacks resolve a peer's serial-port URL and hand it to run() through pendingAddress, waking
 * it with notify on this. Both loops end on the shared stopped flag, and run() wakes the parser as
 * it exits.
 */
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

public class BluetoothGpsSource extends PositionSource implements DiscoveryListener,Runnable
{
	private LocalDevice localDevice=null;
	/**
	 * Stays null if getting the local device throws, since that exception is swallowed.
	 */
	private DiscoveryAgent discoveryAgent=null;
	private Vector devices=new Vector();
	/**
	 * True while an inquiry or service search is pending; run() opens no connection meanwhile, and
	 * startSearch and connect refuse to start another.
	 */
	private boolean searching=false;
	private String deviceName=null;
	private String serviceUrl=null;
	private StreamConnection connection=null;
	/**
	 * Either a connection URL or the marker "SEARCH"; run() clears it before acting on it.
	 */
	private String pendingAddress=null;
	private DataInputStream input=null;
	private int baudRate=9600;
	/**
	 * Set when a stream opens and on each valid sentence; closeIdleConnection measures its 10
	 * second gap from here.
	 */
	private long lastDataTime=0;
	/**
	 * Also the monitor shared by the reader and parser threads.
	 */
	private Vector sentenceQueue=new Vector(); // sentences to parse

	/**
	 * Open bluetooth device and start the reading and parsing threads
	 * @throws BluetoothStateException
	 * @throws IOException
	 */

	public BluetoothGpsSource() throws BluetoothStateException,IOException {
		try {
			localDevice=LocalDevice.getLocalDevice();
			discoveryAgent=localDevice.getDiscoveryAgent();
		}
		catch(Exception e) {
		}

		// Start thread for reading NMEA sentences

		Thread execThread=new Thread(this);
		execThread.setPriority(Thread.MAX_PRIORITY);
		execThread.start();

		// Thread for NMEA parsing

		Thread thread=new Thread() {
			public void run()
			{
				try {
					while(!stopped) {
						String parseString=null;
						synchronized(sentenceQueue) {
							if(sentenceQueue.size()==0 && !stopped) {
								// After waking, the size is checked again because the shutdown
								// notifyAll can wake this thread with an empty queue.
								sentenceQueue.wait();
							}
							if(sentenceQueue.size()!=0) {
								parseString=(String)sentenceQueue.firstElement();
								sentenceQueue.removeElementAt(0);
							}
						}
						if(parseString!=null) {
							try {
								// Parsing runs outside the lock so the reader can keep enqueuing.
								parseSentence(parseString);
							}
							catch(Exception e) {
								Lightpilot.logError("["+parseString+"]", e);
							}
						}
					}
				}
				catch(Exception e) {
					Lightpilot.logError("ExecThread", e);
				}
			}
		};
		thread.start();
	}

	// --------------------------------------------------------
	// Bluetooth interface, overrides PositionSource
	// --------------------------------------------------------

	/**
	 * Show a list of devices, selecting the first listed peer found,
	 * -1 if no listed peer is available
	 * @param devices
	 */

	private void showDevices(Vector devices) {
		int selected=-1;
		// Finds the index of the first listed peer, e.g. peers [unlisted, listed, listed] give 1.
		for(int ix=0; ix<this.devices.size(); ix++) {
			Object o=this.devices.elementAt(ix);
			if(o instanceof BluetoothPeer && ((BluetoothPeer)o).isListed()) {
				selected=ix;
				break;
			}
		}
		getScreen().setDevices(devices,selected);
	}

	public boolean startSearch() {
		boolean retval=false;
		if(!searching) {
			retval=startInquiry();
		}
		return retval;
	}

	/**
	 * Start inquiring for devices, without restoring recently used device
	 * @return true if the inquiry has been started
	 */

	private boolean startInquiry() {
		searching=true;
		// A fresh vector drops earlier results; deviceDiscovered appends to it.
		devices=new Vector();
		try {
			// A false return is turned into an exception so both failure paths share the catch,
			// which refreshes the list and clears searching.
			if(!discoveryAgent.startInquiry(DiscoveryAgent.GIAC,this)) {
				throw new Exception("Failed to start inquiry");
			}
			return true;
		}
		catch(Throwable e) {
			showDevices(devices); // take down menu
			Lightpilot.logError("BT Error 2", e);
		}
		searching=false;
		return false;
	}

	public void connect(Object peer) {
		BluetoothPeer bluetoothPeer=(BluetoothPeer)peer;
		try {
			// State 2 is the stored, non-live position, so a listed peer with an open stream and a
			// live state is left alone.
			if(bluetoothPeer.isListed() && input!=null && position.state!=2) {
				// on list and valid connection
				Lightpilot.logError("Already connected", null);
			}
			else if(searching) {
				Lightpilot.logError("Already searching",null);
			}
			else {
				getScreen().setConnecting(true);
				RemoteDevice peerDevice=bluetoothPeer.device;
				UUID[] uuids=new UUID[1];
				uuids[0]=new UUID(0x1101); // serial
				serviceUrl=null;
				deviceName=bluetoothPeer.toString();
				discoveryAgent.searchServices(null,uuids,peerDevice,this);
				// Set only after searchServices returns, so a search that throws leaves searching
				// false.
				searching=true;
			}
		}
		catch(Throwable ex) {
			getScreen().setConnecting(false);
			String message=ex.getMessage();
			// Messages starting with "Busy" are not logged, but the connecting indicator is still
			// cleared.
			if(message==null || !message.startsWith("Busy")) { // just keep spinning a while, unreliable
				Lightpilot.logError("BT Error 3", ex);
			}
		}
	}

	/**
	 * Store address as last known device to connect to
	 * @param address
	 * @param deviceName
	 */

	private void rememberDevice(String address,String deviceName) {
		getScreen().setConnecting(true);
		// run() picks this URL up; the notify below cuts its 10 second wait short so it connects
		// at once.
		pendingAddress=address;
		// Settings are saved only when the address differs from the stored one.
		if(!address.equals(Settings.deviceAddress)) {
			Settings.deviceAddress=address;
			Settings.deviceName=deviceName;
			Lightpilot.saveSettings();
		}
		synchronized(this) {
			notify();
		}
	}

	// --------------------------------------------------------
	// Bluetooth interface, implements DiscoveryListener
	// --------------------------------------------------------

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		try {
			// Only the first service record is used, with no authentication or encryption
			// required.
			serviceUrl=servRecord[0].getConnectionURL(0,false);
		}
		catch(Throwable e) {
			Lightpilot.logError("servicesDiscovered", e);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		searching=false;
		// Non-null only if servicesDiscovered found a record during this search.
		if(serviceUrl!=null) {
			rememberDevice(serviceUrl, deviceName);
			serviceUrl=null;
			deviceName=null;
		}
		else {
			try {
				showDevices(devices); // also show last searched device
			}
			catch(Exception e) {
				Lightpilot.logError("serviceSearchCompleted", e);
			}
			Lightpilot.showDialog("Information","No service found",null);
		}
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		try {
			BluetoothPeer peer=new BluetoothPeer(btDevice);
			// Will put device at end of list
			devices.addElement(peer);
			// The count passed is capped at 9, e.g. the twelfth device passes 9.
			Lightpilot.forwardKey(Math.min(devices.size(),9),10); // show in gui
		}
		catch(Throwable ex) {
			Lightpilot.logError("BT Error 6", ex);
		}
	}

	public void inquiryCompleted(int discType) {
		searching=false;
		showDevices(devices); // trigger gui
	}

	// ----------------------------------------------------------
	// Serial connection reading
	// ----------------------------------------------------------

	public void run() {
		// The first pass skips the 10 second wait so a stored device is tried right after startup.
		boolean retry=true;
		StringBuffer newSentence=null;
		byte[] buf=new byte[100];
		while(!stopped) {
			try {
				if(input==null) { // no gps connection
					if(retry) {
						retry=false;
					}
					else {
						synchronized(this) {
							this.wait(10000); // wait 10 seconds
						}
					}
					if(stopped) {
						break;
					}
					// With nothing pending, falls back to the stored device address, retried every
					// 10 seconds while unconnected.
					if(input==null && pendingAddress==null && !searching) {
						pendingAddress=Settings.deviceAddress;
						// State 2 is not set while a simulated drive is running.
						if(driveThread==null || !driveThread.isRunning()) { // keep status if driving
							position.state=2;
							updatePosition(position);
						}
					}
				}
				if(pendingAddress!=null && !searching) {
					// Any earlier stream and connection are closed before a new one is opened.
					if(connection!=null) {
						try {
							input.close();
						}
						catch(Exception ex) {
						}
						try {
							connection.close();
						}
						catch(Exception ex) {
						}
						input=null;
						connection=null;
					}
					try {
						String address;
						if(pendingAddress.equals("SEARCH")) {
							pendingAddress=null;
							if(!startInquiry()) {
								showDevices(devices);
							}
						}
						else {
							getScreen().setConnecting(true);
							address=pendingAddress;
							// Cleared before opening, so a failed open is not retried until the
							// next wait.
							pendingAddress=null;
							connection=(StreamConnection)Connector.open(address);
							lastDataTime=System.currentTimeMillis();
							input=new DataInputStream(connection.openInputStream());
							newSentence=new StringBuffer(200);
						}
					}
					catch(Exception e) {
						getScreen().setConnecting(false);
					}
				}
				if(input!=null) {
					int count=input.read(buf,0,100);
					// An end of stream or an empty read raises the same message the catch treats
					// as a normal close.
					if(count==-1 || count==0) {
						throw new IOException("SymbianOS error = -36"); // treat to zero as exception
					}
					for(int ix=0; ix<count; ix++) {
						// Each byte maps straight to one char, so only single-byte text is read
						// correctly.
						char c=(char)buf[ix];
						if(c=='\r') {
							// carriage return is ignored
						}
						else if(c=='\n' && newSentence.length()>0) {
							String newString=newSentence.toString();
							if(newString.startsWith("$GPRMC") || newString.startsWith("$GPGGA")) {
								if(checkChecksum(newString)) {
									// got new sentence
									lastDataTime=System.currentTimeMillis();
									// At most 3 sentences wait for the parser; further ones are
									// dropped and logged.
									if(sentenceQueue.size()<3) {
										synchronized(sentenceQueue) {
											sentenceQueue.addElement(newString);
											sentenceQueue.notify();
										}
									}
									else {
										Lightpilot.logError("Gps overflow", null);
									}
								}
								else {
									Lightpilot.log("Checksum failed:"+newString);
								}
							}
							newSentence=new StringBuffer(100);
						}
						else if(newSentence.length()>200) { // failsafe case
							Lightpilot.logError("Buffer overflow", null);
							newSentence=new StringBuffer();
						}
						else {
							newSentence.append(c);
						}
					}
				}
			}
			catch(Throwable e) {
				// Any failure marks the position as state 2 and nulls both fields so the next pass
				// reconnects.
				try {
					position.state=2;
					updatePosition(position);
					try {
						input.close();
					}
					catch(Throwable ex) {
					}
					connection.close();
				}
				catch(Throwable ex) {
					Lightpilot.logError("GPS Error 2", ex);
				}
				input=null;
				connection=null;
				String message=e.getMessage();
				if(message!=null && message.startsWith("SymbianOS error = -36")) { // normal case for closing connection
					Lightpilot.logError("BT shutdown",null);
				}
				else {
					Lightpilot.logError("GPS Error",e);
				}
			}
		}
		// Wake the parser thread so it sees the stop and ends.
		synchronized(sentenceQueue) {
			sentenceQueue.notifyAll();
		}
		// Final cleanup after stop; a null stream or connection just lands in the empty catch.
		try {
			input.close();
			input=null;
		}
		catch(Throwable e) {
		}
		try {
			connection.close();
			connection=null;
		}
		catch(Throwable e) {
		}
	}

	/**
	 * Close bluetooth connection if no data has arrived for a while
	 */

	public void closeIdleConnection() {
		// A gap of over 10000 ms since the last valid sentence, or since opening, drops the link;
		// run() then finds input null and reconnects to the stored address.
		if(input!=null && System.currentTimeMillis()-lastDataTime>10000 ) { // 10 seconds
			Lightpilot.logError("close connection", null);
			try {
				input.close();
			}
			catch(Exception e) {
			}
			input=null;
			try {
				connection.close();
			}
			catch(Exception e) {
			}
			connection=null;
		}
	}
}
