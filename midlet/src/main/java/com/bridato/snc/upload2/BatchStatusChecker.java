/*
 * Polls the server for the batch result of each destination entry of a media item and records it
 * on the entry and the item. execute walks the entry keys, fires event 1 per entry, reads the
 * status from a per-user batch URL, and drops entries that report 1. Afterwards an item with no
 * entries left gets status 5, and one whose remaining entries are all past 0 gets status 6; both
 * fire event 4. cancel and clearCancel toggle a flag checked before and during the loop.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.log.Logger;

import java.util.Vector;

public final class BatchStatusChecker implements UploadAction {
    private ServiceHttpClient client;
    private HttpConnector context;
    private boolean cancelled;

    public BatchStatusChecker(HttpConnector i) {
        this.context = i;
        this.client = new ServiceHttpClient(i, "checkBatchAction");
    }

    public void execute(LocalMedia file, UploadListener listener, UploadManager session) {
        if(this.cancelled) {
            return;
        }

        Vector keys = file.getStatus().listEntryKeys();

        for(int i = 0; i < keys.size(); ++i) {
            if(this.cancelled) {
                return;
            }

            String id = keys.elementAt(i).toString();
            listener.onUploadEvent(file, 1, id);
            // With session tag "t" and batch id "9" the URL is siteRoot + "/sng/user/t/batch/9";
            // the fetched status is stored on the entry before the switch.
            int status = (new BatchStatusChecker2(this.context)).getBatchStatus(this.client.siteRoot() + "/sng/user/" + session.getTag() + "/batch/" + file.getStatus().getEntry(id).getBatchId());
            file.getStatus().getEntry(id).setStatus(status);
            Logger.log("status = " + status);
            // Status -2 fires event 5 but keeps the entry; status 1 fires event 2 and removes it;
            // any other status leaves the entry for a later pass.
            switch(status) {
                case -2:
                    listener.onUploadEvent(file, 5, id);
                    break;
                case 1:
                    listener.onUploadEvent(file, 2, id);
                    file.getStatus().removeEntry(id);
            }
        }

        // Keys are listed again because entries with status 1 were removed inside the loop.
        Vector remaining = file.getStatus().listEntryKeys();
        if(remaining.size() == 0) {
            file.getStatus().setStatus(5);
            listener.onUploadEvent(file, 4, "");
            return;
        }

        // Entries remain but none is still 0, so each ended with a status other than 1 and the
        // item as a whole is marked 6.
        if(!hasPendingItems(file, remaining)) {
            file.getStatus().setStatus(6);
            listener.onUploadEvent(file, 4, "");
        }

    }

    public void cancel() {
        this.cancelled = true;
    }

    // True if any of the given entries is still waiting for a batch result
    private static boolean hasPendingItems(LocalMedia t, Vector keys) {
        for(int i = 0; i < keys.size(); ++i) {
            boolean status = t.getStatus().getEntry((String)keys.elementAt(i)).getStatus() == 0;
            if(status) {
                return true;
            }
        }

        return false;
    }

    public void clearCancel() {
        this.cancelled = false;
    }
}
