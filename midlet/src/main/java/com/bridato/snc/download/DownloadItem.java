/*
 * Holds one download's state: source href, sns, length, eTag, local path, mime type, media id,
 * group id and a progress total. String fields start empty rather than null, so callers can
 * compare them with equals. Two items are equal when their hrefs match, and DownloadQueue relies
 * on that to skip duplicates and to find entries to remove.
 */
package com.bridato.snc.download;

import com.bridato.snc.localmedia.MediaTypeResolver;
import com.bridato.snc.a.date.PlaceholderDate;

public class DownloadItem {
    private String href;
    private String sns;
    private long contentLength;    
    private String eTag;
    private String downloadPath;
    private String mimeType;
    private String mediaId;
    private String groupId;
    /** The extension for files that still need to be downloaded */
    public static final String PART_EXTENSION = ".part";
    /**
     * Running total, increased by addProgress.
     */
    private int progress;

    public DownloadItem() {
        href = "";
        eTag = "";
        downloadPath = "";
        sns = "";
        mediaId = "";
        groupId = "";
        mimeType = "";
        progress = 0;
        PlaceholderDate.getInstance();
    }

    public final String getDownloadPath() {
        return downloadPath;
    }

    public final void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public final String getSns() {
        return sns;
    }

    public final void setSns(String sns) {
        this.sns = sns;
    }

    public final long getContentLength() {
        return contentLength;
    }

    public final void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public final String getETag() {
        return eTag;
    }

    public final void setETag(String eTag) {
        this.eTag = eTag;
    }

    public final String getHref() {
        return href;
    }

    public final void setHref(String href) {
        this.href = href;
    }

    public final String getMimeType() {
        return mimeType;
    }

    /**
     * Maps the stored mime type to a file extension through MediaTypeResolver; DownloadManager
     * appends the result after a dot when naming finished files.
     */
    final String getMimeTypeName() {
        MediaTypeResolver resolver = MediaTypeResolver.getInstance();
        return resolver.getExtension(this.mimeType);
    }

    /**
     * Matching is by href alone, so items with the same href but different paths or eTags count as
     * equal; a null argument fails the instanceof test and gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof DownloadItem && href.equals(((DownloadItem) o).href)) {
            return true;
        }
        return false;
    }

    /**
     * DownloadWorker treats a non-empty eTag as the cue to resume rather than start a fresh
     * download; a null eTag would throw here, since setETag accepts null.
     */
    public final boolean hasETag() {
        if (!eTag.equals("")) {
            return true;
        }
        return false;
    }

    public final void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Adds p with no bounds check, so a negative value lowers the total.
     */
    public final void addProgress(int p) {
        this.progress += p;
    }

}
