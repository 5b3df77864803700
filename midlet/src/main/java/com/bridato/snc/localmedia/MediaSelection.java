package com.bridato.snc.localmedia;

import com.bridato.snc.sync.state.ItemInfo;
import com.bridato.snc.upload.UploadItem;

import java.util.Vector;

/**
 * The media handed to the application to upload (the camera's files). It is done once empty.
 */
public final class MediaSelection implements MediaFilter {
    private Vector items = new Vector();

    void add(LocalMedia item) {
        items.addElement(item);
    }

    public int size() {
        return items.size();
    }

    public LocalMedia getItem(int i) {
        return (LocalMedia) items.elementAt(i);
    }

    /**
     * An item that already has the destination keeps its entry.
     */
    public void apply(UploadItem destination) {
        for (int i = 0; i < items.size(); i++) {
            if (!getItem(i).getStatus().hasEntry(destination.getKey())) {
                getItem(i).getStatus().putEntry(destination.getKey(), new ItemInfo());
            }
        }
    }

    public boolean isDone() {
        return items.isEmpty();
    }

    public void reset() {
        items.removeAllElements();
    }
}
