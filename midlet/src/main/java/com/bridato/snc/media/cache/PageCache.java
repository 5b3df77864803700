/*
 * Holds pages of media items for one MediaList, keyed by PageKey, and fetches missing pages in the
 * background. getItem looks through the pages Hashtable for the page that covers an index and
 * returns the item at its offset. For a missing page it queues a DownloadTask on the shared
 * TaskQueue, or moves an already tracked task to the end of tasks, and returns the pending
 * placeholder. DownloadTask reads loader, writes pages and removes itself from tasks, which is why
 * those fields are package-visible.
 */
package com.bridato.snc.media.cache;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.task.TaskQueue;
import com.bridato.snc.media.net.PageLoader;
import com.bridato.snc.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageCache {
    PageLoader loader;
    Hashtable pages;
    int pageSize;
    /**
     * DownloadTasks queued and not yet finished; checked so the same page is not enqueued twice.
     */
    Vector tasks;

    public PageCache(MediaList mediaList) {
        pages = new Hashtable();
        // Item n lives on page n / 20 at offset n - page * 20; e.g. item 45 is entry 5 of page 2.
        pageSize = 20;
        tasks = new Vector();
        this.loader = new PageLoader(HttpConnector.getInstance(), mediaList);
    }

    public final Object getItem(int itemNumber) {
        if (hasPage(itemNumber)) {
            try {
                Enumeration keys = this.pages.keys();
                while (keys.hasMoreElements()) {
                    PageKey pageKey = (PageKey) keys.nextElement();
                    if (isInRange(itemNumber, pageKey)) {
                        return (MediaItem) ((Vector) this.pages.get(pageKey)).elementAt(itemNumber - (pageKey.pageIndex * this.pageSize));
                    }
                }
                return NullMediaItem.getInstance();
            } catch (Throwable th) {
                Logger.log("AWKWARD ERROR -message" + th.getMessage() + " type " + th.getClass());
                return NullMediaItem.getInstance();
            }
        }
        int i = itemNumber;
        PageKey pageKey2 = new PageKey(this, i / this.pageSize, this.pageSize);
        // findTask returns an EmptyDownloadTask, whose isComplete is true, when nothing matches,
        // so a new task is created only for untracked pages.
        if (!findTask(pageKey2).isComplete()) {
            // a load for this page is already queued: move it to the end
            DownloadTask pendingTask = findTask(new PageKey(this, i / this.pageSize, this.pageSize));
            this.tasks.removeElement(pendingTask);
            this.tasks.addElement(pendingTask);
        } else {
            DownloadTask downloadTask = new DownloadTask(this, pageKey2);
            TaskQueue.getInstance().enqueue(downloadTask);
            // Tracked as well as enqueued, so later requests for the same page find this task.
            this.tasks.addElement(downloadTask);
        }
        if (PlaceholderItem.instance == null) {
            PlaceholderItem.instance = new PlaceholderItem();
        }
        return PlaceholderItem.instance;
    }

    private DownloadTask findTask(PageKey pageKey) {
        // Linear search using PageKey.equals, which matches on page index and the cache's current
        // page size.
        int i = 0;
        while (i < this.tasks.size()) {
            DownloadTask downloadTask = (DownloadTask) this.tasks.elementAt(i);
            if (!downloadTask.key.equals(pageKey)) {
                i++;
            } else {
                return downloadTask;
            }
        }
        return new EmptyDownloadTask(this);
    }

    private boolean hasPage(int itemNumber) {
        Enumeration keys = this.pages.keys();
        while (keys.hasMoreElements()) {
            if (isInRange(itemNumber, (PageKey) keys.nextElement())) {
                return true;
            }
        }
        return false;
    }

    private boolean isInRange(int i, PageKey pageKey) {
        // Half-open range: with page size 20, page 2 covers items 40 to 59.
        return i >= pageKey.pageIndex * this.pageSize && i < (pageKey.pageIndex + 1) * this.pageSize;
    }

    public final boolean isLoaded(int itemNumber) {
        // True once any cached page's range covers the index, even if that page holds fewer items.
        return hasPage(itemNumber);
    }
}
