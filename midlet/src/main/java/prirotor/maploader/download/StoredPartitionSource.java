/*
 * Partition source that delegates each open call to the storage PartitionManager's buildIndex for
 * one entry. Downloader opens it once in createTask and again when it builds the download.
 */
package prirotor.maploader.download;

import java.io.IOException;

import prirotor.maploader.PartitionEntry;
import prirotor.maploader.storage.PartitionIndex;
import prirotor.maploader.storage.PartitionManager;

public final class StoredPartitionSource implements PartitionSource
{
    private final PartitionManager store;
    private final PartitionEntry source;
    
    public StoredPartitionSource(PartitionManager store, PartitionEntry source)
    {
        this.store = store;
        this.source = source;
    }
    
    public final PartitionIndex open() throws IOException
    {
        return this.store.buildIndex( source );
    }
}
