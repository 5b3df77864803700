/*
 * Turns the XML reply to an upload request into an ItemList. A link with rel "related" becomes a
 * PageRange with its href, length, byte range and version; a link with rel "edit-media" sets the
 * edit href. The id and title elements set the upload id and title. parse starts a new ItemList on
 * each call, so results do not carry over between responses.
 */
package com.bridato.snc.upload3;

import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.sync.model.PageRange;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

import java.io.InputStream;
import java.util.Vector;

/**
 * Parser for upload response
 * 
 */
public final class UploadResponseParser extends XmlHandler {
    private ItemList uploadResult;

    public final ItemList parse(InputStream is) {
        uploadResult = new ItemList();
        XmlUtils.parse(is, this);
        return uploadResult;
    }

    // <link id="id1" rel="related" href="..." length="123" sng:range="bytes
    // 0-0/0">
    public final void onStartElement(String elementName) {
        if (elementName.equals("link")) {
            if (XmlUtils.getString(this, "rel", "").equals("related")) {
                String href = XmlUtils.getString(this, "href", "");
                int length = XmlUtils.getInt(this, "length", 0);
                String range = XmlUtils.getString(this, "sng:range", "");
                // Both ends come from the sng:range attribute, e.g. "bytes 0-0/0" gives 0 and 0;
                // parseRange is called even when the attribute is absent, with an empty string.
                int from = parseRange(true, range);
                int to = parseRange(false, range);
                PageRange page = new PageRange(href, length, from, to);
                // sng:version defaults to -1 when absent and is stored as the page state.
                page.setState(XmlUtils.getInt(this, "sng:version", -1));
                uploadResult.addItem(page);
            }
        }
        if (elementName.equals("link")) {
            if (XmlUtils.getString(this, "rel", "").equals("edit-media")) {
                uploadResult.setEditMediaHref(XmlUtils.getString(this, "href", ""));
            }
        }
        
    }

    /**
     * Takes the second space-separated word, drops everything from "/" on and splits at "-":
     * "bytes 100-199/500" gives "100-199/500", then "100-199", then 100 for from and 199 for to. A
     * part with no "/" throws StringIndexOutOfBoundsException, and so does from when there is no
     * "-".
     */
    private static int parseRange(boolean from, String range) {
        Vector parts = StringUtils.split(range, " ");
        String part = (String) parts.elementAt(1);
        int seperator = part.indexOf("/");
        part = part.substring(0, seperator);
        seperator = part.indexOf("-");
        part = from ? part.substring(0, seperator) : part.substring(seperator + 1, part.length());
        return Integer.parseInt(part);
    }

    /**
     * id sets the upload id and title sets the title; other closing elements are ignored.
     */
    public final void onEndElement(String elementName) {
        if (elementName.equals("id")) {
            uploadResult.setUploadId(getText());
        } else if (elementName.equals("title")) {
            uploadResult.setTitle(getText());
            }
    }
}
