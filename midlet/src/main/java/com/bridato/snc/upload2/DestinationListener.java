/*
 * UploadListener that acts on three upload event codes. Code 2 stores the destination as a dated
 * ItemInfo in the upload's history group, sets that group as the upload's source, sends the UI to
 * the locker and saves the history. Code 5 shows a localised failure message and marks that
 * destination's status entry -2. Code 6 copies the result's upload offset into the group's status
 * and saves. Every call, whatever the code, ends by firing a refresh of the media list layout.
 */
package com.bridato.snc.upload2;

import com.bridato.snc.a.date.DateFactory;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.upload.ItemGroup;
import com.bridato.snc.upload.ItemInfo;
import com.bridato.snc.upload.UploadItem;

/**
 * Ensures destination information is filled out correctly when the 'Send
 * Destinations' action is executed.
  */

public final class DestinationListener implements UploadListener {

    private UploadHistory uploadStore;
    private com.bridato.snc.upload.UploadManager destinations;

    public DestinationListener(com.bridato.snc.upload.UploadManager destinations, UploadHistory uploadStore) {
        this.destinations = destinations;
        this.uploadStore = uploadStore;
    }

    public final void onUploadEvent(LocalMedia upload, int event, Object data) {
        if (event == 2) {
            ItemGroup group = uploadStore.getOrCreateUploadInfo(upload);
            // represent the destination as data in the item summary and desc.
            UploadItem location = toDestination(data);
            ItemInfo info = new ItemInfo();
            info.setStyle(DateFactory.getToday());
            info.setSummary(location.getKey());
            info.setDescription(location.getDescription());
            group.addItem(info);
            upload.setSource(group);
            EventBus.dispatch(new Event("EVENT_GO_TO_LOCKER", "LOCKER"));
            uploadStore.saveHistory();
        } else if (event == 5) {
            EventBus.fire("EVENT_LAYOUT_LOCAL_MEDIA");
            EventBus.dispatch(new Event("SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND",
                    Localisation.translateFormat("upload.destination.failed", new String [] {toDestination(data).getName()})));
            // The destination entry is marked failed (-2).
            upload.getStatus().getEntry(data.toString()).setStatus(-2);
        } else if (event == 6) {
            ItemGroup group = uploadStore.getOrCreateUploadInfo(upload);
            group.setStatus(upload.getStatus().getResult().getUploadOffset());
            uploadStore.saveHistory();
        }
        EventBus.fire("EVENT_LAYOUT_LOCAL_MEDIA_LIST");
    }

    /**
     * Looks up the destination by the string form of the event data, so data must not be null.
     * Code 5 uses the same string as the key for its status entry.
     */
    private UploadItem toDestination(Object data) {
        return destinations.getItem(data.toString());
    }
}
