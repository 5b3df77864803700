package com.bridato.file;

/**
 * getMessage and printStackTrace both use the wrapped cause, so cause must not be null.
 */
public final class StorageException extends RuntimeException {
    private Throwable cause;

    public final String getMessage() {
        return cause.getMessage();
    }

    public final void printStackTrace() {
        cause.printStackTrace();
    }

    public StorageException(Throwable cause) {
        super();
        this.cause = cause;
    }
}
