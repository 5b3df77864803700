/*
 * Log levels whose toString is the label in brackets, so INFO prints as [INFO]; the numeric level
 * is not kept.
 */
package com.bridato.snc.log;

public final class LogLevel {

    public static final LogLevel FINE = new LogLevel(1, "FINE");

    public static final LogLevel INFO = new LogLevel(2, "INFO");

    public static final LogLevel WARNING = new LogLevel(3, "WARNING");

    private String label;

    static {
        new LogLevel(4, "SEVERE");
        new LogLevel(100, "OFF");
    }

    private LogLevel(final int level, final String label) {
        this.label = "[" + label + "]";
    }

    public final String toString() {
        return label;
    }

}
