/*
 * Sends warning and error messages through one shared instance to the console, with each line
 * prefixed by its level name. Errors go to standard error and are followed by a stack trace. Other
 * levels go to standard output.
 */
package com.mivalor.debug;

public class DebugLog {

    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int WARNING = 2;
    private static final int ERROR = 3;

    private static volatile DebugLog instance = new DebugLog();

    public static final void warning(String msg) {
        if (instance != null) {
            instance.log(WARNING, msg, null);
        }
    }

    public static final void logError(String msg) {
        error(msg, null);
    }

    public static final void error(String msg, Throwable t) {
        if (instance != null) {
            instance.log(ERROR, msg, t);
        }
    }

    /**
     * When a throwable is given, its message is appended after a comma, and for errors the stack
     * trace is printed after that line. Any level outside the four constants prints the message
     * with no prefix.
     */
    protected void log(int level, String msg, Throwable t) {
        msg = msg + (t != null ? ", " + t.getMessage() : "");
        switch (level) {
            case DEBUG:
                System.out.println("Debug: " + msg);
                break;
            case INFO:
                System.out.println("Info: " + msg);
                break;
            case WARNING:
                System.out.println("Warning: " + msg);
                break;
            case ERROR:
                msg = "Error: " + msg;
                System.err.println(msg);
                if (t != null) {
                    t.printStackTrace();
                }
                break;
            default:
                System.out.println(msg);
                break;
        }
    }
    
}
