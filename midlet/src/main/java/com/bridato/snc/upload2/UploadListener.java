package com.bridato.snc.upload2;

import com.bridato.snc.localmedia.LocalMedia;

/**
 * To notify the interested parties of upload events, both during and after the
 * fact.
 */

public interface UploadListener {

    /**
     * event is an integer code. data depends on the event and can be a Throwable for event 6.
     */
    void onUploadEvent(LocalMedia upload, int event, Object data);
}
