/*
 * LocalMediaList whose storage is a new MemoryStorage created for each instance; it adds nothing
 * else.
 */
package com.bridato.snc.upload2;

import com.bridato.snc.a.recordstore.MemoryStorage;
import com.bridato.snc.localmedia.LocalMediaList;

public final class UploadStore extends LocalMediaList {

    public UploadStore() {
        super(new MemoryStorage());
    }
}
