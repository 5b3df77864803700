/*
 * Event-driven XML handler that rebuilds upload records from the history file written by
 * UploadHistory.saveHistory. An upload start element creates a record from its attributes and each
 * event start element creates an event. The event end element adds that event to the current
 * record, and the upload end element passes the finished record to mergeUploadInfo. Events
 * therefore join whichever upload element encloses them.
 */
package com.bridato.snc.upload2;

import com.bridato.snc.upload.ItemGroup;
import com.bridato.snc.upload.ItemInfo;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

final class UploadHistoryParser extends XmlHandler {
    private ItemInfo currentEvent;
    private ItemGroup currentUpload;
    private UploadHistory history;

    public UploadHistoryParser(UploadHistory h) {
        this.history = h;
    }

    public void onStartElement(String name) {
        if(name.equals("upload")) {
            this.currentUpload = new ItemGroup();
            this.currentUpload.setTitle(XmlUtils.getString(this, "name", ""));
            this.currentUpload.setSubtitle(XmlUtils.getString(this, "fileUploadId", ""));
            // Missing attributes fall back to empty text and to size 0.
            this.currentUpload.setStatus(XmlUtils.getInt(this, "size", 0));
        } else if(name.equals("event")) {
            this.currentEvent = new ItemInfo();
            // The date is read back with DateValue.parse to match the toIsoString used on save.
            this.currentEvent.setStyle(DateValue.parse(XmlUtils.getString(this, "uploadDate", "")));
            this.currentEvent.setSummary(XmlUtils.getString(this, "sns", ""));
            this.currentEvent.setDescription(XmlUtils.getString(this, "userId", ""));
            this.currentEvent.setName(XmlUtils.getString(this, "timeTaken", ""));
        }

    }

    public void onError(Throwable e) {
        Logger.logError("Exception loading upload history :" + e.getMessage(), e);
    }

    public void onEndElement(String name) {
        if(name.equals("upload")) {
            // Merging rather than storing means a repeated name with the same size adds its events
            // to the record already loaded.
            this.history.mergeUploadInfo(this.currentUpload);
        } else if(name.equals("event")) {
            this.currentUpload.addItem(this.currentEvent);
        }

    }
}
