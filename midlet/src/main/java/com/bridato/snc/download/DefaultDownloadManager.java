/*
 * Supplies a DownloadManager wired to the record-store persister, an empty download queue, the
 * shared HTTP connector and a FileLister.
 */
package com.bridato.snc.download;

import com.bridato.file.FileLister;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RmsStorage;

public final class DefaultDownloadManager extends DownloadManager {
    private DefaultDownloadManager() {
        super(new DownloadListXml(RmsStorage.getInstance()), new DownloadQueue(), HttpConnector.getInstance(), 
        		new FileLister(""));
    }

    /** Creates a new download manager using the default storage and connector */
    public static DefaultDownloadManager getInstance() {
        // Each call builds a new manager, and so starts a new worker thread; no instance is
        // cached.
        return new DefaultDownloadManager();
    }
}
