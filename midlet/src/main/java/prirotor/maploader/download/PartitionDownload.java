/*
 * Per-file task run on the Downloader's pool. The inherited load fetches the bytes and passes them
 * to write, which opens the output on first use. execute then closes the output, commits the file
 * and signals success, or sorts the failure into the matching listener callback.
 */
package prirotor.maploader.download;

import java.io.IOException;
import java.io.OutputStream;

import prirotor.maploader.HttpStatusException;
import prirotor.maploader.PartitionStorage;
import prirotor.maploader.loaders.SizedLoader;
import prirotor.maploader.storage.FileStore;
import prirotor.maploader.storage.PartitionHandle;
import prirotor.maploader.tasks.Operation;

/**
 * An executable, one-off entity that downloads
 * a single file of a partition. As a subclass of
 * SizedLoader, executing it downloads the file;
 * progress notifications are delivered using the
 * specified DownloadListener.
 */
public final class PartitionDownload extends SizedLoader implements Operation
{
	private final DownloadListener callback;
    private final FileStore store;
    private final PartitionStorage storage;
    private OutputStream stream = null;
    
    public PartitionDownload(PartitionHandle store, String path, String entry, long length, DownloadListener callback) {
    	super(store.mapSource, path, length, entry);
    	this.callback = callback;
    	this.store = store.fileStore;
    	this.storage = store.partitionData;
    }
    
    public final void execute() throws Exception {
        try {
            load();
            String fileName = getTarget().toString();
        	// The output is closed before the file is committed; if load wrote nothing, the stream
        	// is still null and only the commit runs.
        	if (stream != null) {
        		stream.close();
        	}
            
            store.commitFile( fileName );
            // Reports one of one. ProgressReporter replaces these numbers with its running entry
            // count and the manifest's entry count, so the fifth finished file of five becomes 5
            // of 5, which lets Downloader wake its waiting thread.
            callback.onEntryProgress( fileName, 1, 1 );
        } catch(HttpStatusException ex1) {
            cleanupPartial();
            callback.onEntryRejected( getTarget().toString(), ex1 );
        } catch(IOException ex1) {
            cleanupPartial();
            callback.onEntryFailed( getTarget().toString(), ex1 );
        } catch(InterruptedException ex1) {
            cleanupPartial();
        	callback.onEntryComplete( getTarget().toString() );
        } catch(Exception ex1) {
        	cleanupPartial();
        	// Any other exception is wrapped in an IOException with the same message and reported
        	// as a failure.
        	callback.onEntryFailed( getTarget().toString(), new IOException( ex1.getMessage() ) );
        }
    }

    public final void write(Object key, byte[] buf, int n) throws IOException {
        final String fileName = key.toString();
        
        // The output is opened on the first chunk only: with openOutput when resume is supported,
        // otherwise with openWrite.
        if (stream == null) {
	        if (storage.supportsResume()) {
	            stream = store.openOutput( fileName );
	        } else {
	            stream = store.openWrite( fileName );
	        }
        }
        
        stream.write(buf, 0, n);
        
        try {
            callback.onBytesWritten( n );
        } catch(Throwable ex1) {
            // Failures of the progress listener are ignored.
        }
    }
    
    /**
     * Runs on every failure path and closes the partial output. With resume support the file
     * stays, and Downloader later subtracts its recorded size from the length to fetch.
     */
    private void cleanupPartial() {
    	String fileName = getTarget().toString();
        closeStream();
        
    	if (!storage.supportsResume()) {
    		// Without resume support a partial file is deleted.
    		try {
    			if (store.exists( fileName, true )) {
    				store.deleteFile( fileName, true );
    			}
    		} catch(IOException ex1) {}
    	}
    }
    
    private void closeStream()
    {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch(IOException ex1) {}
    }

}
