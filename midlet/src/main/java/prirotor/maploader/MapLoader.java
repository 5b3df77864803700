package prirotor.maploader;

import java.io.IOException;

import prirotor.maploader.download.DeleteTask;
import prirotor.maploader.download.Downloader;
import prirotor.maploader.download.PartitionListTask;
import prirotor.maploader.tasks.Operation;
import prirotor.maploader.tasks.TaskPool;

/**
 * Downloads, updates and deletes map partitions.
 * The partition operations run asynchronously on
 * a task pool and report their results to the
 * provided MapLoaderListener instance.
 */
public final class MapLoader
{
    private final TaskPool dispatcher;
    private final PartitionManager manager;
    private final MapLoaderListener listener;
    
    public MapLoader(PartitionStorage store, String fsRoot, String tmpDir, ConnectionFactory factory, int threads, MapLoaderListener l)
    {
        // Delegates with a quota of 0 KB, which StoreFactory.open receives as 0 bytes.
        this(factory, store, threads, fsRoot, tmpDir, 0, l);
    }
    
    public MapLoader(ConnectionFactory connFactory, PartitionStorage store, int threads, String root, String temp, long quotaKb, MapLoaderListener mapLoaderListener )
    {
        manager = new PartitionManager(connFactory, store, threads, root, temp, quotaKb );
        listener = mapLoaderListener;
        // Created with 1; the download pool of each partition is sized separately through
        // PartitionHandle.
        dispatcher = TaskPool.create( 1 );
    }
    
    public final void cancel(boolean interrupt)
    {
        // Releases and aborts any active download before the loader's own pool is shut down.
        Downloader.currentEntry();
        dispatcher.shutdown( interrupt, true );
    }
    
    public final void downloadPartition(PartitionEntry entry) {
    	checkNotShutdown();
        // Fails on the caller's thread with IllegalArgumentException when the entry's version
        // differs from the local one, ignoring case, or when the local version cannot be read.
        manager.checkVersion( entry.getPartition().getVersion() );
        dispatcher.submit( Downloader.createTask( manager.store, entry, listener ) );
    }
    
    public final void listPartitions()
    {
        checkNotShutdown();
        dispatcher.submit( PartitionListTask.create(manager, listener) );
    }
    
    /**
     * Returns current local map version.
     */
    public final String getLocalVersion() throws IOException {
        return manager.getLocalVersion();
    }
    
    public final void deletePartition(String version)
    {
        checkNotShutdown();
        dispatcher.submit( DeleteTask.create(manager, version, listener) );
    }
    
    /**
     * Computes the size of the specified entry.
     */
    public final long sizeOf(PartitionEntry entry) throws IOException {
        return manager.sizeOf( entry );
    }
    
    /**
     * Enqueues the removal of the specified partition.
     * The result is reported using callbacks.
     */
    public final void removePartition(final Partition target)
    {
        checkNotShutdown();
    	// Any exception, including one from the listener call, is reported with code 6.
    	Operation downloader = new Operation() {
    		public final void execute() throws Exception {
    			try {
    				manager.removePartition( target );
                    listener.onDownloadStarted(target);
    			} catch(Exception ex1) {
                    listener.onError( 6, ex1 );
                }
            }
            
            public final void cancel() {}
    	};
    	dispatcher.submit( downloader );
    }
    
    /**
     * Returns the target of the current download and
     * releases that download.
     * Null means we're not downloading anything.
     */
    public final Partition getCurrentPartition() {
        return manager.currentPartition();
    }
    
    /**
     * Size of the map data stored on the local device.
     */
    public final long getLocalSize() throws IOException {
        return manager.getLocalSize();
    }
    
    public final boolean isLocalReady() {
        return manager.isComplete();
    }
    
    /**
     * Once the pool stops running, every enqueueing method throws instead of submitting.
     */
    private void checkNotShutdown() {
        if (!dispatcher.isRunning()) {
            throw new IllegalStateException( "MapLoader has been shut down" );
        }
    }
}
