/*
 * Mutable holder filled in by setters. String fields start as empty strings, the int fields start
 * at zero, and PageRange parts keep the order in which addItem receives them. Every method except
 * isEmpty is final, so a subclass can change only how emptiness is reported. hasItems and
 * getItemCount look at the parts, while isEmpty only tells the shared empty instance apart from
 * real lists.
 */
package com.bridato.snc.sync.model;

import java.util.Vector;

/**
 * The server state of one upload: its id, title, edit-media and ack hrefs, etag, upload offset and
 * PageRange parts; EmptyItemList overrides isEmpty.
 */
public class ItemList {
    private String uploadId = "";
    private String title = "";
    private String editMediaHref = "";
    /**
     * Raw Vector of PageRange objects; addItem is the only method here that adds to it, and none
     * removes from it.
     */
    private Vector items = new Vector();
    private int etag;
    private String ackHref = "";
    private int uploadOffset;

    public final String getUploadId() {
        return uploadId;
    }

    public final String getTitle() {
        return title;
    }

    public final void setUploadId(String value) {
        this.uploadId = value;
    }

    public final void setTitle(String value) {
        this.title = value;
    }

    public final void addItem(PageRange item) {
        items.addElement(item);
    }

    public final PageRange getItem(int index) {
        // The cast assumes only PageRange objects were added; an index outside 0 to
        // getItemCount()-1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (PageRange)items.elementAt(index);
    }

    public final String getEditMediaHref() {
        return editMediaHref;
    }

    public final void setEditMediaHref(String value) {
        this.editMediaHref = value;
    }

    /**
     * A plain ItemList with no parts gives hasItems false but isEmpty false, so the two checks are
     * not interchangeable.
     */
    public final boolean hasItems() {
        return items.size() > 0;
    }

    public boolean isEmpty() {
        return false;
    }

    public final int getEtag() {
        return etag;
    }

    /**
     * Same value as getEditMediaHref.
     */
    public final String getCursorValue() {
        return this.editMediaHref;
    }

    public final void setEtag(int value) {
        this.etag = value;
    }

    public final String getAckHref() {
        return this.ackHref;
    }

    public final void setAckHref(String value) {
        this.ackHref = value;
    }

    public final int getUploadOffset() {
        return this.uploadOffset;
    }

    public final void setUploadOffset(int value) {
        this.uploadOffset = value;
    }

    public final int getItemCount() {
        return items.size();
    }
}
