/*
 * Per-entry flags and text attributes for one item in a RetryState. Booleans and status are plain
 * fields. Folder, title, description and batch id live in one Hashtable under fixed string keys,
 * and reads of an absent key give an empty string instead of null.
 */
package com.bridato.snc.sync.state;

import java.util.Hashtable;

public class ItemInfo {
    /**
     * Package-private so RetryState.isAllFailed can read it directly; it compares this value with
     * -2.
     */
    int status;
    private boolean selected;
    private boolean pinned;
    private boolean shared;
    /**
     * Hashtable rejects null values, so passing null to setFolder, setTitle, setDescription or
     * setBatchId throws NullPointerException.
     */
    private Hashtable attributes = new Hashtable();
    private boolean loaded;

    public final void markLoaded(boolean value) {
        this.loaded = value;
    }

    public final String getFolder() {
        return this.getAttribute("folder");
    }

    /**
     * A missing key yields "" rather than null, so callers can compare the result without a null
     * check.
     */
    private String getAttribute(String key) {
        if (this.attributes.containsKey(key)) {
            return (String) this.attributes.get(key);
        } else {
            return "";
        }
    }

    public final void setFolder(String folder) {
        this.attributes.put("folder", folder);
    }

    public final void setTitle(String title) {
        this.attributes.put("title", title);
    }

    public final void setDescription(String description) {
        this.attributes.put("description", description);
    }

    public final String getTitle() {
        return this.getAttribute("title");
    }

    public final String getDescription() {
        return this.getAttribute("description");
    }

    /**
     * Both presence and a non-empty value are required; a folder stored as "" counts as no folder.
     */
    public final boolean hasFolder() {
        return this.attributes.containsKey("folder") && !this.getAttribute("folder").equals("");
    }

    public final String getBatchId() {
        return this.getAttribute("batchId");
    }

    public final void setBatchId(String batchId) {
        this.attributes.put("batchId", batchId);
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isPinned() {
        return this.pinned;
    }

    /**
     * Unlike hasFolder this only checks presence, so a batch id stored as "" still returns true.
     */
    public final boolean hasBatchId() {
        return this.attributes.containsKey("batchId");
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final boolean isShared() {
        return this.shared;
    }

    public final void setShared(boolean isShared) {
        this.shared = isShared;
    }

    public final String getTags() {
        return this.getAttribute("tags");
    }
}
