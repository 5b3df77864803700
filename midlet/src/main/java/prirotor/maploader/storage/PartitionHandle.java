/*
 * Groups what one storage partition needs: its map source, partition data, FileStore and index
 * number. It also builds a PartitionManager over the same FileStore, so index files and entry
 * files share one directory.
 */
package prirotor.maploader.storage;

import prirotor.maploader.ConnectionFactory;
import prirotor.maploader.PartitionStorage;

public final class PartitionHandle {

    public final PartitionStorage partitionData;

    public final FileStore fileStore;

    public final ConnectionFactory mapSource;

    public final PartitionManager partitions;

    public final int index;

    public PartitionHandle(ConnectionFactory mapSource,
            PartitionStorage partition,
            FileStore fileStore,
            int index) {
        this.mapSource = mapSource;
        this.partitionData = partition;
        this.fileStore = fileStore;
        this.index = index;
        partitions = new PartitionManager(fileStore);
    }
}
