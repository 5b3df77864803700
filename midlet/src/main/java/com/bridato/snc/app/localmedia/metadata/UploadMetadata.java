package com.bridato.snc.app.localmedia.metadata;

/**
 * Which metadata a destination takes with an upload of one media type: description, title and
 * tags (sent with the batch), plus the media name.
 */
public final class UploadMetadata {

    private boolean description;
    private boolean title;
    private boolean tags;
    private String name = "";

    public final void setDescription(boolean description) {
        this.description = description;
    }

    public final void setTitle(boolean title) {
        this.title = title;
    }

    public final void setTags(boolean tags) {
        this.tags = tags;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
