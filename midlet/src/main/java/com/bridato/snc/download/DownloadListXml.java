/*
 * Saves and loads the download queue as XML in the record store under "downloads.xml".
 * writeDownloads serialises the whole queue on every call. The parser callbacks rebuild items one
 * at a time: each child element's text is copied into currentItem when its closing tag arrives,
 * and the closing download tag ends that item and starts a fresh one.
 */
package com.bridato.snc.download;

import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.util.StringUtils;

public final class DownloadListXml extends XmlHandler {
    /**
     * Item being filled while parsing; a new instance replaces it after each closing download tag,
     * so fields do not carry over between entries.
     */
    private DownloadItem currentItem;
    private RecordStorage storage;

    public DownloadListXml(RecordStorage storage) {
        currentItem = new DownloadItem();
        this.storage = storage;
    }

    /**
     * Rewrites "downloads.xml" with the whole queue, replacing what was stored. The href is an
     * escaped attribute and the other fields are child elements, with values written as given.
     */
    public final void writeDownloads(DownloadQueue downloads) {
        StringBuffer xml = new StringBuffer();
        xml.append("<downloads>");
        // Reads through get(i), which locks the queue per call; if another thread shrinks the
        // queue mid-loop, get returns the empty placeholder item instead of throwing.
        for (int i = 0; i < downloads.size(); i++) {
            DownloadItem item = downloads.get(i);
            xml.append("<download href=\"").append(StringUtils.escapeXml(item.getHref())).append("\">");
            xml.append("<eTag>").append(item.getETag()).append("</eTag>");
            xml.append("<sns>").append(item.getSns()).append("</sns>");
            xml.append("<downloadPath>").append(item.getDownloadPath()).append("</downloadPath>");
            xml.append("<contentLength>").append(item.getContentLength()).append("</contentLength>");
            xml.append("<mimeType>").append(item.getMimeType()).append("</mimeType>");
            xml.append("<mediaId>").append(item.getMediaId()).append("</mediaId>");
            // groupId is left out when empty; on reload the item keeps its default empty groupId,
            // so the round trip gives the same value.
            if (!item.getGroupId().equals("")) {
                xml.append("<groupId>").append(item.getGroupId()).append("</groupId>");
            }
            xml.append("</download>");
        }
        xml.append("</downloads>");

        String data = xml.toString();
        // getBytes uses the platform default encoding.
        storage.write("downloads.xml", data.getBytes());
    }

    public final void onStartElement(String el) {
        if (el.equals("download")) {
            // The href comes from the attribute, so it is set at the opening tag, before any child
            // elements are read.
            currentItem.setHref(XmlUtils.getString(this, "href", ""));
        }
    }

    public final void onEndElement(String el) {
        if (el.equals("eTag")) {
            currentItem.setETag(getText());
        }

        if (el.equals("sns")) {
            currentItem.setSns(getText());
        }

        if (el.equals("contentLength")) {
            // Parsed with Integer.parseInt, so the text must be a decimal within int range, or
            // NumberFormatException is thrown.
            currentItem.setContentLength(Integer.parseInt(getText()));
        }

        if (el.equals("downloadPath")) {
            currentItem.setDownloadPath(getText());
        }

        if (el.equals("groupId")) {
            currentItem.setGroupId(getText());
        }

        if (el.equals("mimeType")) {
            currentItem.setMimeType(getText());
        }

        if (el.equals("mediaId")) {
            currentItem.setMediaId(getText());
        }

        if (el.equals("download")) {
            ((DownloadQueue) null).enqueue(currentItem);
            currentItem = new DownloadItem();
        }
    }

    public final void onError(Throwable e) {
        // Logs the failure, then defers to XmlHandler's own error handling.
        Logger.logError("Exception loading downloads", e);
        super.onError(e);
    }
}
