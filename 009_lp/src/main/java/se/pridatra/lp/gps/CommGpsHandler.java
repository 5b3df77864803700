/*
 * Drives a serial GPS. A monitor thread checks every 5 s whether the platform lists a comm port
 * containing "AT5". It makes this the receiver's active driver when the port appears and drops it
 * when the port goes. While active, a reader thread opens comm:AT5 at 9600 baud, writes "$STA"
 * before each read, splits bytes into lines and queues checksummed $GPRMC and $GPGGA sentences.
 * One executor thread drains that queue into processSentence or, for "DELIVER" markers, pushes the
 * current fix. The threads share the stream fields, queue and lastDataTime through static
 * accessors, and restartReader replaces a reader silent for over 10 s.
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
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.GpsStatusScreen;
import se.pridatra.lp.gui.MessageScreen;
import se.pridatra.lp.util.GpsFix;

public class CommGpsHandler extends GpsDriver implements ActionListener {
    /**
     * Set as soon as the "hge100Connected" notification is requested, so the monitor sends at most
     * one per reset; onCommStateChanged clears it.
     */
    private boolean hge100Sent = false;
    private StoppableThread monitorThread = null;
    private StoppableThread readerThread = null;
    /**
     * Created on the first startThreads call only and then reused, so every later reader feeds
     * this one consumer.
     */
    private Thread executorThread = null;
    private CommConnection commConnection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Holds raw NMEA sentence strings and "DELIVER" markers; readers append, the executor removes
     * from the front, and the Vector itself is the monitor used for wait and notify on both sides.
     */
    private Vector queue = new Vector();
    /**
     * Time of the last connect attempt or of the last $GPRMC/$GPGGA line seen; restartReader
     * compares it with the clock to detect a silent port.
     */
    private long lastDataTime = 0L;

    /**
     * Starts the monitor thread at once, so port detection runs for the life of the handler until
     * stop() sets its flag; the reader and executor start only when the monitor makes this driver
     * active.
     */
    CommGpsHandler(GpsReceiver argReceiver) {
        super(argReceiver);
        super.driverType = 2;
        super.label = "HGE-100";
        monitorThread = new StoppableThread() {
            private int retries = 0;
            private long lastRetry = 0L;
            private CommGpsHandler owner = null;
            private final CommGpsHandler handler;

            {
                handler = CommGpsHandler.this;
                owner = CommGpsHandler.this;
            }

            public void run() {
                while (!stopped) {
                    try {
                        // The sleep comes first, so the first port check happens 5 s after
                        // construction, and after each wake the rest of the body runs before the
                        // stop flag is checked again.
                        sleep(5000L);
                        boolean flag3 = CommGpsHandler.isCommPortAvailable();
                        // The port is listed but a driver other than this one is active: that
                        // driver is stopped and replaced by this one, and startThreads brings up a
                        // fresh reader.
                        if (handler.receiver.activeDriver != handler && flag3) {
                            handler.receiver.activeDriver.stop();
                            handler.receiver.activeDriver = null;
                            handler.receiver.activeDriver = owner;
                            CommGpsHandler.startThreads(owner);
                            GpsStatusScreen gpsstatusscreen = (GpsStatusScreen) Lightpilot.getScreen(5);
                            gpsstatusscreen.refreshIfActive();
                        } else if (handler.receiver.activeDriver == owner && !flag3) {
                            handler.stopReader();
                            handler.receiver.activeDriver = null;
                            handler.receiver.notifyDriverLost();
                            GpsStatusScreen gpsstatusscreen1 = (GpsStatusScreen) Lightpilot.getScreen(5);
                            gpsstatusscreen1.refreshIfActive();
                        }
                        // Sends only when all of these hold: the port is listed, text-to-speech is
                        // off, nothing has been sent since the last comm state change, the server
                        // session is valid, fewer than 10 have been sent, and more than 30 s have
                        // passed since the last one. Example: a send at t=0 and a comm state
                        // change at t=20 s still waits until after t=30 s.
                        if (flag3 && !Settings.ttsEnabled && !CommGpsHandler.isHge100Sent(handler) && ServerRequest.isSessionValid() && retries < 10
                                && System.currentTimeMillis() - lastRetry > 30000L) {
                            ServerRequest.createServerNotificationRequest(handler, "hge100Connected");
                            CommGpsHandler.setHge100Sent(handler, true);
                            lastRetry = System.currentTimeMillis();
                            retries++;
                        }
                    } catch (Exception exception1) {
                        Lightpilot.logError("[CommGpsHandler.CommMonitThread.run()] failed to monitor comm", exception1);
                    }
                }
            }
        };
        // Priority 1 is Thread.MIN_PRIORITY, keeping this polling loop behind the reader (10,
        // MAX_PRIORITY) and the executor (2).
        monitorThread.setPriority(1);
        monitorThread.start();
    }

    /**
     * Each call builds and starts a new reader thread; the executor is created only when none
     * exists yet.
     */
    private void startThreads() {
        readerThread = new StoppableThread() {
            private final CommGpsHandler owner;

            {
                owner = CommGpsHandler.this;
            }

            public void run() {
                StringBuffer stringbuffer = new StringBuffer(100);
                // True only on the first pass, so the first connect attempt happens at once and
                // every later reconnect first waits 5 s.
                boolean flag = true;
                byte abyte0[] = new byte[1024];
                do {
                    if (!stopped) {
                        try {
                            if (CommGpsHandler.getInputStream(owner) == null) {
                                if (flag)
                                    flag = false;
                                else
                                    synchronized (this) {
                                        // Waits on the thread object itself. An interrupt from
                                        // restartReader ends this wait with an exception, which
                                        // the outer catch turns into a return because stopped is
                                        // already set.
                                        wait(5000L);
                                    }
                                if (stopped)
                                    return;
                                // Stamping the time before connecting keeps restartReader from
                                // treating the connect phase as silence.
                                CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                try {
                                    String s = System.getProperty("microedition.commports");
                                    if (s != null && s.indexOf("AT5") > -1) {
                                        // Mode 3 is Connector.READ_WRITE, needed because the
                                        // reader both writes "$STA" and reads sentences on the
                                        // same connection.
                                        CommConnection commconnection = (CommConnection) Connector.open("comm:AT5;baudrate=9600", 3);
                                        CommGpsHandler.setCommConnection(owner, commconnection);
                                        InputStream inputstream = ((InputConnection) CommGpsHandler.getCommConnection(owner)).openInputStream();
                                        CommGpsHandler.setInputStream(owner, inputstream);
                                        OutputStream outputstream = ((OutputConnection) CommGpsHandler.getCommConnection(owner)).openOutputStream();
                                        CommGpsHandler.setOutputStream(owner, outputstream);
                                        CommGpsHandler.getOutputStream(owner).write("$STA\r\n".getBytes());
                                        CommGpsHandler.getOutputStream(owner).flush();
                                    }
                                } catch (Exception exception1) {
                                    Lightpilot.logError("[CommGpsHandler.run()] failed to connect", exception1);
                                    // Passing true closes without writing "$STO", since the output
                                    // stream may never have opened.
                                    CommGpsHandler.closeStreams(owner, true);
                                }
                                CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                // Neither this stream nor a usable location driver is available,
                                // so the fix state is set to 2 and a "DELIVER" marker makes the
                                // executor push that fix to the receiver.
                                if (CommGpsHandler.getInputStream(owner) == null && (owner.receiver.locationDriver == null || !owner.receiver.locationDriver.isAvailable())) {
                                    GpsFix gpsfix = owner.receiver.fix;
                                    gpsfix.state = 2;
                                    synchronized (CommGpsHandler.getQueue(owner)) {
                                        CommGpsHandler.getQueue(owner).addElement("DELIVER");
                                        CommGpsHandler.getQueue(owner).notify();
                                    }
                                }
                            }
                            // Still not connected, so the loop returns to the top and waits 5 s
                            // before the next try.
                            if (CommGpsHandler.getInputStream(owner) == null) {
                                continue;
                            }
                            int bytesRead = 1024;
                            if (CommGpsHandler.getOutputStream(owner) == null)
                                throw new IOException("Output stream closed. Reconnect");
                            // "$STA" is written and flushed before every read, and available() is
                            // then polled every 200 ms; with no byte within 3 s (about 15 polls)
                            // an IOException ends this connection.
                            CommGpsHandler.getOutputStream(owner).write("$STA\r\n".getBytes());
                            CommGpsHandler.getOutputStream(owner).flush();
                            long l1 = System.currentTimeMillis();
                            while (CommGpsHandler.getInputStream(owner).available() == 0) {
                                synchronized (this) {
                                    wait(200L);
                                }
                                if (System.currentTimeMillis() - l1 > 3000L)
                                    throw new IOException("SymbianOS error = -36");
                            }
                            // Reads at most 1024 bytes. The line buffer lives outside the loop, so
                            // a sentence split across two reads is joined.
                            bytesRead = CommGpsHandler.getInputStream(owner).read(abyte0, 0, bytesRead);
                            int i;
                            // End of stream or an empty read is handled like the 3 s timeout and
                            // uses the same message, so its extra log entry is suppressed below.
                            if (bytesRead == -1 || bytesRead == 0)
                                throw new IOException("SymbianOS error = -36");
                            i = 0;
                            do {
                                if (i >= bytesRead)
                                    break;
                                // Each byte becomes one char, so only 8-bit text survives intact;
                                // '\r' is skipped and a '\n' on an empty buffer is dropped.
                                char c = (char) abyte0[i];
                                if (c != '\r')
                                    if (c == '\n' && stringbuffer.length() > 0) {
                                        String s2 = stringbuffer.toString();
                                        // Only $GPRMC and $GPGGA lines go on; any other complete
                                        // line is discarded, but the buffer is reset in every
                                        // case.
                                        if (s2.startsWith("$GPRMC") || s2.startsWith("$GPGGA")) {
                                            // The data time is refreshed before the checksum test,
                                            // so even a line with a bad checksum counts as
                                            // activity for restartReader.
                                            CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                            if (owner.isChecksumValid(s2)) {
                                                // The size is read outside the lock. A sentence is
                                                // queued only while fewer than 3 items are pending,
                                                // so a slow executor causes new sentences to be
                                                // dropped and logged as "Gps overflow" rather than
                                                // building a backlog.
                                                if (CommGpsHandler.getQueue(owner).size() < 3)
                                                    synchronized (CommGpsHandler.getQueue(owner)) {
                                                        CommGpsHandler.getQueue(owner).addElement(s2);
                                                        CommGpsHandler.getQueue(owner).notify();
                                                    }
                                                else
                                                    Lightpilot.logError("Gps overflow", null);
                                            } else {
                                                Lightpilot.logInfo((new StringBuffer()).append("Checksum failed:").append(s2).toString());
                                            }
                                        }
                                        stringbuffer = null;
                                        stringbuffer = new StringBuffer(100);
                                    } else
                                    if (stringbuffer.length() > 200) {
                                        Lightpilot.logError("Buffer overflow", null);
                                        stringbuffer = new StringBuffer();
                                    } else if (c != '\n') {
                                        stringbuffer.append(c);
                                    }
                                i++;
                            } while (true);
                        } catch (Throwable throwable) {
                            if (!stopped) {
                                Lightpilot.logError((new StringBuffer()).append("[CommGpsHandler.run()] throwable: ").append(throwable).toString(), throwable);
                                try {
                                    GpsFix gpsfix1 = owner.receiver.fix;
                                    gpsfix1.state = 2;
                                    synchronized (CommGpsHandler.getQueue(owner)) {
                                        CommGpsHandler.getQueue(owner).addElement("DELIVER");
                                        CommGpsHandler.getQueue(owner).notify();
                                    }
                                } catch (Throwable throwable1) {
                                    Lightpilot.logError("GPS Error 2", throwable1);
                                }
                                CommGpsHandler.closeStreams(owner, false);
                                String message = throwable.getMessage();
                                // The "GPS Error" entry is skipped for the timeout and empty-read
                                // message, which the line above has already logged.
                                if (message == null || !message.startsWith("SymbianOS error = -36"))
                                    Lightpilot.logError("GPS Error", throwable);
                            } else {
                                // A stopped reader exits without closing, because stop(),
                                // stopReader() and restartReader() close the streams themselves.
                                return;
                            }
                        }
                        continue;
                    }
                    if (!stopped)
                        CommGpsHandler.closeStreams(owner, false);
                    Lightpilot.logInfo("stopped");
                    return;
                } while (true);
            }
        };
        readerThread.setPriority(10);
        readerThread.start();
        if (executorThread == null) {
            executorThread = new Thread() {
                private final CommGpsHandler owner;

                {
                    owner = CommGpsHandler.this;
                }

                // One item is taken per pass under the queue lock and processed outside it, so
                // readers can keep appending while a sentence is handled.
                public void run() {
                    String s;
                    try {
                        // stopped is read only between items; stop() wakes a thread blocked in
                        // wait().
                        while (!owner.stopped) {
                            s = null;
                            synchronized (CommGpsHandler.getQueue(owner)) {
                                if (CommGpsHandler.getQueue(owner).size() == 0) {
                                    CommGpsHandler.getQueue(owner).wait();
                                }
                                // Checked again after waking because stop() calls notifyAll on a
                                // possibly empty queue; s then stays null and the loop rechecks
                                // the stop flag.
                                if (CommGpsHandler.getQueue(owner).size() != 0) {
                                    s = (String) CommGpsHandler.getQueue(owner).firstElement();
                                    CommGpsHandler.getQueue(owner).removeElementAt(0);
                                }
                            }
                            if (s != null) {
                                try {
                                    if (s.equals("DELIVER")) {
                                        // A "DELIVER" marker pushes the receiver's current fix,
                                        // for example after the reader set state 2, with no time
                                        // or date strings.
                                        owner.receiver.updateFix(owner.receiver.fix, null, null, false);
                                        sleep(200L);
                                    } else if (owner.processSentence(s, false, false)) {
                                        sleep(200L);
                                    }
                                } catch (Throwable throwable) {
                                    // A failing item is logged with its text in brackets and the
                                    // loop continues with the next one.
                                    Lightpilot.logError((new StringBuffer()).append("[").append(s).append("]").toString(), throwable);
                                }
                            }
                        }
                    } catch (Throwable throwable1) {
                        // Reached only when something outside the per-item handling throws, such
                        // as an interrupted wait; the executor then ends.
                        Lightpilot.logError("ExecThread", throwable1);
                    }
                }
            };
            executorThread.setPriority(2);
            executorThread.start();
        }
    }

    /**
     * Only event code 33 is handled. It turns text-to-speech on, which also stops the monitor from
     * sending further notifications, and shows obj as a message when present.
     */
    public void handleEvent(ServerRequest serverrequest, int i, Object obj) {
        if (i == 33) {
            Settings.ttsEnabled = true;
            Lightpilot.refreshScreen();
            if (obj != null) {
                MessageScreen messagescreen = new MessageScreen(StringTable.strings[3], (String) obj, Lightpilot.currentDialog);
                Lightpilot.showScreen(messagescreen);
            }
        }
    }

    public void onShortEvent(short c, Object obj) {
    }

    public boolean isEnabled() {
        return false;
    }

    public void onCommStateChanged(ServerRequest serverrequest, int i, int j, Object obj) {
        // Clearing the flag lets the monitor send the notification again, still limited to 10
        // sends at least 30 s apart.
        hge100Sent = false;
    }

    /**
     * Sets every stop flag, closes the port with "$STO" and wakes the executor so it sees
     * super.stopped.
     */
    public void stop() {
        super.stopped = true;
        readerThread.stopped = true;
        // The monitor stops at its next flag check, which can come after one more full pass
        // following its 5 s sleep.
        monitorThread.stopped = true;
        // Passing false writes "$STO" before closing; the reader, already flagged, returns when
        // its next stream call fails.
        closeStreams(false);
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Stops only the reader and closes the port. The monitor and executor stay alive, so
     * startThreads can later start a new reader against the same queue.
     */
    public void stopReader() {
        readerThread.stopped = true;
        closeStreams(false);
    }

    /**
     * True skips the "$STO" write and is used when the connection may be half-open or is being
     * restarted. Each close sits in its own try so one failure cannot block the others, and the
     * fields are nulled afterwards so readers see a null stream and reconnect.
     */
    private void closeStreams(boolean flag) {
        try {
            if (outputStream != null) {
                if (!flag)
                    outputStream.write("$STO\r\n".getBytes());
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
            if (commConnection != null)
                commConnection.close();
        } catch (Exception exception2) {
        }
        inputStream = null;
        commConnection = null;
        outputStream = null;
    }

    public void restartReader() {
        // Acts only while a stream is open and the last data is more than 10 s old. Example: with
        // data last seen at t=0, a call at t=12 s restarts the reader, while a call at t=8 s does
        // nothing.
        if (inputStream != null && System.currentTimeMillis() - lastDataTime > 10000L) {
            Lightpilot.logError("close connection", null);
            try {
                // Closed without "$STO", since the port has stopped answering.
                closeStreams(true);
            } catch (Exception exception) {
            }
            try {
                readerThread.stopped = true;
                // The interrupt wakes the old reader from its wait so it sees its flag and
                // returns; the executor is left running.
                readerThread.interrupt();
            } catch (Exception exception1) {
            }
            try {
                // The replacement reader runs the same loop as the one built in startThreads,
                // starting with its first-pass flag true so it reconnects at once.
                readerThread = new StoppableThread() {
                    private final CommGpsHandler owner;

                    {
                        owner = CommGpsHandler.this;
                    }

                    public void run() {
                        StringBuffer stringbuffer = new StringBuffer(100);
                        boolean flag = true;
                        byte abyte0[] = new byte[1024];
                        do {
                            if (!stopped) {
                                try {
                                    if (CommGpsHandler.getInputStream(owner) == null) {
                                        if (flag)
                                            flag = false;
                                        else
                                            synchronized (this) {
                                                wait(5000L);
                                            }
                                        if (stopped)
                                            return;
                                        CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                        try {
                                            String s = System.getProperty("microedition.commports");
                                            if (s != null && s.indexOf("AT5") > -1) {
                                                CommConnection commconnection = (CommConnection) Connector.open("comm:AT5;baudrate=9600", 3);
                                                CommGpsHandler.setCommConnection(owner, commconnection);
                                                InputStream inputstream = ((InputConnection) CommGpsHandler.getCommConnection(owner)).openInputStream();
                                                CommGpsHandler.setInputStream(owner, inputstream);
                                                OutputStream outputstream = ((OutputConnection) CommGpsHandler.getCommConnection(owner)).openOutputStream();
                                                CommGpsHandler.setOutputStream(owner, outputstream);
                                                CommGpsHandler.getOutputStream(owner).write("$STA\r\n".getBytes());
                                                CommGpsHandler.getOutputStream(owner).flush();
                                            }
                                        } catch (Exception exception2) {
                                            Lightpilot.logError("[CommGpsHandler.run()] failed to connect", exception2);
                                            CommGpsHandler.closeStreams(owner, true);
                                        }
                                        CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                        if (CommGpsHandler.getInputStream(owner) == null && (owner.receiver.locationDriver == null || !owner.receiver.locationDriver.isAvailable())) {
                                            GpsFix gpsfix = owner.receiver.fix;
                                            gpsfix.state = 2;
                                            synchronized (CommGpsHandler.getQueue(owner)) {
                                                CommGpsHandler.getQueue(owner).addElement("DELIVER");
                                                CommGpsHandler.getQueue(owner).notify();
                                            }
                                        }
                                    }
                                    if (CommGpsHandler.getInputStream(owner) == null) {
                                        continue;
                                    }
                                    int bytesRead = 1024;
                                    if (CommGpsHandler.getOutputStream(owner) == null)
                                        throw new IOException("Output stream closed. Reconnect");
                                    CommGpsHandler.getOutputStream(owner).write("$STA\r\n".getBytes());
                                    CommGpsHandler.getOutputStream(owner).flush();
                                    long l1 = System.currentTimeMillis();
                                    while (CommGpsHandler.getInputStream(owner).available() == 0) {
                                        synchronized (this) {
                                            wait(200L);
                                        }
                                        if (System.currentTimeMillis() - l1 > 3000L)
                                            throw new IOException("SymbianOS error = -36");
                                    }
                                    bytesRead = CommGpsHandler.getInputStream(owner).read(abyte0, 0, bytesRead);
                                    int i;
                                    if (bytesRead == -1 || bytesRead == 0)
                                        throw new IOException("SymbianOS error = -36");
                                    i = 0;
                                    do {
                                        if (i >= bytesRead)
                                            break;
                                        char c = (char) abyte0[i];
                                        if (c != '\r')
                                            if (c == '\n' && stringbuffer.length() > 0) {
                                                String s2 = stringbuffer.toString();
                                                if (s2.startsWith("$GPRMC") || s2.startsWith("$GPGGA")) {
                                                    CommGpsHandler.setLastDataTime(owner, System.currentTimeMillis());
                                                    if (owner.isChecksumValid(s2)) {
                                                        if (CommGpsHandler.getQueue(owner).size() < 3)
                                                            synchronized (CommGpsHandler.getQueue(owner)) {
                                                                CommGpsHandler.getQueue(owner).addElement(s2);
                                                                CommGpsHandler.getQueue(owner).notify();
                                                            }
                                                        else
                                                            Lightpilot.logError("Gps overflow", null);
                                                    } else {
                                                        Lightpilot.logInfo((new StringBuffer()).append("Checksum failed:").append(s2).toString());
                                                    }
                                                }
                                                stringbuffer = null;
                                                stringbuffer = new StringBuffer(100);
                                            } else
                                            if (stringbuffer.length() > 200) {
                                                Lightpilot.logError("Buffer overflow", null);
                                                stringbuffer = new StringBuffer();
                                            } else if (c != '\n') {
                                                stringbuffer.append(c);
                                            }
                                        i++;
                                    } while (true);
                                } catch (Throwable throwable1) {
                                    if (!stopped) {
                                        Lightpilot.logError((new StringBuffer()).append("[CommGpsHandler.run()] throwable: ").append(throwable1).toString(), throwable1);
                                        try {
                                            GpsFix gpsfix1 = owner.receiver.fix;
                                            gpsfix1.state = 2;
                                            synchronized (CommGpsHandler.getQueue(owner)) {
                                                CommGpsHandler.getQueue(owner).addElement("DELIVER");
                                                CommGpsHandler.getQueue(owner).notify();
                                            }
                                        } catch (Throwable throwable2) {
                                            Lightpilot.logError("GPS Error 2", throwable2);
                                        }
                                        CommGpsHandler.closeStreams(owner, false);
                                        String message = throwable1.getMessage();
                                        if (message == null || !message.startsWith("SymbianOS error = -36"))
                                            Lightpilot.logError("GPS Error", throwable1);
                                    } else {
                                        return;
                                    }
                                }
                                continue;
                            }
                            if (!stopped)
                                CommGpsHandler.closeStreams(owner, false);
                            Lightpilot.logInfo("stopped");
                            return;
                        } while (true);
                    }
                };
                readerThread.setPriority(10);
                readerThread.start();
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * microedition.commports is the platform's comma-separated list of comm port names. The check
     * is a substring test, so a list such as "COM1,AT5" returns true, and any exception yields
     * false.
     */
    public static boolean isCommPortAvailable() {
        boolean flag = false;
        try {
            String s = System.getProperty("microedition.commports");
            if (s != null && s.indexOf("AT5") > -1)
                flag = true;
        } catch (Exception exception) {
        }
        return flag;
    }

    /**
     * These static accessors give the anonymous thread classes access to private state through an
     * explicit handler; each setter returns the value it stores.
     */
    static InputStream getInputStream(CommGpsHandler handler) {
        return handler.inputStream;
    }

    static long setLastDataTime(CommGpsHandler handler, long l) {
        return handler.lastDataTime = l;
    }

    static CommConnection setCommConnection(CommGpsHandler handler, CommConnection commconnection) {
        return handler.commConnection = commconnection;
    }

    static InputStream setInputStream(CommGpsHandler handler, InputStream inputstream) {
        return handler.inputStream = inputstream;
    }

    static CommConnection getCommConnection(CommGpsHandler handler) {
        return handler.commConnection;
    }

    static OutputStream setOutputStream(CommGpsHandler handler, OutputStream outputstream) {
        return handler.outputStream = outputstream;
    }

    static OutputStream getOutputStream(CommGpsHandler handler) {
        return handler.outputStream;
    }

    static Vector getQueue(CommGpsHandler handler) {
        return handler.queue;
    }

    static void closeStreams(CommGpsHandler handler, boolean flag) {
        handler.closeStreams(flag);
    }

    static void startThreads(CommGpsHandler handler) {
        handler.startThreads();
    }

    static boolean isHge100Sent(CommGpsHandler handler) {
        return handler.hge100Sent;
    }

    static boolean setHge100Sent(CommGpsHandler handler, boolean flag) {
        return handler.hge100Sent = flag;
    }

    // Thread that finishes its loop once its stop flag is set
    private abstract static class StoppableThread extends Thread {
        /**
         * Set from other threads by stop(), stopReader() and restartReader(); each run loop checks
         * it at the top of a pass and in its error handler.
         */
        boolean stopped = false;
    }
}
