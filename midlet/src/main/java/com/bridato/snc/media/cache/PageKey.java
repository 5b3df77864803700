/*
 * Identifies one page of a PageCache by index and size; used as the pages Hashtable key and to
 * match DownloadTasks.
 */
package com.bridato.snc.media.cache;

public final class PageKey {
    private final PageCache owner;
    public int pageIndex;
    public int pageSize;

    public PageKey(PageCache pageCache, int pageIndex, int pageSize) {
        this.owner = pageCache;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public final boolean equals(Object object) {
        // Compares the other key's pageSize with the owning cache's current pageSize, not with
        // this key's field; the cast assumes a PageKey argument.
        return ((PageKey) object).pageIndex == this.pageIndex && ((PageKey) object).pageSize == this.owner.pageSize;
    }
}
