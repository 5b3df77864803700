/*
 * Lets a caller set and read the chunk size that PostRequest uses to split an upload.
 */
package com.bridato.http.request;

public interface TransferLimiter {
    void setChunkSize(int chunkSize);

    int getChunkSize();
}
