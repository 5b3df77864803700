/*
 * Keeps log lines in memory, prints them to standard output and can also store them in a record
 * store. Messages are kept per tag in Vectors, and every message is also added to the default log.
 * Once enableRecording is called, formatted lines also go to RecordLog. init must run first,
 * because log and logTiming drop messages until then.
 */
package com.bridato.snc.log;

import java.util.Hashtable;
import java.util.Vector;

import com.bridato.snc.core.system.SystemUtil;

public final class Logger {

    /**
     * Read when the class loads; logTiming reports the time elapsed since then.
     */
    private static final long startTime = SystemUtil.getInstance().currentTimeMillis();

    private static final Vector defaultLog = new Vector();

    private static final Hashtable logsByTag = new Hashtable();

    private static boolean initialised;

    private static int counter = 0;

    /**
     * -1 means logElapsed has not run yet, so its first call reports 0 ms.
     */
    private static long lastTick = -1;

    private static boolean recordingEnabled = false;

    private static RecordLog recordLog;

    public static void init() {
        initialised = true;
        logsByTag.put("DEFAULT", defaultLog);
        defaultLog.addElement("Initialised...");
    }

    public static void enableRecording() {
        recordingEnabled = true;
        recordLog = RecordLog.forName("logger");
    }

    /**
     * A null or empty tag means the default log. An unknown tag gets a new empty Vector that is
     * registered at once, so this never returns null.
     */
    public static Vector getLog(String tag) {
        if ((tag == null) || "".equals(tag)) {
            return defaultLog;
        } else if (logsByTag.containsKey(tag)) {
            return ((Vector) logsByTag.get(tag));
        } else {
            Vector vector = new Vector();
            logsByTag.put(tag, vector);
            return vector;
        }
    }

    public static void log(String message) {
        if (initialised) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("log : ").append(Thread.currentThread().getName()).append(" = ").append(message);
            // Memory keeps only the raw message; output and the record store get the line prefixed
            // with the thread name.
            write(message, buffer.toString(), null);
        }
    }

    public static void logError(final String message, final Throwable t) {
        final StringBuffer errormessage = new StringBuffer();
        errormessage.append(message).append(" --> ").append(t);

        log(errormessage.toString());
        t.printStackTrace();
    }

    public static void logInfo(String message) {
        log(message);
    }

    public static void logException(String message, Throwable t) {
        log(message);
        System.out.println("Error -" + t.getMessage());
    }

    public static void logTiming(String message) {
        final String tag = "TIMING";
        if (initialised) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("log : ").append(Thread.currentThread().getName()).append(" = ").append(message).append(
                    " ( Elaspsed time - ").append(SystemUtil.getInstance().currentTimeMillis() - startTime).append(")");
            write(buffer.toString(), buffer.toString(), tag);
        }
    }

    private static void write(String message, String logString, String tag) {
        System.out.println(logString);
        Vector vector = getLog(tag);
        vector.addElement(message);
        // Stops a message being added twice when the tag resolves to the default log itself.
        if (vector != defaultLog) {
            defaultLog.addElement(message);
        }
        if (recordingEnabled) {
            recordLog.write(LogLevel.INFO, logString);
        }
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static void logElapsed(final String message) {

        if (lastTick == -1) {
            lastTick = SystemUtil.getInstance().currentTimeMillis();
        }

        // Ticks at 1000 and then 1350 log "After:350". The clock is read again for the reset, so
        // time between the two reads is not counted.
        long elapsed = SystemUtil.getInstance().currentTimeMillis() - lastTick;
        lastTick = SystemUtil.getInstance().currentTimeMillis();
        log("After:" + elapsed + ":" + message);
    }
}
