/*
 * Accepts seven upload field values in its constructor and stores none of them.
 */
package com.bridato.snc.upload;

public final class UploadEntry {

    public UploadEntry(String tag, String name, int count, String title, String description, String sharing, boolean selected) {
    }
}
