/*
 * Callbacks from per-file downloads: bytes written, entry progress counts, and completion, failure
 * or HTTP rejection of a named entry.
 */
package prirotor.maploader.download;

import java.io.IOException;

import prirotor.maploader.HttpStatusException;

public interface DownloadListener
{
    void onBytesWritten(long l);
    void onEntryProgress(String entry, int current, int total);
    void onEntryComplete(String entry);
    void onEntryFailed(String entry, IOException ex);
    void onEntryRejected(String entry, HttpStatusException ex);
}
