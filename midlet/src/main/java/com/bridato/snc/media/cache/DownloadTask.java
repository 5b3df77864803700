/*
 * Background task that fetches one page of media items through the owning PageCache's loader and
 * stores the resulting Vector in the cache's pages under its PageKey. PageCache adds each task to
 * its tasks vector; onError, onComplete and onCancel all remove it again, so that vector holds
 * only pages still in flight.
 */
package com.bridato.snc.media.cache;

import com.bridato.snc.task.Task;
import com.bridato.snc.core.repaint.RepaintManager;

import java.util.Vector;

public class DownloadTask extends Task {
    private final PageCache owner;
    PageKey key;

    public DownloadTask(PageCache pageCache, PageKey pageKey) {
        this.owner = pageCache;
        this.key = pageKey;
    }

    public boolean equals(Object object) {
        return this.key.equals(((DownloadTask) object).key);
    }

    public final void onStart() {
        Vector loadPage = this.owner.loader.loadPage(this.key.pageIndex, this.key.pageSize);
        // A cancelled task's result is dropped, so it never reaches the cache.
        if (!isCancelled()) {
            this.owner.pages.put(this.key, loadPage);
        }
    }

    public final void onError(Throwable th) {
        this.owner.tasks.removeElement(this);
    }

    /**
     * False marks a real queued load; PageCache.getItem uses this to tell it apart from an
     * EmptyDownloadTask.
     */
    public boolean isComplete() {
        return false;
    }

    public final void onComplete() {
        this.owner.tasks.removeElement(this);
        // Requests a repaint, with argument 500, so views ask MediaList again and pick up the new
        // page.
        RepaintManager.getInstance().scheduleRepaint(500);
    }

    public final void onCancel() {
        this.owner.tasks.removeElement(this);
    }
}
