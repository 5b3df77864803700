/*
 * Queued operation that prunes the local partitions, records a new version and then reports the
 * outcome through the listener. It is built only through create, and cancel does nothing.
 */
package prirotor.maploader.download;

import prirotor.maploader.MapLoaderListener;
import prirotor.maploader.PartitionManager;
import prirotor.maploader.tasks.Operation;

public final class DeleteTask implements Operation
{
    private final PartitionManager manager;
    private final MapLoaderListener listener;
    private final String partitionName;
    
    private DeleteTask(PartitionManager manager, String partitionName, MapLoaderListener listener)
    {
        this.manager = manager;
        this.partitionName = partitionName;
        this.listener = listener;
    }
    
    public static DeleteTask create(PartitionManager manager, String entryName, MapLoaderListener listener) {
        return new DeleteTask(manager, entryName, listener);
    }
    
    public final void execute() throws Exception
    {
        // Exceptions from deletePartition or from onDeleted itself are caught and reported as
        // onError with code 5, so execute does not throw them.
        try {
            manager.deletePartition( partitionName );
            listener.onDeleted( partitionName );
        } catch (Exception ex1) {
            listener.onError( 5, ex1 );
        }
    }
    
    public final void cancel()
    {
    }
}
