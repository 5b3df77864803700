/*
 * Holds a media entry's mime type, read back through getCategory, and a title kept in a
 * DownloadTitle that getName and setDetail share; isEmpty and isPending both report false, so
 * MediaList stores such entries once fetched.
 */
package com.bridato.snc.media.cache;

import com.bridato.snc.upload.AtomElement;
import com.bridato.snc.download.DownloadTitle;
import com.bridato.snc.a.date.PlaceholderDate;
import com.bridato.snc.ui.image.BlankImage;

/**
 * Media entry whose equality compares getText() only.
 */
public class MediaItem extends AtomElement {
    private String mimeType;
    /**
     * Created once in the constructor and never replaced, so getName and setDetail can use it
     * directly.
     */
    private DownloadTitle metadata;

    /**
     * getCategory returns "" until setMimeType is called.
     */
    public MediaItem() {
        BlankImage.getInstance();
        BlankImage.getInstance();
        this.mimeType = "";
        new MediaItemStub();
        this.metadata = new DownloadTitle();
        PlaceholderDate.getInstance();
    }

    public final String getName() {
        return this.metadata.getTitle();
    }

    public final void setDetail(String detail) {
        this.metadata.setTitle(detail);
    }

    public final String getCategory() {
        return this.mimeType;
    }

    public final void setMimeType(String myMimeType) {
        // Only "video/3gp" is rewritten; every other value, including null, is stored as given.
        if ("video/3gp".equals(myMimeType)) {
            myMimeType = "video/3gpp";
        }
        this.mimeType = myMimeType;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isPending() {
        return false;
    }

    public boolean equals(Object object) {
        // instanceof gives false for null or other types; the other item's getText must not return
        // null, or equals throws.
        return (object instanceof MediaItem) && ((MediaItem) object).getText().equals(getText());
    }
}
