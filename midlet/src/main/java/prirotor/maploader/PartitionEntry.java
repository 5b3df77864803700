/*
 * Immutable pair of a partition and the manifest of its entries; both references are stored as
 * given, with no null check.
 */
package prirotor.maploader;

public class PartitionEntry
{
    private final Manifest manifest;
    private final Partition partition;

    public PartitionEntry(Partition newPartition, Manifest newManifest) {
        partition = newPartition;
        manifest = newManifest;
    }

    public Partition getPartition()
    {
        return partition;
    }

    public Manifest getManifest()
    {
        return manifest;
    }
}
