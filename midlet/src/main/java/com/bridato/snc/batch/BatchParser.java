package com.bridato.snc.batch;

import com.bridato.http.client.ProtocolException;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

/**
 * a parser for batch id
 * 
 */
public final class BatchParser extends XmlHandler {
    private String batchId = "";

    /**
     * parser resource, gets the batch id
     * 
     * @param xml
     *            the resource to be parsed
     * @return the batch id parsed from the record
     */
    public final String parseBatchId(String xml) {
        // Returns the id of the last batch element. It stays "" when there is none, but a later
        // call without one returns the previous id.
        XmlUtils.parseString(xml, this);
        return batchId;
    }

    public final void onStartElement(String elementName) {
        if (elementName.equals("batch")) {
            batchId = XmlUtils.getString(this, "id", "");
        }
    }

    public final void onEndElement(String el) {
    }

    /**
     * Any parse error becomes a TYPE_PARSING ProtocolException with a localised message; the cause
     * is not kept.
     */
    public final void onError(Throwable e) {
        throw new ProtocolException(ProtocolException.TYPE_PARSING, Localisation.translateFormat("upload.batch.error", new String[] {}));
    }
}
