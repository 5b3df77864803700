/*
 * Upload step that sends a HEAD request to the upload's edit-media link and copies the etag and
 * content-length headers into the upload's ItemList. Later steps can then see how many bytes the
 * server already holds. A 503 reply becomes a ServerDelayException that carries the reply-after
 * header. The cancelled flag is set by cancel and cleared by clearCancel; it skips the request
 * entirely, or discards a response that arrives after the cancel.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.http.client.ServerDelayException;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.protocol.ServiceHttpClient;

import java.net.HttpURLConnection;

/**
 * An upload status request.
 * 
 */

public final class HeadUploadAction implements UploadAction {

    private ServiceHttpClient headRequest;
    private boolean cancelled;

    public HeadUploadAction(HttpConnector httpClient) {
        this.headRequest = new ServiceHttpClient(httpClient, "uploadHead");
    }

    public final void execute(LocalMedia upload, UploadListener listener,
            com.bridato.snc.upload.UploadManager uploadLocations) {

        if (cancelled) {
            return;
        }
        ItemList upInfo = upload.getStatus().getResult();
        ResponseHolder response = null;
        try {
            response = this.headRequest.head(upInfo.getEditMediaHref(), "");

            if (!this.cancelled) {
                if (response.getStatus() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // When reply-after is absent, the delay defaults to 0.
                    throw new ServerDelayException(response
                            .getIntHeader("reply-after", 0));
                }
                Logger.log("Upload head response: " + response);
                // A missing etag stores -1. A missing content-length stores 0 as the upload offset.
                upInfo.setEtag(response.getIntHeader("etag", -1));
                int length = response.getIntHeader("content-length", 0);
                upInfo.setUploadOffset(length);
                Logger.log("Upload head eTag: " + upInfo.getEtag());
                Logger.log("Upload head uploadOffset: " + upInfo.getUploadOffset());
            }
        } finally {
            // Runs on every exit, including the 503 throw, so the response body stream is closed.
            // response stays null if head itself threw.
            if (response != null) {
                ConnectionUtils.closeInputStream(response.getBody());
            }
        }
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final void clearCancel() {
        this.cancelled = false;
    }
}
