/*
 * Queued operation that lists partitions and hands the result to the listener. With a target it
 * fetches the list for that path; otherwise it reads the local partition refs. create always
 * passes a null target, so tasks built through it take the local branch.
 */
package prirotor.maploader.download;

import prirotor.maploader.HttpStatusException;
import prirotor.maploader.MapLoaderListener;
import prirotor.maploader.Partition;
import prirotor.maploader.PartitionEntry;
import prirotor.maploader.PartitionManager;
import prirotor.maploader.tasks.Operation;

public final class PartitionListTask implements Operation
{
    private String partitionName;
    private PartitionManager manager;
    private MapLoaderListener listener;

    private PartitionListTask(PartitionManager mgr, String target, MapLoaderListener notifier)
    {
        manager = mgr;
        partitionName = target;
        listener = notifier;
    }
    
    public static Operation create(PartitionManager manager, MapLoaderListener sc) {
        return new PartitionListTask(manager, null, sc);
    }
    
    public final void execute() throws Exception {
        try {
            if (hasTarget()) {
                Partition[] result = manager.getPartitions( partitionName );
                listener.onPartitionsListed(result);
            } else {
                // listPartitions
                PartitionEntry[] result = manager.getPartitionRefs();
                listener.onPartitionRefsListed(result);
            }
        } catch (HttpStatusException ex) {
            listener.onHttpError(errorCode(), ex);
        } catch(Exception ex) {
        	listener.onError(errorCode(), ex);
        }
    }
    
    /**
     * The error code follows the branch taken: 2 for a path listing and 3 for the local listing.
     * HTTP status failures go to onHttpError, and everything else goes to onError.
     */
    private int errorCode() {
        if (hasTarget()) {
            return 2;
        } else {
            return 3;
        }
    }

    public final void cancel() {
    }
    
    private boolean hasTarget() {
        return partitionName != null;
    }

    public PartitionListTask() {
    }
}
