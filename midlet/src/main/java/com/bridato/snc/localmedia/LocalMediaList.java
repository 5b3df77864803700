package com.bridato.snc.localmedia;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.sort.CategoryComparator;
import com.bridato.snc.sort.NameComparator;
import com.bridato.snc.sort.QuickSort;
import com.bridato.snc.sort.VersionComparator;

import java.util.Vector;

/**
 * The media the application shows: files read from storage, plus the files of the upload history.
 * The selection holds the files handed over for upload.
 */
public class LocalMediaList {
    private RecordStorage storage;
    private MediaQueue media = new MediaQueue();
    private MediaSelection selection = new MediaSelection();
    private LocalMedia current = EmptyLocalMedia.getInstance();

    public LocalMediaList(RecordStorage storage) {
        this.storage = storage;
    }

    public final MediaQueue getQueue() {
        return media;
    }

    /**
     * The media last added.
     */
    public final LocalMedia getCurrent() {
        return current;
    }

    public final int indexOf(LocalMedia item) {
        return media.indexOf(item);
    }

    public final void add(LocalMedia item) {
        media.enqueue(item);
        current = item;
    }

    /**
     * Adds a media for each URL not yet listed.
     */
    public final void addAll(Vector urls) {
        for (int i = 0; i < urls.size(); i++) {
            if (!contains((String) urls.elementAt(i))) {
                add(new LocalMedia((String) urls.elementAt(i)));
            }
        }
    }

    public final void remove(LocalMedia item) {
        media.remove(item);
    }

    public final boolean contains(String url) {
        return !getMedia(url).isPlaceholder();
    }

    /**
     * The listed media of that URL, or the empty media.
     */
    public final LocalMedia getMedia(String url) {
        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).getText().equals(url)) {
                return media.get(i);
            }
        }
        return EmptyLocalMedia.getInstance();
    }

    /**
     * The listed media of that URL; one not listed yet is read from storage (size and date) and
     * added.
     */
    public final LocalMedia loadMedia(String url) {
        LocalMedia item = getMedia(url);
        if (item.isPlaceholder()) {
            item = new LocalMedia(url);
            item.setTotal(storage.getCount(url));
            item.setStyle(DateValue.fromMillis(storage.getTimestamp(url)));
            add(item);
        }
        return item;
    }

    /**
     * The URLs of every media file in storage.
     */
    public final Vector getSupportedMediaTypes() {
        return storage.list(MediaTypeResolver.SUPPORTED_EXTENSIONS);
    }

    public final MediaFilter getFilter() {
        return selection;
    }

    /**
     * The files at these URLs become the selection, replacing the last one.
     */
    public final void setFilter(String[] urls) {
        selection = new MediaSelection();
        for (int i = 0; i < urls.length; i++) {
            selection.add(loadMedia(urls[i]));
        }
    }

    /**
     * "name" sorts by file name, "type" by mime type then name, anything else newest first.
     */
    public final void applySort(String sort) {
        if ("name".equals(sort)) {
            QuickSort.sort(media, new NameComparator(false));
        } else if ("type".equals(sort)) {
            QuickSort.sort(media, new CategoryComparator());
        } else {
            QuickSort.sort(media, new VersionComparator(true));
        }
    }
}
