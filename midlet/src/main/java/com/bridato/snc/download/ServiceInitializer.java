/*
 * Constructing it builds a download manager, which starts its own worker thread, plus a transfer
 * list, a media list and several other objects whose references are not kept.
 */
package com.bridato.snc.download;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.upload.NullUploadItem;
import com.bridato.snc.media.cache.MediaItem;
import com.bridato.snc.media.cache.MediaList;
import com.bridato.snc.media.net.MediaImageDeleter;

import java.util.Hashtable;

public final class ServiceInitializer {
    public ServiceInitializer() {
        new Hashtable();
        new NullUploadItem();
        new MediaList();
        new MediaItem();
        DefaultDownloadManager.getInstance();
        new TransferList();
        new MediaImageDeleter(HttpConnector.getInstance());
    }
}
