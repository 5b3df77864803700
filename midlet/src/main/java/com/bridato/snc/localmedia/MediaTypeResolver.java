package com.bridato.snc.localmedia;

/**
 * Maps file extensions to mime types and back. The first extension listed for a type is the one
 * getExtension gives.
 */
public final class MediaTypeResolver {
    private static MediaTypeResolver instance;

    /** The extensions of the media the phone keeps, as the comma-separated list FileLister takes. */
    static final String SUPPORTED_EXTENSIONS = "jpg,jpeg,png,gif,3gp,mp4,amr";

    private static final String[] EXTENSIONS = { "jpg", "jpeg", "png", "gif", "3gp", "mp4", "amr" };
    private static final String[] TYPES = { "image/jpeg", "image/jpeg", "image/png", "image/gif", "video/3gpp", "video/mp4", "audio/amr" };

    public static MediaTypeResolver getInstance() {
        if (instance == null) {
            instance = new MediaTypeResolver();
        }
        return instance;
    }

    /**
     * Case is ignored; an unknown extension gives "application/octet-stream".
     */
    public String getContentType(String extension) {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equalsIgnoreCase(extension)) {
                return TYPES[i];
            }
        }
        return "application/octet-stream";
    }

    /**
     * An unknown type gives "bin".
     */
    public String getExtension(String contentType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(contentType)) {
                return EXTENSIONS[i];
            }
        }
        return "bin";
    }

    public boolean isImage(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public boolean isVideo(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }
}
