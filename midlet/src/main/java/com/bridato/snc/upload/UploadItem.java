/*
 * One upload, identified by its key, with transfer progress in bytes, a priority that
 * SortedMetaList orders by, a date style, metadata text in a MetadataFields, per-aspect flag lists
 * and login details. Flags map an aspect name to a Vector of strings. addFlag appends to that
 * Vector and isFlagSet tests it for "true", and buildMetadata uses isFlagSet to choose which
 * metadata parts apply to a media type. setUid also writes the static UploadManager.userUid, so
 * the uid set last on any item is the one shared program-wide.
 */
package com.bridato.snc.upload;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.app.localmedia.metadata.UploadMetadata;
import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;

import java.util.Hashtable;
import java.util.Vector;

public class UploadItem {
    private long bytesSent;

    private long bytesTotal;

    private int priority;
    String key;
    private String name;
    /**
     * Maps each aspect name to a Vector of string values. ItemTable.putItem may replace this
     * table, by reference, with another item's table.
     */
    Hashtable flags;
    private DateValue style;
    private MetadataFields fields;

    private FilterList tagList;

    /**
     * Package-private so that UploadManager can set and filter it directly.
     */
    boolean selected;

    private String username = "";
    private String password = "";
    private String uid = "";
    private int state;

    public void setPriority(int i) {
        this.priority = i;
    }

    public UploadItem(String key) {
        selected = false;
        flags = new Hashtable();
        style = PlaceholderDate.getInstance();
        fields = new MetadataFields();
        // Constructing an item runs five translation lookups, so the translations must hold those
        // upload field keys or this constructor throws.
        new UploadFieldRegistry();

        name = "";
        bytesSent = 0;
        bytesTotal = 0;
        priority = 0;

        tagList = new FilterList();

        this.key = key;
    }


    public final boolean isSelected() {
        return selected;
    }

    public final void setKey(String s) {
        this.key = s;
    }

    /**
     * Creates the list on first use and then appends, keeping duplicates, so addFlag("a", "true")
     * twice leaves ["true", "true"]. The put stores a newly created list; for an existing list it
     * rewrites the same reference.
     */
    public final void addFlag(String aspect, String flag) {
        Vector flags = new Vector();
        if (this.flags.containsKey(aspect))
            flags = ((Vector) this.flags.get(aspect));
        flags.addElement(flag);
        this.flags.put(aspect, flags);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getKey() {
        return key;
    }


    public final String getDescription() {
        return fields.description;
    }

    public final void setDescription(String description) {
        fields.description = description;
    }

    public final String getTitle() {
        return fields.title;
    }

    public final void setTitle(String title) {
        fields.title = title;
    }

    public final String getTags() {
        return fields.tags;
    }

    public final void setTags(String tags) {
        fields.tags = tags;
    }

    /**
     * Matches the exact string "true" with equals, so "TRUE" or "yes" in the list does not count.
     * An unknown key gives false.
     */
    public final boolean isFlagSet(String key) {
        if (flags.containsKey(key)) {
            Vector t = (Vector) flags.get(key);
            if (t.contains("true"))
                return true;
        }
        return false;

    }

    /**
     * Returns the live table, so changes made through it affect this item.
     */
    public final Hashtable getFlags() {
        return flags;
    }

    public final MetadataFields getFields() {
        return fields;
    }

    /**
     * Identity is the key only, and a null key throws NullPointerException.
     */
    public boolean equals(Object o) {
        if (o instanceof UploadItem)
            return ((UploadItem) o).key.equals(key);
        return false;
    }

    public final void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public final long getBytesSent() {
        return bytesSent;
    }

    public final void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public final long getBytesTotal() {
        return bytesTotal;
    }

    public final DateValue getStyle() {
        return style;
    }

    public final void setStyle(DateValue d) {
        this.style = d;
    }

    /**
     * The media type is tested movie first, then image, then audio, so only the first match picks
     * the flag keys. When none matches, only the name is set, and that name comes from the
     * LocalMedia rather than from this item.
     */
    public final UploadMetadata buildMetadata(LocalMedia item) {
        UploadMetadata metadata = new UploadMetadata();
        if (item.isMovie()) {
            metadata.setDescription(isFlagSet(VIDEO_DESCRIPTION_UPLOAD));
            metadata.setTitle(isFlagSet(VIDEO_TITLE_UPLOAD));
            metadata.setTags(isFlagSet(VIDEO_TAGS_UPLOAD));
        }
        else if (item.isImage()) {
            metadata.setDescription(isFlagSet(IMAGE_DESCRIPTION_UPLOAD));
            metadata.setTitle(isFlagSet(IMAGE_TITLE_UPLOAD));
            metadata.setTags(isFlagSet(IMAGE_TAGS_UPLOAD));
        }
        else if (item.isAudio()) {
            metadata.setDescription(isFlagSet(AUDIO_DESCRIPTION_UPLOAD));
            metadata.setTitle(isFlagSet(AUDIO_TITLE_UPLOAD));
            metadata.setTags(isFlagSet(AUDIO_TAGS_UPLOAD));
        }
        metadata.setName(item.getName());
        return metadata;
    }

    private static final String VIDEO_DESCRIPTION_UPLOAD = "video.metadata.description.upload";
    private static final String VIDEO_TITLE_UPLOAD = "video.metadata.title.upload";
    private static final String VIDEO_TAGS_UPLOAD = "video.metadata.tags.upload";
    private static final String IMAGE_DESCRIPTION_UPLOAD = "image.metadata.description.upload";
    private static final String IMAGE_TITLE_UPLOAD = "image.metadata.title.upload";
    private static final String IMAGE_TAGS_UPLOAD = "image.metadata.tags.upload";
    private static final String AUDIO_DESCRIPTION_UPLOAD = "audio.metadata.description.upload";
    private static final String AUDIO_TITLE_UPLOAD = "audio.metadata.title.upload";
    private static final String AUDIO_TAGS_UPLOAD = "audio.metadata.tags.upload";

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    // The uid the server gave at login; requests send it back as x-bridato-user-uid.
    public final void setUid(String uid) {
        this.uid = uid;
        UploadManager.userUid = uid;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getPriority() {
        return priority;
    }

    public final FilterList getTagList() {
        return tagList;
    }

    public String toString() {
        return name;
    }
}
