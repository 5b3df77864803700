/*
 * Holds the description, title and tags strings, all starting empty. UploadItem reads and writes
 * them directly through the package-private fields.
 */
package com.bridato.snc.upload;

import com.bridato.snc.ui.image.BlankImage;

public final class MetadataFields {
    String description;
    String title;
    String tags;

    /**
     * Default constructor
     */
    public MetadataFields() {
        description = "";
        title = "";
        tags = "";
        BlankImage.getInstance();
    }

    public final String getDescription() {
        return description;
    }
}
