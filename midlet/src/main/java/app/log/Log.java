/*
 * Prints an error message to standard error through a shared instance, appending the throwable's
 * message after a comma, then prints the throwable's stack trace when one is given.
 */
package app.log;

/**
 * This class is used to support application logs
 */
public final class Log {
    private static volatile Log instance = new Log();

    public static final void error(String msg, Throwable t) {
        Log log = instance;
        if (log != null) {
            msg += (t != null ? ", " + t.getMessage() : "");
            System.err.println("Error: " + msg);

            if (t != null)
                t.printStackTrace();
        }
    }
}
