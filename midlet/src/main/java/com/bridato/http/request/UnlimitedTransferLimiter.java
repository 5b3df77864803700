package com.bridato.http.request;

// A chunk size of 0 makes a transfer go out in one piece
public final class UnlimitedTransferLimiter implements TransferLimiter {
    private static UnlimitedTransferLimiter instance = null;

    public static TransferLimiter getInstance() {
        if (instance == null) {
            instance = new UnlimitedTransferLimiter();
        }
        return instance;
    }

    /**
     * Ignores the sizes PostRequest reports, so getChunkSize stays 0 and every body goes out
     * whole.
     */
    public final void setChunkSize(int chunkSize) {

    }

    public final int getChunkSize() {
        return 0;
    }
}
