package com.bridato.snc.localmedia;

import com.bridato.snc.upload.UploadItem;

/**
 * A set of media waiting to be sent to a destination.
 */
public interface MediaFilter {
    /**
     * Makes the destination one of every item's destinations.
     */
    void apply(UploadItem destination);

    boolean isDone();

    void reset();
}
