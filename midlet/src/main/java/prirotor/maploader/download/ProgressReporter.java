package prirotor.maploader.download;

import java.io.IOException;

import prirotor.maploader.HttpStatusException;
import prirotor.maploader.Manifest;

/**
 * Accumulates progress over the entry downloads
 * of one partition.
 * 
 * Written bytes are summed up before being passed
 * on; each entry progress update increments an
 * internal entry count, which is passed on together
 * with the manifest's entry count.
 * 
 * Other updates are passed on unchanged.
 */
public final class ProgressReporter implements DownloadListener
{
    private final Manifest originalPack;
    private final DownloadListener callback;
    
    /**
     * The synchronized helpers do the read-modify-write, so concurrent download threads do not
     * lose updates.
     */
    private volatile long totalBytes = 0;
    private volatile int entryCount = 0;
    
    public ProgressReporter(DownloadListener callback, Manifest dlPack) {
        this.callback = callback;
        this.originalPack = dlPack;
    }
    
    public final void onBytesWritten(long l) {
        // Passes the running total: writes of 100 and then 50 bytes are passed on as 100 and then
        // 150.
        callback.onBytesWritten( addBytes(l) );
    }
    
    public final void onEntryProgress(String entry, int current, int total) {
        // The incoming current and total are ignored. Each entry that reports 1 of 1 adds one, so
        // the count reaches the manifest total only after every entry has reported.
        callback.onEntryProgress( entry, nextCount(), originalPack.getEntryCount() );
    }
    
    public final void onEntryComplete(String entry) {
        callback.onEntryComplete( entry );
    }

    public final void onEntryFailed(String entry, IOException ex) {
        callback.onEntryFailed( entry, ex );
    }
    
    public final void onEntryRejected(String entry, HttpStatusException ex) {
        callback.onEntryRejected( entry, ex );
    }
    
    private synchronized long addBytes(long bytes) {
        totalBytes +=bytes;
        return totalBytes;
    }
    
    private synchronized int nextCount() {
        return ++entryCount;
    }
}
