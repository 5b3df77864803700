/*
 * Keeps a list of media items backed by a paged PageCache that downloads in the background. get
 * first reads the local items Vector; for an empty slot or an index past its end, loadItem asks
 * the cache, which returns a real item, an empty item, or a pending placeholder while it queues
 * the page. Only real items are copied into items, and knownSize records the largest count
 * reached, so size never shrinks. Once a page is cached, get replaces a stored item whose text
 * differs from the cached copy.
 */
package com.bridato.snc.media.cache;

import com.bridato.snc.upload.NullUploadItem;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;
import com.bridato.snc.localmedia.VectorMediaList;
import com.bridato.snc.sort.SortItem;
import com.bridato.snc.sort.SwappableList;
import com.bridato.snc.ui.image.BlankImage;

import java.util.Vector;

public final class MediaList implements SortItem, SwappableList {
    /**
     * Sent by PageLoader as the sort parameter of every page request; it is static, so it applies
     * to all lists at once.
     */
    public static String sortOrder = "newest.first";
    private PageCache cache;
    /**
     * Highest item count reached through loadItem; size reports the larger of this and
     * items.size().
     */
    private int knownSize;
    private Vector items;
    private String name;
    private UploadItem settings;
    private DateValue sorter;
    private String url;

    public MediaList() {
        this.url = "";
        this.name = "";
        this.settings = NullUploadItem.getInstance();
        this.sorter = PlaceholderDate.getInstance();
        this.items = new Vector();
        BlankImage.getInstance();
        // The cache's PageLoader reads this list's getName at each page request, not when it is
        // built.
        this.cache = new PageCache(this);
    }

    public final DateValue getVersion() {
        return this.sorter;
    }

    /**
     * Returns the url field, while getName2 returns name; PageLoader uses this value as the feed
     * address.
     */
    public final String getName() {
        return this.url;
    }

    public final String getName2() {
        return this.name;
    }

    public final UploadItem getSettings() {
        return this.settings;
    }

    public final String getCategory() {
        return "";
    }

    public final int size() {
        return this.knownSize > this.items.size() ? this.knownSize : this.items.size();
    }

    public final Object get(int itemNumber) {
        // Negative indices get the shared empty item instead of an exception.
        if (itemNumber < 0 || itemNumber > size()) {
            return NullMediaItem.getInstance();
        }
        // Slots past the end of items, or left null by setSize, are filled from the cache; while
        // that page downloads the caller gets the pending placeholder.
        if (itemNumber >= this.items.size()) {
            return loadItem(itemNumber);
        }
        if (this.items.elementAt(itemNumber) == null) {
            return loadItem(itemNumber);
        }
        // While the page is not cached, fetchItem queues or re-queues its download and
        // needsRefresh sees a placeholder and returns false, so the stored item stays. Once the
        // page is cached, a differing cached item replaces it.
        if (!this.cache.isLoaded(itemNumber)) {
            MediaItem fetchItem = fetchItem(itemNumber);
            if (needsRefresh(itemNumber)) {
                storeItem(itemNumber, fetchItem);
            }
        } else if (this.cache.isLoaded(itemNumber) && needsRefresh(itemNumber)) {
            storeItem(itemNumber, fetchItem(itemNumber));
        }
        return getLoadedItem(itemNumber);
    }

    private boolean needsRefresh(int i) {
        MediaItem fetchItem = fetchItem(i);
        // True only for a real cached item whose text differs from the stored one, e.g. cached "b"
        // against stored "a".
        return (fetchItem.isEmpty() || fetchItem.isPending() || fetchItem.getText().equals(getLoadedItem(i).getText())) ? false : true;
    }

    private MediaItem fetchItem(int itemNumber) {
        return (MediaItem) this.cache.getItem(itemNumber);
    }

    private MediaItem getLoadedItem(int itemNumber) {
        if (itemNumber < 0 || itemNumber >= this.items.size() || this.items.elementAt(itemNumber) == null) {
            return NullMediaItem.getInstance();
        }
        return (MediaItem) this.items.elementAt(itemNumber);
    }

    /**
     * Both branches put obj back at index i, so the length is unchanged; an i outside 0..size-1
     * makes removeElementAt throw.
     */
    public final void set(Object obj, int i) {
        this.items.removeElementAt(i);
        if (this.items.size() == 0) {
            this.items.addElement(obj);
        } else {
            this.items.insertElementAt(obj, i);
        }
    }

    private MediaItem loadItem(int i) {
        MediaItem fetchItem = fetchItem(i);
        // Empty and pending results are not stored, so the slot stays unfilled and the next get
        // asks the cache again.
        if (!fetchItem.isEmpty() && !fetchItem.isPending()) {
            storeItem(i, fetchItem);
            // Storing item 45 into a 10-element list grows items to 46, and knownSize follows.
            if (this.items.size() > this.knownSize) {
                this.knownSize = this.items.size();
            }
        }
        return fetchItem;
    }

    private void storeItem(int itemNumber, MediaItem value) {
        if (this.items.size() <= itemNumber) {
            // The padding slots are null, which get treats as not yet loaded.
            this.items.setSize(itemNumber + 1);
        }
        this.items.setElementAt(value, itemNumber);
    }

    private VectorMediaList capabilities = new VectorMediaList(new Vector());

    /**
     * The metadata operations the list's media support, such as "image.metadata.title.set".
     */
    public final VectorMediaList getCapabilities() {
        return this.capabilities;
    }
}
