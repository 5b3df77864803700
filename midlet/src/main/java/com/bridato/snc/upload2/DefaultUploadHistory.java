/*
 * Upload history held in memory storage, with an UploadStore as its media list.
 */
package com.bridato.snc.upload2;

import com.bridato.snc.a.recordstore.MemoryStorage;

public final class DefaultUploadHistory extends UploadHistory {
    public DefaultUploadHistory() {
        super(new MemoryStorage(), new UploadStore());
    }
}
