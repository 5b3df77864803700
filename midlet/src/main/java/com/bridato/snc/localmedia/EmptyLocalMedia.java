package com.bridato.snc.localmedia;

/**
 * The shared media that stands for "no file": lookups that find nothing return it.
 */
public final class EmptyLocalMedia extends LocalMedia {
    private static EmptyLocalMedia instance;

    private EmptyLocalMedia() {
        super("");
    }

    public static EmptyLocalMedia getInstance() {
        if (instance == null) {
            instance = new EmptyLocalMedia();
        }
        return instance;
    }

    public boolean isPlaceholder() {
        return true;
    }
}
