package com.bridato.snc.c.c.b.xmlparse;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.upload.UploadManager;

/**
 * Reads the social-network metadata, &lt;snMetadata&gt;&lt;sns id="PV"&gt;&lt;name/&gt;&lt;feature
 * featureId featureValue/&gt;&lt;/sns&gt;, into the registry's networks of the same id.
 */
public final class SnConfigHandler extends XmlHandler {

    private UploadManager registry;
    private UploadItem current;

    public final void parse(String xml, UploadManager registry) {
        this.registry = registry;
        XmlUtils.parseString(xml, this);
    }

    public final void onStartElement(String tagName) {
        super.onStartElement(tagName);
        if (tagName.equals("sns")) {
            String id = XmlUtils.getString(this, "id", "");
            current = registry.hasItem(id) ? registry.getItem(id) : null;
        } else if (tagName.equals("feature") && current != null) {
            current.addFlag(XmlUtils.getString(this, "featureId", ""), XmlUtils.getString(this, "featureValue", "true"));
        }
    }

    public final void onEndElement(String tagName) {
        if (tagName.equals("sns")) {
            current = null;
        } else if (tagName.equals("name") && current != null) {
            current.setName(getText());
        }
    }
}
