package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.a.recordstore.RecordStorage;

import java.io.InputStream;
import java.util.Hashtable;

public final class SingleChunkUploader extends AbstractUploader {
    public SingleChunkUploader(HttpConnector c) {
        super(c);
    }

    /**
     * Sends the rest of the file as one PUT via method override, starting after the upload offset the
     * server reports.
     */
    public void uploadSingleChunk(LocalMedia p, RecordStorage stream) {
        ResponseHolder response = null;
        InputStream pageStream = null;

        try {
            ItemList uploadState = p.getStatus().getResult();
            // Uploads the remainder of the file after the bytes the server already has
            if(uploadState.getUploadOffset() < p.getTotal()) {
                String uri = uploadState.getEditMediaHref();
                Hashtable headers = new Hashtable() {
                    {
                        this.put("If-Match", String.valueOf(uploadState.getEtag()));
                        int remaining = p.getTotal() - uploadState.getUploadOffset();
                        this.put("Content-Length", String.valueOf(remaining));
                        this.put("Content-Type", p.getCategory());
                        this.put("Content-Range", "bytes " + uploadState.getUploadOffset() + "-" + (p.getTotal() - 1) + "/" + p.getTotal());
                        this.put("X-Http-Method-Override", "PUT");
                    }
                };
                pageStream = stream.openStream(p.getText());
                ConnectionUtils.skipBytes(pageStream, uploadState.getUploadOffset());
                if(this.cancelled) {
                    return;
                }

                response = this.client.post(uri, "", pageStream, p.getTotal() - uploadState.getUploadOffset(), headers, new RetryPolicy(p));
                // The new etag is kept and used as If-Match on the next request.
                // It is 0 when the header is missing.
                uploadState.setEtag(response.getIntHeader("etag", 0));
                ConnectionUtils.closeInputStream(response.getBody());
            }
        } finally {
            ConnectionUtils.closeInputStream(pageStream);
            // Covers the case where the post throws before the response body was closed above.
            if(response != null) {
                ConnectionUtils.closeInputStream(response.getBody());
            }

        }

    }
}
