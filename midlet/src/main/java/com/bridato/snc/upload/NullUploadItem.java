/*
 * An UploadItem with key "null" that lookups return when a key is missing. It overrides nothing,
 * so values set on the shared instance stay on it.
 */
package com.bridato.snc.upload;

public final class NullUploadItem extends UploadItem {

    private static NullUploadItem instance = null;

    /**
     * Default constructor
     */
    public NullUploadItem() {
        super("null");
    }

    public static NullUploadItem getInstance() {
        if (instance == null)
            instance = new NullUploadItem();
        return instance;
    }
}
