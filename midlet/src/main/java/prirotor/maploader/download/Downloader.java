package prirotor.maploader.download;

import java.io.IOException;

import prirotor.maploader.HttpStatusException;
import prirotor.maploader.MapLoaderListener;
import prirotor.maploader.Partition;
import prirotor.maploader.PartitionEntry;
import prirotor.maploader.ProgressListener;
import prirotor.maploader.storage.KeyLengthMap;
import prirotor.maploader.storage.PartitionHandle;
import prirotor.maploader.storage.PartitionIndex;
import prirotor.maploader.storage.PartitionManager;
import prirotor.maploader.tasks.Operation;
import prirotor.maploader.tasks.TaskPool;

/**
 * An internal class that orchestrates the download of a partition.
 * Each file of the partition is downloaded by a {@link PartitionDownload}
 * submitted to the downloader's own task pool.
 *
 * Only one download can be active at a time; starting
 * another one while a download is active is rejected.
 */
public final class Downloader implements DownloadListener
{
    /**
     * Creates the task that opens the partition index, asks the
     * listener whether to update and, if so, runs the download.
     * Errors are reported to the listener.
     */
    public static Operation createTask(final PartitionHandle handle, final PartitionEntry entry, final MapLoaderListener listener)
    {
        // The source is shared, so Downloader's constructor opens the index again through it.
        final StoredPartitionSource source = new StoredPartitionSource( handle.partitions, entry );
        final Partition partition = entry.getPartition();
        
    	return new Operation() {
    		public final void execute() throws Exception {
    			try {
    				PartitionIndex index = source.open();
    				
    				// Count and size come from an index opened here, before any download is
    				// registered.
    				int fileCount = index.expectedSizes.getEntryCount();
    				long totalSize = index.getSize( handle.partitionData.supportsResume() );
    				
	                if (listener.shouldUpdate(partition, fileCount, totalSize)) {
	                    // start throws IllegalStateException if another download is active, which
	                    // is reported with code 4. onUpdated fires only when download returns
	                    // true.
	                    if (Downloader.start(handle, partition, source, listener).download()) {
	                        listener.onUpdated(partition);
	                    }
    				} else {
    					listener.onUpToDate( partition );
    				}
    				
    			} catch(HttpStatusException ex1) {
                	listener.onHttpError(4, ex1);
                } catch(Exception ex1) {
                	listener.onError(4, ex1);
                }
    		}
    		
    		public final void cancel() {}
    	};
    }

    /**
     * Registers a new download as the current one.
     * Throws an IllegalStateException if another download is active.
     */
    public static Downloader start(final PartitionHandle store, Partition target, PartitionSource index, ProgressListener progress)
    throws InterruptedException, IOException, IllegalStateException {
        Downloader started;
        // The check and the registration share the static lock, so concurrent starts cannot both
        // register. The constructor also runs under it, and if it throws, current stays null.
        synchronized(lock) {
            if (current != null) {
            	final String partitionName = current.partition.getName();
            	final String version = current.partition.getVersion();
                throw new IllegalStateException(
                    "partition " + partitionName + ", " + version + " is currently being downloaded");
            }
            
            started = current = new Downloader(store, target, index, progress);
        }
    
        return started;
    }
    
    /**
     * Releases the current download and returns its index.
     * If there isn't a current download, returns null.
     */
    public static PartitionIndex currentEntry()
    {
        // The index is returned, and releasing aborts the pool and clears current.
        synchronized(lock) {
            if (current == null)
                return null;
            
            PartitionIndex result = current.entry;
            Downloader.release(true);
            return result;
        }
    }

    /**
     * Acts on the static current download, whichever instance calls it; with none registered it
     * does nothing.
     */
    private static void release(boolean abort)
    {
        synchronized(lock)
        {
            if (current == null) return ;
            // abort is true from currentEntry and failure callbacks, and false after download
            // finishes.
            current.dispatcher.shutdown( true, abort );
            current = null;
        }
    }

    private final PartitionHandle store;
    private final Partition partition;
    private final PartitionSource source;
    private final TaskPool dispatcher;    
    private final Object monitor = new Object();
    private final PartitionIndex entry;
    private final ProgressListener progress;
    
    /**
     * Written by worker threads and read by the waiting thread after it wakes; only the first
     * failure of each kind is kept.
     */
    private volatile IOException failure = null;
    private volatile HttpStatusException httpError = null;
    private volatile boolean finished = false;

    // ------------------------------------------------------------------------------------
    //     synchronized static state of the current download
    // ------------------------------------------------------------------------------------

    private static final Object lock = new Object();
    private static Downloader current = null;

    private Downloader(PartitionHandle store, Partition partition, PartitionSource source, ProgressListener progress)
    throws InterruptedException, IOException {
        this.store = store;
        this.source = source;
        this.progress = progress;
        // The per-download pool size comes from the handle.
        this.dispatcher = TaskPool.create( store.index );
        this.partition = partition;
        // A second read of the index through the shared source.
        entry = source.open();
    }
    
    /**
     * @return true if the operation is completed,
     * or false if cancelled or interrupted.
     */
    public final boolean download() throws IOException {
        try {
            // With zero bytes to fetch, no file task is submitted. The index is written and then
            // committed only when the registry does not already list the partition.
            if (entry.getSize( store.partitionData.supportsResume() ) == 0) {
                PartitionIndex index = entry;
                PartitionManager partitionList = store.partitions;
                
                if (!partitionList.hasPartition( index.partitionId )) {
	                partitionList.writeIndex( index.partitionId, index.serialize() );
	                partitionList.commitIndex( index.partitionId );
                }
                
	            return true;
            }
            
            boolean completed;
            // Start download
            synchronized(monitor) {
                PartitionIndex index = entry;
                
                // Reset on each call before any task can report.
                failure = null;
                httpError = null;
                finished = false;
                
                // The index is written before any file task is submitted.
                store.partitions.writeIndex( index.partitionId, index.serialize() );
                
                PartitionHandle pdata = store;
                TaskPool txq = dispatcher;
                ProgressReporter reloader = new ProgressReporter(this, index.expectedSizes);
                KeyLengthMap dlsizes = index.expectedSizes;
                KeyLengthMap filesizes = index.oldSizes;
                String localVersion = index.partitionId.getVersion();
                
                for (int i = 0; i < dlsizes.getEntryCount(); i++) {
                    String filename = dlsizes.getEntryName(i);
                    // With resume, only the missing tail is fetched: 1000 expected bytes with 400
                    // on disk give a length of 600, and formatName receives 400.
                    long currentSize = pdata.partitionData.supportsResume()
                                                ? filesizes.getEntrySize( filename )
                                                : 0;
                    String fileRef = pdata.partitionData.formatName( filename, currentSize, localVersion );
                    long length = dlsizes.getEntrySize( filename ) - currentSize;
                    txq.submit( new PartitionDownload(pdata, fileRef, filename, length, reloader) );
                }
                
                // wait runs once with no loop, so any notifyAll from a callback ends it.
                completed = awaitCompletion();
            }
            
            if (!completed) return false;
    
            // Reached only when awaitCompletion returned true.
            store.partitions.commitIndex( entry.partitionId );
        } finally {
            // Clears the static current download while it is still this one, whether the call
            // returns true, returns false or throws.
            synchronized(lock) { if (current == this) release(false); }
        }
        
        return true;
    }

    /**
     * Waits, not busily, until either all the downloads
     * have finished, or there's an error or an interruption.
     * Must be called while holding the monitor.
     * 
     * If there is an error, it is thrown.
     * If a download was interrupted, return false.
     * Otherwise return true.
     */
    private boolean awaitCompletion() throws IOException {
        try {
            // The monitor is held on entry, so no callback can notify before this wait starts.
            monitor.wait();
            
            // Checked in order: HTTP error, other failure, then finished. finished is set only by
            // onEntryComplete, which PartitionDownload sends on interruption.
            if (httpError != null) {
            	throw httpError;
            } else if(failure != null) {
                throw failure;
            } else if (!finished) {
                return true;
            }
    
            return false;
        } catch(InterruptedException ex1) {
            // An interrupt of the waiting thread counts as not completed.
            return false;
        }
    }

    public final void onBytesWritten(long l) {
        // l is ProgressReporter's running total, forwarded unchanged as curSize.
        progress.onProgress( partition, l );
    }

    public final void onEntryComplete(String entry) {
        synchronized(monitor)
        {
            finished = true;
            monitor.notifyAll();
        }
    }

    public final void onEntryProgress(String entry, int current, int total) {
        // Only the report whose count reaches the manifest's entry count wakes the waiter.
        if (current < total) return;
        
        synchronized(monitor)
        {
            monitor.notifyAll();
        }
    }
	
    public final void onEntryFailed(String entry, IOException ex) {
        synchronized(monitor)
        {
            // Later failures from other worker threads are ignored.
            if (this.failure != null) return;
            
            this.failure = ex;
            // Lock order here is monitor first, then the static lock.
            synchronized(lock) { if (current == this) release(true); }
            monitor.notifyAll();
        }
    }
    
    public final void onEntryRejected(String entry, HttpStatusException ex) {
        synchronized(monitor) {
            if (this.httpError != null) return ;
            
            this.httpError = ex;
            synchronized(lock) { if (current == this) release(true); }
            monitor.notifyAll();
        }
    }
}
