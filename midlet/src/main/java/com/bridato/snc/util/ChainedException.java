package com.bridato.snc.util;

public final class ChainedException extends RuntimeException {
    private Throwable cause;

    /**
     * The message joins both parts. For example, "Cannot read" with cause "EOF" gives "Cannot read
     * --> EOF". cause must not be null here.
     */
    public ChainedException(String msg, Throwable cause) {
        super(msg + " --> " + cause.getMessage());
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause != null) {
            cause.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }
}
