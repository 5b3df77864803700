package com.bridato.snc.upload;

/**
 * The element read back from outside a list's range: empty text, no category.
 */
public final class NullAtomElement extends AtomElement {

    private static AtomElement instance = null;

    public static AtomElement getInstance() {
        if (instance == null)
            instance = new NullAtomElement();
        return instance;
    }
}
