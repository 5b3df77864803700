/*
 * Reads NMEA position sentences from a serial GPS on the AT5 comm port and takes over as the
 * host's driver while that port is listed. A low-priority monitor thread polls the port list every
 * 5 s, swaps the host's driver in or out, and sends a limited number of server notifications until
 * a registration flag is set. Once installed, a reader thread opens the port and puts checksummed
 * $GPRMC and $GPGGA lines into the shared messageQueue, and a delivery thread drains that queue
 * into parseSentence or re-reports the last position. The stream fields are shared by these
 * threads and checkTimeout, and failures close the streams so the reader reconnects on its next
 * pass.
 */
package se.pridatra.lp.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.GpsInfoScreen;

public class CommGpsHandler extends GpsSource implements Listener {
	/**
	 * Set while a server notification is outstanding so the monitor sends no second one; onEvent
	 * clears it whatever the reply.
	 */
	private boolean reconnectPending = false;  
	private CommMonitThread monitorThread = null;
	private ReaderThread readerThread  = null;
	private Thread deliverThread = null;
	
	private CommConnection commConnection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	/**
	 * Holds pending sentences and "DELIVER" markers; adds and stop both notify on this Vector.
	 */
	private Vector messageQueue = new Vector();
	/**
	 * Time of the last connect attempt or accepted sentence, compared by checkTimeout against
	 * 10000 ms.
	 */
	private long lastDataTime = 0;



	CommGpsHandler(PositionTracker tracker) {
		super(tracker);
		super.lastPosId = 2;
		super.deviceName = "HGE-100";
		
		monitorThread = new CommMonitThread();
		monitorThread.setPriority(1);
		monitorThread.start();
	}

	/**
	 * A new reader is made on each call, but the delivery thread only on the first, since it loops
	 * until stopped over the same queue.
	 */
	private void startThreads() {
		readerThread = new ReaderThread();
		readerThread.setPriority(10);
		readerThread.start();
		
		if (deliverThread == null) {
			deliverThread = new Thread() {
				public void run() {
					try {
						do {
							if (stopped) {
								break;
							}
							
							String message = null;
							// Rechecks the size after waking because stop notifies with nothing
							// queued, letting the loop see stopped and exit.
							synchronized (getMessageQueue(CommGpsHandler.this)) {
								if (getMessageQueue(CommGpsHandler.this).size() == 0) {
									getMessageQueue(CommGpsHandler.this).wait();
								}
								if (getMessageQueue(CommGpsHandler.this).size() != 0) {
									message = (String) getMessageQueue(CommGpsHandler.this).firstElement();
									getMessageQueue(CommGpsHandler.this).removeElementAt(0);
								}
							}
							if (message != null) {
								try {
									// "DELIVER" is a queue marker that reports the last known position again
									if (message.equals("DELIVER")) {
										host.processPosition(host.position, null, null, false);
										sleep(200L);
									} else if (parseSentence(message, false, false)) {
										sleep(200L);
									}
								} catch (Throwable throwable) {
									Lightpilot.logError((new StringBuffer())
											.append("[").append(message)
											.append("]").toString(),
											throwable);
								}
							}
						} while (true);
					} catch (Throwable throwable1) {
						Lightpilot.logError("ExecThread", throwable1);
					}
				}
			};
			deliverThread.setPriority(2);
			deliverThread.start();
		}
	}

	/**
	 * Reason 33 answers the notification sent by the monitor; it marks the device registered and
	 * saves settings so the monitor stops sending.
	 */
	public void onData(int reason, Object detail) {
		if (reason == 33) {
			Settings.hge100Registered = true;
			Lightpilot.saveSettings();
			if (detail != null)
				Lightpilot.showMessage("Information",
						(String) detail, null);
		}
	}

	public void onCode(short vehicleSpeed) {
	}

	public boolean isAvailable() {
		return false;
	}

	public void onEvent(int type, int status, Object data) {
		reconnectPending = false;
	}

	/**
	 * Expects startThreads to have created readerThread. Closing the streams ends the reader's
	 * I/O, and notifyAll wakes the delivery thread so it sees stopped.
	 */
	public void stop() {
		stopped = true;
		readerThread.stopRequested = true;
		monitorThread.stopRequested = true;
		closeStreams(false);
		synchronized (messageQueue) {
			messageQueue.notifyAll();
		}
	}

	/**
	 * Drops only the connection and reader; the delivery thread stays parked on the queue for a
	 * later startThreads.
	 */
	public void stopReader() {
		readerThread.stopRequested = true;
		closeStreams(false);
	}

	/**
	 * With reader false, $STO is written before closing; checkTimeout and a failed connect pass
	 * true and skip it. Each close has its own try so one failure doesn't stop the rest, and
	 * nulling the fields makes the reader reconnect.
	 */
	private void closeStreams(boolean reader) {
		try {
			if (outputStream != null) {
				if (!reader) {
					outputStream.write("$STO\r\n".getBytes());
				}
				outputStream.close();
			}
		} catch (Exception exception) {
		}
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Exception exception1) {
		}
		try {
			if (commConnection != null) {
				commConnection.close();
			}
		} catch (Exception exception2) {
		}
		inputStream = null;
		commConnection = null;
		outputStream = null;
	}



	/**
	 * Acts only while connected: with lastDataTime 20000 and now 30001, more than 10 s passed, so
	 * it closes without $STO and starts a fresh reader that reconnects.
	 */
	public void checkTimeout() {
		if (inputStream != null
				&& System.currentTimeMillis() - lastDataTime > 10000L) {
			Lightpilot.logError("close connection", (Throwable) null);
			try {
				closeStreams(true);
			} catch (Exception exception) {
			}
			try {
				readerThread.stopRequested = true;
				readerThread.interrupt();
			} catch (Exception exception1) {
			}
						
			try {
				readerThread = new ReaderThread();
				readerThread.setPriority(10);
				readerThread.start();
			} catch (Exception exception3) {
			}
		}
	}

	public static boolean isAt5PortAvailable() {
		try {
			String s = System.getProperty("microedition.commports");
			return s != null && s.indexOf("AT5") > -1;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Static accessors through which the inner threads reach the outer instance's fields.
	 */
	static InputStream getInputStream(CommGpsHandler _this) {
		return _this.inputStream;
	}

	static long setLastDataTime(CommGpsHandler _this, long l) {
		return _this.lastDataTime = l;
	}

	static CommConnection setCommConnection(CommGpsHandler _this, CommConnection commconnection) {
		return _this.commConnection = commconnection;
	}

	static InputStream setInputStream(CommGpsHandler _this,
			InputStream inputstream) {
		return _this.inputStream = inputstream;
	}

	static CommConnection getCommConnection(CommGpsHandler _this) {
		return _this.commConnection;
	}

	static OutputStream setOutputStream(CommGpsHandler _this, OutputStream outputstream) {
		return _this.outputStream = outputstream;
	}

	static OutputStream getOutputStream(CommGpsHandler _this) {
		return _this.outputStream;
	}

	static Vector getMessageQueue(CommGpsHandler _this) {
		return _this.messageQueue;
	}

	static void closeStreamsFor(CommGpsHandler comGpsHandler, boolean b) {
		comGpsHandler.closeStreams(b);
	}

	static void startThreadsFor(CommGpsHandler _this) {
		_this.startThreads();
	}

	static boolean isReconnectPending(CommGpsHandler _this) {
		return _this.reconnectPending;
	}

	static boolean setReconnectPending(CommGpsHandler _this, boolean flag) {
		return _this.reconnectPending = flag;
	}

	/** Watches the AT5 comm port and switches the active driver when it appears or disappears. */
	private class CommMonitThread extends Thread {
		public boolean stopRequested = false;
		private int attempts = 0;
		private long lastAttempt = 0;
		private CommGpsHandler handler = null;

		public void run() {
			while (!stopRequested) {
				try {
					sleep(5000);
					boolean portAvailable = isAt5PortAvailable();
					// Takes over only when another source is active and the port is listed;
					// handler is this same instance, set in the initializer below.
					if (host.driver != CommGpsHandler.this && portAvailable) {
						// The internal GPS is the host itself, not a driver: it is turned off instead.
						if (host.driver != null)
							host.driver.stop();
						else
							((LocationTracker) host).setForcedOff(true);
						host.driver = null;
						host.driver = handler;
						startThreadsFor(handler);
						GpsInfoScreen infoScreen = (GpsInfoScreen) Lightpilot.getView(6);
						infoScreen.updateDisplay(false);
					} else if (host.driver == handler && !portAvailable) {
						stopReader();
						host.driver = null;
						((LocationTracker) host).setForcedOff(false);
						GpsInfoScreen infoScreen = (GpsInfoScreen) Lightpilot.getView(6);
						infoScreen.updateDisplay(false);
					}
					
					// At most 10 notifications per monitor thread, at least 30 s apart, and none
					// while an earlier one awaits onEvent.
					if (portAvailable && !Settings.hge100Registered && !isReconnectPending(CommGpsHandler.this)
							&& ServerRequest.checkSession()
							&& attempts < 10 && System.currentTimeMillis() - lastAttempt > 30000L) {

						ServerRequest.createServerNotificationRequest(CommGpsHandler.this,
								"hge100Connected");
						setReconnectPending(
								CommGpsHandler.this, true);
						lastAttempt = System.currentTimeMillis();
						attempts++;
					}
				} catch (Exception ex) {
					Lightpilot.logError("[CommGpsHandler.CommMonitThread.run()] failed to monitor comm", ex);
				}
			}
		}

		{
			handler = CommGpsHandler.this;
		}
	}

	/** Reads NMEA sentences from the AT5 comm port and queues them for parsing. */
	private class ReaderThread extends Thread {
		boolean stopRequested = false;

		public void run() {
			StringBuffer sentenceBuffer = new StringBuffer(100);
			// Connects at once on the first pass; later reconnects wait 5 s first so a missing
			// port is not polled in a tight loop.
			int firstTime = 1;
			byte readBuffer[] = new byte[1024];
			do {
				if (stopRequested)
					break;
				try {
					if (getInputStream(CommGpsHandler.this) == null) {
						if (firstTime != 0)
							firstTime = 0;
						else
							synchronized (this) {
								wait(5000L);
							}
						if (stopRequested)
							return;
						
						setLastDataTime(CommGpsHandler.this,
								System.currentTimeMillis());
						try {
							String s = System.getProperty("microedition.commports");
							if (s != null && s.indexOf("AT5") > -1) {
								setCommConnection(
										CommGpsHandler.this,
										(CommConnection) Connector
												.open("comm:AT5;baudrate=9600", 3));
								setInputStream(
										CommGpsHandler.this,
										((InputConnection) getCommConnection(CommGpsHandler.this))
												.openInputStream());
								setOutputStream(
										CommGpsHandler.this,
										((OutputConnection) getCommConnection(CommGpsHandler.this))
												.openOutputStream());
								getOutputStream(CommGpsHandler.this)
										.write("$STA\r\n".getBytes());
								getOutputStream(CommGpsHandler.this)
										.flush();
							}									
						} catch (Exception exception) {
							Lightpilot.logError("[CommGpsHandler.run()] failed to connect", exception);
							closeStreamsFor(CommGpsHandler.this, true);
						}
						setLastDataTime(CommGpsHandler.this,
								System.currentTimeMillis());
						// With no connection and the host not driving, the position gets state 2
						// and a "DELIVER" marker makes the delivery thread report it.
						if (getInputStream(CommGpsHandler.this) == null
								&& !host.isDriving()) {
							host.position.state = 2;
							synchronized (getMessageQueue(CommGpsHandler.this)) {
								getMessageQueue(CommGpsHandler.this).addElement("DELIVER");
								getMessageQueue(CommGpsHandler.this).notify();
							}
						}
					}
					if (getInputStream(CommGpsHandler.this) != null) {
						int readLen = 1024;
						if (getOutputStream(CommGpsHandler.this) != null) {
							// $STA is written before every read, not only after opening.
							getOutputStream(CommGpsHandler.this).write("$STA\r\n".getBytes());
							getOutputStream(CommGpsHandler.this).flush();
							// Polls available every 200 ms instead of blocking in read; after 3000
							// ms without data the timeout IOException reaches the catch below,
							// which closes the streams for a reconnect.
							long timeout = System.currentTimeMillis();
							while (getInputStream(CommGpsHandler.this).available() == 0) {
								synchronized (this) {
									wait(200L);
								}
								if (System.currentTimeMillis() - timeout > 3000L)
									throw new IOException("SymbianOS error = -36");
							}

							int bytesRead = getInputStream(CommGpsHandler.this).read(readBuffer, 0,
									readLen);
							if (bytesRead == -1 || bytesRead == 0)
								throw new IOException("SymbianOS error = -36");

							// \r is dropped, \n ends a sentence, and an empty line is ignored.
							for (int charIndex = 0; charIndex < bytesRead; charIndex++) {
								char readChar = (char) readBuffer[charIndex];
								if (readChar != '\r') {
									if (readChar == '\n'
											&& sentenceBuffer.length() > 0) {
										String sentence = sentenceBuffer.toString();
										// Only these two sentence types refresh the timeout; other
										// types are discarded without logging.
										if (sentence.startsWith("$GPRMC")
												|| sentence.startsWith("$GPGGA")) {
											setLastDataTime(CommGpsHandler.this,
													System.currentTimeMillis());
											if (checksumValid(sentence)) {
												// The cap of 3 pending items, with the 200 ms pause
												// per delivered item, drops and logs faster input
												// instead of letting it pile up.
												if (getMessageQueue(CommGpsHandler.this).size() < 3) {
													synchronized (getMessageQueue(CommGpsHandler.this)) {
														getMessageQueue(CommGpsHandler.this).addElement(sentence);
														getMessageQueue(CommGpsHandler.this).notify();
													}
												} else {
													Lightpilot.logError("Gps overflow", (Throwable) null);
												}
											} else {
												Lightpilot.log((new StringBuffer()).append("Checksum failed:").append(sentence).toString());
											}
										}
										sentenceBuffer = null;
										sentenceBuffer = new StringBuffer(100);
									} else if (sentenceBuffer.length() > 200) {
										Lightpilot.logError("Buffer overflow", (Throwable) null);
										sentenceBuffer = new StringBuffer();
									} else if (readChar != '\n') {
										sentenceBuffer.append(readChar);
									}
								}
							}
							
						} else {
							throw new IOException("Output stream closed. Reconnect");
						}
					}
				} catch (Throwable throwable) {
					// stop sets the flag and closes the streams, so the resulting exception ends
					// the thread without logging.
					if (stopRequested)
						return;
					Lightpilot.logError((new StringBuffer())
							.append("[CommGpsHandler.run()] throwable: ")
							.append(throwable).toString(),
							throwable);
					try {
						host.position.state = 2;
						synchronized (getMessageQueue(CommGpsHandler.this)) {
							getMessageQueue(CommGpsHandler.this).addElement("DELIVER");
							getMessageQueue(CommGpsHandler.this).notify();
						}
					} catch (Throwable throwable1) {
						Lightpilot.logError("GPS Error 2", throwable1);
					}
					
					closeStreamsFor(CommGpsHandler.this, false);
					// The read timeout is logged only once, above; any other error is logged a
					// second time.
					if (throwable.getMessage() == null
							|| !throwable.getMessage().startsWith(
							"SymbianOS error = -36"))
						Lightpilot.logError("GPS Error", throwable);
				}
			} while (true);
			if (!stopRequested)
				closeStreamsFor(CommGpsHandler.this, false);
			Lightpilot.log("stopped");
		}
	}
}
