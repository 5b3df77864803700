/*
 * Streams a DownloadItem's resource over HTTP into a file, either from the start (download) or
 * continuing a partial file (resume). setTask must be called first, because buildHeaders reads
 * that item's MIME type for Accept, and grouped mode takes path, MIME type and group token from it
 * rather than from the argument. With the enableGroupedUploads property on, both methods send a
 * Range from the stored file length and read the length from content-length; otherwise download
 * records the ETag and length and resume sends Range plus If-Range. copy then pipes the body into
 * the file, adding progress, and finally blocks close both streams.
 */
package com.bridato.snc.media.net;

import com.bridato.file.FileLister;
import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ResponseHolder;
import com.bridato.snc.download.DownloadItem;
import com.bridato.snc.download.DownloadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class MediaDownloader {
    private final ServiceHttpClient client;
    private FileLister fileStore;
    /**
     * saveQueue is called after each length update so the stored queue carries the new total.
     */
    private DownloadManager tracker;
    /**
     * Must be non-null before download or resume, since buildHeaders dereferences it.
     */
    private DownloadItem task;

    public MediaDownloader(HttpConnector connector, DownloadManager manager, FileLister filesystem) {
        this.client = new ServiceHttpClient(connector, "mediaDownloader");
        this.tracker = manager;
        this.fileStore = filesystem;
    }

    public final void download(DownloadItem download) {
        InputStream input = null;
        try {
            if (AppProperties.getBoolean("enableGroupedUploads")) {
                String href = download.getHref();
                String query = StringUtils.getQuery(download.getHref());
                Hashtable headers = buildHeaders();
                if (AppProperties.getBoolean("enableGroupedUploads")) {
                    headers.put("x-accept", this.task.getMimeType());
                    // continue from what is already stored on disk
                    long existingLength = FileLister.fileSize(this.task.getDownloadPath());
                    if (existingLength != -1L) {
                        // Open-ended range, e.g. 4096 bytes on disk gives "bytes=4096-".
                        headers.put("Range", "bytes=" + existingLength + "-");
                    }
                    // getGroupId must be non-null; an empty token is omitted.
                    if (!this.task.getGroupId().equals("")) {
                        headers.put("x-bridato-group-token", this.task.getGroupId());
                    }
                }
                ResponseHolder response = this.client.getResponse(href, query, headers);
                applyLength(download, response.getHeader("content-length"));
                input = response.getBody();
            } else {
                ResponseHolder responseWithTimestamp = this.client.getResponse(download.getHref(), "", buildHeaders());
                // Outside grouped mode the ETag and length are kept for resume, which sends them
                // back as If-Range and as the end of the Range.
                download.setETag(responseWithTimestamp.getHeader("ETag"));
                download.setContentLength(responseWithTimestamp.getTimestamp());
                Logger.log("download.getContentLength() = " + download.getContentLength());
                this.tracker.saveQueue();
                input = responseWithTimestamp.getBody();
            }
            OutputStream output = null;
            try {
                // -1 from fileSize means no stored file; then, and always outside grouped mode, a
                // new file is created instead of appending.
                long storedLength = AppProperties.getBoolean("enableGroupedUploads") ? FileLister.fileSize(download.getDownloadPath()) : -1L;
                // Appending at the stored length keeps the bytes on disk in line with the Range
                // that was requested.
                output = storedLength != -1L ? this.fileStore.openAppendStream(download.getDownloadPath(), storedLength) : this.fileStore.createOutputStream(download.getDownloadPath(), false);
                copy(input, output, download);
            } finally {
                ConnectionUtils.closeOutputStream(output);
            }
        } finally {
            ConnectionUtils.closeInputStream(input);
        }
    }

    private void applyLength(DownloadItem item, String contentLength) {
        // A missing or non-numeric header makes parseLong throw NumberFormatException, which
        // leaves download or resume after the finally blocks run.
        item.setContentLength(Long.parseLong(contentLength));
        this.tracker.saveQueue();
    }

    private static void copy(InputStream input, OutputStream output, DownloadItem download) {
        // The loop continues only after a full 1024-byte chunk, so every call asks for 1024; it
        // stops at the first shorter return, e.g. 1024, 1024, 300 adds 2348 to progress.
        int count = 1024;
        do {
            count = ConnectionUtils.copyChunk(input, output, count);
            download.addProgress(count);
        } while (count == 1024);
    }

    public final void resume(DownloadItem download) {
        InputStream inputStream = null;
        try {
            if (AppProperties.getBoolean("enableGroupedUploads")) {
                Hashtable headers = buildHeaders();
                long storedLength = FileLister.fileSize(download.getDownloadPath());
                if (storedLength != -1L) {
                    headers.put("Range", "bytes=" + storedLength + "-");
                }
                ResponseHolder response = this.client.getResponse(download.getHref(), StringUtils.getQuery(download.getHref()), headers);
                applyLength(download, response.getHeader("content-length"));
                inputStream = response.getBody();
            } else {
                ServiceHttpClient serviceHttpClient = this.client;
                String href = download.getHref();
                Hashtable buildHeaders = buildHeaders();
                // Asks for the bytes from the stored length to contentLength-1, e.g. 4096 stored
                // of 10000 gives "bytes=4096-9999"; If-Range carries the saved ETag so the server
                // can check the resource is unchanged.
                buildHeaders.put("Range", "bytes=" + this.fileStore.fileSize(download.getDownloadPath()) + "-" + Long.toString(download.getContentLength() - 1));
                buildHeaders.put("If-Range", download.getETag());
                inputStream = serviceHttpClient.getStreamWithHeaders(href, "", buildHeaders);
            }
            OutputStream outputStream = null;
            try {
                String downloadPath = download.getDownloadPath();
                long fileSize2 = FileLister.fileSize(downloadPath);
                // Progress is first credited with the bytes already on disk, then copy adds the
                // new ones.
                download.addProgress((int) fileSize2);
                outputStream = this.fileStore.openAppendStream(download.getDownloadPath(), fileSize2);
                copy(inputStream, outputStream, download);
            } finally {
                ConnectionUtils.closeOutputStream(outputStream);
            }
        } finally {
            ConnectionUtils.closeInputStream(inputStream);
        }
    }

    private Hashtable buildHeaders() {
        Hashtable headers = new Hashtable();
        Logger.log("Download with mime type :" + this.task.getMimeType());
        headers.put("Accept", this.task.getMimeType());
        return headers;
    }

    public final void setTask(DownloadItem downloadItem) {
        this.task = downloadItem;
    }
}
