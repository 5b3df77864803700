/*
 * Posts the per-destination form fields of one upload to the given URL and stores the batch id
 * named in the response on the item. The file's result supplies the upload id, always sent as
 * fileUid; the item's flags decide whether description, title and tags go in; and the file's group
 * id decides the group token header. The parsed batch id is what BatchStatusChecker later polls.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.UrlUtils;
import com.bridato.snc.sync.state.ItemInfo;
import com.bridato.snc.sync.state.RetryState;
import com.bridato.snc.batch.BatchParser;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.log.Logger;

import java.util.Hashtable;
import java.util.Vector;

public final class DestinationMetadataSender {
    private ServiceHttpClient sender;

    public DestinationMetadataSender(HttpConnector connector) {
        this.sender = new ServiceHttpClient(connector, "sendUploadDestinationForSingleSns");
    }

    public void sendDestinationMetadata(String tag, ItemInfo item, RetryState file) {
        Logger.log("Sending destination metadata. URL ( " + tag + " ), fileId ( " + file + " )");
        Vector params = new Vector();
        String i = file.getResult().getUploadId();
        params.addElement(new String[]{"fileUid", i});
        if(item.isPinned()) {
            params.addElement(new String[]{"description", item.getDescription()});
        }

        String response;
        if(item.isSelected()) {
            params.addElement(new String[]{"title", item.getTitle()});
        }

        if(item.isShared()) {
            response = item.getTags();
            // Tags are sent only when shared and non-empty; an empty tag string adds no field.
            if(!response.equals("")) {
                params.addElement(new String[]{"tag", response});
            }
        }

        // The same params are made into a query twice: with true as the UTF-8 body bytes, and with
        // false as a separate argument to postBytes.
        response = this.sender.postBytes(tag, StringUtils.toUtf8Bytes(UrlUtils.buildQuery(params, true)), UrlUtils.buildQuery(params, false), new Hashtable() {
            {
                this.put("Content-Type", "application/x-www-form-urlencoded");
                // The group token header is sent only when the file has a non-empty group id.
                if(!file.getGroupId().equals("")) {
                    this.put("x-bridato-group-token", file.getGroupId());
                }

            }
        });
        // The response body is parsed by BatchParser and the result replaces the item's batch id.
        item.setBatchId((new BatchParser()).parseBatchId(response));
    }
}
