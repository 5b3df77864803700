/*
 * Facade behind MapLoader: the constructor builds one PartitionHandle around a quota-limited file
 * store, and every method reads or changes state through it. getPartitions fetches a
 * comma-separated list through the connection factory. getPartitionRefs and deletePartition each
 * open a fresh storage PartitionManager over the file store. currentPartition goes through
 * Downloader's static current download.
 */
package prirotor.maploader;

import java.io.IOException;
import java.util.Hashtable;

import app.filestore.Storage;
import app.filestore.StoreFactory;
import prirotor.maploader.download.Downloader;
import prirotor.maploader.download.PartitionId;
import prirotor.maploader.loaders.StringLoader;
import prirotor.maploader.storage.FileStore;
import prirotor.maploader.storage.PartitionHandle;
import prirotor.maploader.storage.PartitionIndex;

/**
 * Manages-partition related operations; a facade used by MapLoader only.
 */
public final class PartitionManager
{
    /**
     * MapLoader hands this handle to Downloader.createTask, so downloads and this facade share one
     * file store.
     */
    final PartitionHandle store;

    public PartitionManager(ConnectionFactory connectionFactory, PartitionStorage partitions, int index, String root, String temp, long quotaKb)
    {
        // The quota arrives in kilobytes and is converted to bytes, so 512 becomes 524288.
        Storage rawStore 		= StoreFactory.open(root, quotaKb * 1024L);
        // Whether renaming works in the temp directory decides the FileStore's overwrite mode.
        boolean withOverwrite   = FileStore.supportsRename(rawStore, temp);
            
        FileStore fileStore     = new FileStore(rawStore, temp, withOverwrite);
        store = new PartitionHandle(connectionFactory, partitions, fileStore, index);
    }

    public final String getLocalVersion() throws IOException {
        return store.fileStore.getVersion();
    }
    
    public final long getLocalSize() throws IOException {
        return store.fileStore.getTotalSize();
    }
    
    public final boolean isComplete() {
        return store.fileStore.isAvailable();
    }
    
    public final Partition[] getPartitions(String path) throws InterruptedException, HttpStatusException, IOException {
        // The path is resolved by the storage policy and the list is read as one string. Each
        // token from the comma split is trimmed, so " b" becomes an id named "b" whose version is
        // the requested path.
        final String fullPath = store.partitionData.resolvePath( path );
        final ConnectionFactory connectionFactory = store.mapSource;
        String listData = new StringLoader( connectionFactory, fullPath, null ).readString();
        String[] tokens = prirotor.maploader.storage.PartitionManager.split(listData, ',');

        PartitionId[] partitions = new PartitionId[ tokens.length ];
        for (int i = 0; i < tokens.length; i++) {
            String s = tokens[i].trim();
            partitions[i] = new PartitionId(s, path);
        }

        return partitions;
    }
    
    public final PartitionEntry[] getPartitionRefs() throws IOException {
        FileStore fileStore = store.fileStore;
        prirotor.maploader.storage.PartitionManager partitions = new prirotor.maploader.storage.PartitionManager( fileStore );
        
        // Indexes for all listed ids are read in one pass and then looked up per id; each entry
        // pairs the indexed id with its old sizes, which serve as its manifest.
        PartitionId[] partitionIds = partitions.listPartitions( false );
        Hashtable indexes = partitions.readIndexes(partitionIds);
        PartitionEntry[] result = new PartitionEntry[ partitionIds.length ];
        
        for (int i = 0; i < partitionIds.length; i++) {
            PartitionIndex index = (PartitionIndex)indexes.get( partitionIds[i] );
            result[i] = new PartitionEntry(index.partitionId, index.oldSizes);
        }
        
        return result;
    }
    
    public final void deletePartition(String version) throws IOException {
        FileStore fileStore = store.fileStore;
        prirotor.maploader.storage.PartitionManager partitions = new prirotor.maploader.storage.PartitionManager( fileStore );
        // Every partition listed with the true flag is pruned before the new version is recorded,
        // so the version is written only if no prune throws.
        PartitionId[] ids = partitions.listPartitions( true );

        for (int i = 0; i < ids.length; i++) {
            partitions.prunePartition( ids[i] );
        }
        
        fileStore.setVersion( version );
    }
    
    final void checkVersion(String requestedVersion) {
        String localVersion;
        
        try {
            localVersion = getLocalVersion();
            // Versions match case-insensitively, so "V2" and "v2" pass; a mismatch, or a local
            // version that cannot be read and is shown as unknown, throws
            // IllegalArgumentException.
            if (requestedVersion.equalsIgnoreCase( localVersion )) return;
        } catch(IOException ex1) {
            localVersion = "unknown";
        }
        
        throw new IllegalArgumentException("requested version: " + requestedVersion + ", local version: " + localVersion);
    }
    
    public final Partition currentPartition() {
        // Downloader.currentEntry also releases the active download and shuts down its pool with
        // abort, so reading the current partition ends that download.
        PartitionIndex index = Downloader.currentEntry();
        if (index == null) return null;
        return index.partitionId;
    }

    public final void removePartition(Partition entry) throws IOException
    {
        PartitionId pid = PartitionId.fromPartition( entry );
        store.partitions.prunePartition( pid );
    }
    
    public final long sizeOf(PartitionEntry entry) throws IOException {
        // The size depends on resume support, the same way as the size that Downloader.createTask
        // passes to shouldUpdate.
        return store.partitions.buildIndex( entry )
                               .getSize( store.partitionData.supportsResume() );
    }
}
