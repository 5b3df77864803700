package com.bridato.snc.tmo.auth;

import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.c.c.b.xmlparse.TokenHandler;
import com.bridato.snc.upload.UploadManager;

/**
 * A handler for parsing the authData node in a response.
 */
public final class AuthDataHandler extends TokenHandler {
    private String authKey = "";

    /**
     * Constructor.
     * @param uploadManager The upload manager.
     */
    public AuthDataHandler(UploadManager uploadManager) {
        super(uploadManager);
    }

    /**
     * Reads the key attribute of the authData node.
     * @param tagName The node tag name.
     */
    public final void onStartElement(String tagName) {
        super.onStartElement(tagName);
        if (tagName.equals("authData")) {
            // The key is an attribute, so it is read on the start tag; the text is only complete
            // at the end tag.
            authKey = XmlUtils.getString(this, "key", "");
        }
    }

    /**
     * Stores the auth data value under its key in the settings store.
     * @param tagName The node tag name.
     */
    public final void onEndElement(String tagName) {
        super.onEndElement(tagName);
        if (tagName.equals("authData")) {
            // An authData node without a key attribute is stored under the empty key and
            // overwrites any earlier value there.
            SettingsStore.put(authKey, getText());
        }
    }
}
