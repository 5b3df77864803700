/*
 * Uploads a media item in the parts listed in its status result, reading every part from one
 * stream opened over the stored file. Each part goes out as a POST with a PUT override, a
 * Content-Range and an If-Match state, resuming after the part's own offset. The cancelled flag is
 * checked before each part and again just before sending, and the stream is closed however the
 * loop ends.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.model.PageRange;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;

import java.io.InputStream;
import java.util.Hashtable;

public final class PartUploader extends AbstractUploader {
    public PartUploader(HttpConnector config) {
        super(config);
    }

    public void uploadParts(LocalMedia file, RecordStorage stream) {
        InputStream p = null;

        try {
            p = stream.openStream(file.getText());

            for(int r = 0; r < file.getStatus().getResult().getItemCount(); ++r) {
                if(this.cancelled) {
                    return;
                }

                Logger.log("uploading part " + r);
                PageRange currentRange = file.getStatus().getResult().getItem(r);

                String uri = currentRange.getName();
                final int uploadedOffset = currentRange.getOffset();
                final int calculatedLength = currentRange.getCount();

                final InputStream sourceStream = p;

                final int lengthToWrite = calculatedLength - uploadedOffset;
                // Skipping offset bytes and then sending count minus offset consumes exactly count
                // bytes, so the shared stream lands at the next part's start; e.g. count 1000,
                // offset 400 skips 400 and sends 600. A finished part (offset equal to count) is
                // skipped whole the same way, which is why the skip precedes the completeness
                // check.
                ConnectionUtils.skipBytes(sourceStream, uploadedOffset);

                Logger.log("Uploading : calculated Length : " + calculatedLength + ", uploadedOffset: " + uploadedOffset + ",lengthToWrite=" + lengthToWrite + " total length:" + file.getTotal());
                Hashtable headers = new Hashtable();
                headers.put("X-Http-Method-Override", "PUT");
                headers.put("content-type", file.getCategory());
                // The range starts past the bytes already sent; e.g. first 1000, offset 200, last
                // 1999 and total 5000 give "bytes 1200-1999/5000".
                headers.put("Content-Range", "bytes " + (currentRange.getFirst() + currentRange.getOffset()) + "-" + currentRange.getLast() + "/" + file.getTotal());
                // The part's state is sent as If-Match.
                headers.put("If-Match", String.valueOf(currentRange.getState()));
                // A part whose offset has reached its length is already fully uploaded
                if(currentRange.getOffset() == currentRange.getCount()) {
                    continue;
                }

                if(this.cancelled) {
                    return;
                }

                // The response body is closed without being read.
                ResponseHolder res = this.client.post(uri, "", sourceStream, lengthToWrite, headers, new RetryPolicy(file));

                if(res != null) {
                    ConnectionUtils.closeInputStream(res.getBody());
                }
            }
        } finally {
            ConnectionUtils.closeInputStream(p);
        }

    }
}
