package com.bridato.snc.media.cache;

/**
 * What findTask returns when no queued task matches; always complete.
 */
public final class EmptyDownloadTask extends DownloadTask {

    public EmptyDownloadTask(PageCache cache) {
        super(cache, new PageKey(cache, -1, -1));
    }

    public final boolean isComplete() {
        return true;
    }
}
