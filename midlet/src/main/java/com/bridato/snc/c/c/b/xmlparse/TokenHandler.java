package com.bridato.snc.c.c.b.xmlparse;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.upload.UploadManager;

/**
 * Reads a registration reply: the sngtoken element is the user id the gateway paths use.
 */
public class TokenHandler extends XmlHandler {

    private UploadManager registry;

    public TokenHandler(UploadManager registry) {
        this.registry = registry;
    }

    public final void parseResponse(String xml) {
        XmlUtils.parseString(xml, this);
    }

    public void onEndElement(String tagName) {
        if (tagName.equals("sngtoken")) {
            registry.setTag(getText());
        }
    }
}
