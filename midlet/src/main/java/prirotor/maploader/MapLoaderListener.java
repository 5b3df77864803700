package prirotor.maploader;

/**
 * This listener interface must be implemented
 * by client code and passed to MapLoader for
 * receiving the results of its operations.
 */
public interface MapLoaderListener extends ProgressListener
{
    void onDownloadStarted(Partition partition);
    /**
     * Returning false makes the task report onUpToDate instead of downloading; estimatedSize
     * depends on the storage's resume support.
     */
    boolean shouldUpdate(Partition partition, int entriesCount, long estimatedSize);
    
    void onPartitionsListed(Partition[] partitions);
    void onPartitionRefsListed(PartitionEntry[] entries);
    
    void onUpdated(Partition partition);
    void onUpToDate(Partition partition);
    void onDeleted(String version);
    
    /**
     * Codes used: 2 and 3 for listing, 4 for download, 5 for delete, 6 for removal.
     */
    void onError(int errCode, Exception ex);
    void onHttpError(int errCode, HttpStatusException ex);
}
