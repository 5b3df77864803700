/*
 * Keeps per-file upload records (ItemGroup) in a table keyed by name, saves them as XML in record
 * storage, reads them back and ties them to the media list. loadHistory runs the stored XML
 * through UploadHistoryParser, which hands each parsed record to mergeUploadInfo; saveHistory
 * writes the whole table back out. requeueDeleted and syncQueue then attach each record to its
 * list entry, adding entries for names the list lacks. getOrCreateUploadInfo is the path
 * UploadManager2 uses to give a new upload its record.
 */
package com.bridato.snc.upload2;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;
import com.bridato.snc.upload.ItemGroup;
import com.bridato.snc.upload.ItemInfo;
import com.bridato.snc.upload.NullItem;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.a.xml.XmlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UploadHistory {
    /**
     * Name to upload record; mergeUploadInfo keys by the group's title and getOrCreateUploadInfo
     * by file.getText().
     */
    private Hashtable uploadsByName = new Hashtable();
    private LocalMediaList queue;
    private RecordStorage storage;
    private UploadFileFinder uploadResolver;

    public UploadHistory(RecordStorage storage, LocalMediaList queue) {
        this.storage = storage;
        this.queue = queue;
        this.uploadResolver = new UploadFileFinder();
    }

    public void mergeUploadInfo(ItemGroup group) {
        // A record whose name is already present only adds its events to the existing one when the
        // size (getStatus) also matches; otherwise the incoming record is dropped and the existing
        // one kept.
        if(this.uploadsByName.containsKey(group.getTitle())) {
            ItemGroup existingItem = (ItemGroup)this.uploadsByName.get(group.getTitle());
            if(group.getTitle().equals(existingItem.getTitle()) && group.getStatus() == existingItem.getStatus()) {
                for(int i = 0; i < group.size(); ++i) {
                    existingItem.addItem(group.getItem(i));
                }
            }
        } else {
            this.uploadsByName.put(group.getTitle(), group);
        }

    }

    public void saveHistory() {
        UploadHistoryParser handler = new UploadHistoryParser(this);
        Enumeration states = this.uploadsByName.elements();
        StringBuffer buffer = new StringBuffer();
        buffer.append("<uploads>");

        while(states.hasMoreElements()) {
            ItemGroup state = (ItemGroup)states.nextElement();
            // Each record becomes an upload element with name, fileUploadId (subtitle) and size
            // (status), plus one event element per event; UploadHistoryParser reads these same
            // attribute names back.
            buffer.append("<upload name=\"").append(escapeXml(state.getTitle())).append("\" fileUploadId=\"").append(escapeXml(state.getSubtitle())).append("\" size=\"").append(state.getStatus()).append("\">");

            for(int i = 0; i < state.size(); ++i) {
                ItemInfo event = state.getItem(i);
                buffer.append("<event sns=\"").append(escapeXml(event.getSummary())).append("\" userId=\"").append(escapeXml(event.getDescription())).append("\" timeTaken=\"").append(escapeXml(event.getName())).append("\" uploadDate=\"").append(event.getStyle().toIsoString()).append("\"/>");
            }

            buffer.append("</upload>");
        }

        buffer.append("</uploads>");
        // The whole file is rewritten on each save, and getBytes with no charset uses the platform
        // default encoding.
        this.storage.write("uploadhistory.xml", buffer.toString().getBytes());
    }

    /**
     * Escapes the five XML special characters so values fit in double-quoted attributes; e.g. a&"b
     * becomes a&amp;&quot;b. A null value becomes the text "null" through String.valueOf.
     */
    static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuffer out = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if(c == '&') {
                out.append("&amp;");
            } else if(c == '<') {
                out.append("&lt;");
            } else if(c == '>') {
                out.append("&gt;");
            } else if(c == '"') {
                out.append("&quot;");
            } else if(c == '\'') {
                out.append("&apos;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public void loadHistory() {
        // With no saved file the table is left as it is.
        if(this.storage.exists("uploadhistory.xml")) {
            XmlUtils.parse(this.storage.openStream("uploadhistory.xml"), new UploadHistoryParser(this));
        }

    }

    // Files that are gone from the device are put back into the list as placeholders for their upload history
    public void requeueDeleted() {
        Enumeration states = this.uploadsByName.keys();

        while(states.hasMoreElements()) {
            String e = (String)states.nextElement();
            int i = ((ItemGroup)this.uploadsByName.get(e)).getStatus();
            // The finder matches on both name and the recorded size.
            LocalMedia media = this.uploadResolver.findFile(this.queue, e, i);
            // A placeholder from the finder means no matching file, so a new entry is built from
            // the record alone.
            if(media.isPlaceholder()) {
                ItemGroup group = (ItemGroup)this.uploadsByName.get(e);
                LocalMedia file = new LocalMedia(group.getTitle());
                file.setSource(group);
                // The rebuilt entry takes its name, size and date from the record, the date from
                // its first event.
                file.setTotal(group.getStatus());
                file.setStyle(group.getItem(0).getStyle());
                Picture.fromImage(ImageUtils.loadCached("/icons/deletedUploaded.png"));
                this.queue.add(file);
            } else {
                // A matching file just gets the record attached as its source.
                media.setSource((ItemGroup)this.uploadsByName.get(e));
            }
        }

    }

    /**
     * Keyed by file.getText(), so repeated calls for the same key return the same group.
     */
    public ItemGroup getOrCreateUploadInfo(LocalMedia file) {
        if(!this.uploadsByName.containsKey(file.getText())) {
            this.uploadsByName.put(file.getText(), new ItemGroup(file));
        }

        return (ItemGroup)this.uploadsByName.get(file.getText());
    }

    /**
     * Adds an entry for every record name the list lacks, then attaches each added entry to its
     * record.
     */
    public void syncQueue() {
        Enumeration empty = this.uploadsByName.elements();
        Vector enqueueKeys = new Vector();

        while(empty.hasMoreElements()) {
            ItemGroup key = (ItemGroup)empty.nextElement();
            if(!this.queue.contains(key.getTitle())) {
                enqueueKeys.addElement(key.getTitle());
            }
        }

        // The names are added in one call, and getMedia then fetches the entries the list built
        // for them.
        this.queue.addAll(enqueueKeys);

        for(int i = 0; i < enqueueKeys.size(); ++i) {
            String name = (String)enqueueKeys.elementAt(i);
            LocalMedia f = this.queue.getMedia(name);
            // The containsKey check falls back to the shared NullItem when a name has no record.
            f.setSource(this.uploadsByName.containsKey(name)?(ItemGroup)this.uploadsByName.get(name): NullItem.getInstance());
        }

    }
}
