/*
 * Runtime wrapper for a parse or read failure. Its message repeats the cause's message, optionally
 * as "message --> cause message". printStackTrace prints the wrapped cause's trace instead of this
 * exception's.
 */
package com.bridato.snc.a.xml;

public final class XmlWrappedException extends RuntimeException {
    private Throwable cause;
    public XmlWrappedException(Throwable cause) {
        super(cause.getMessage());
        this.cause=cause;
    }
     
    public XmlWrappedException(String message, Throwable cause) {
        super(new StringBuffer().append(message).append(" --> ").append(cause.getMessage()).toString());
        this.cause = cause;
    }

    public final void printStackTrace() {
        cause.printStackTrace();
    }
}
