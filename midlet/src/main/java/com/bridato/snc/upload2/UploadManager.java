/*
 * Lazily created singleton UploadManager2, wired with a new location manager, a state parser over
 * a new MemoryStorage, a FileStoreImpl, a DefaultUploadHistory and the shared HttpConnector. start
 * and stop do nothing.
 */
package com.bridato.snc.upload2;

import com.bridato.file.FileStoreImpl;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.MemoryStorage;

public final class UploadManager extends UploadManager2 {

    private static UploadManager instance = null;

    private UploadManager() {
        super(new com.bridato.snc.upload.UploadManager(),
                new UploadStateParser(new MemoryStorage()),
                new FileStoreImpl(), new DefaultUploadHistory(), HttpConnector
                        .getInstance());
    }

    public final void start() {
    }

    public final void stop() {
    }

    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }
}
