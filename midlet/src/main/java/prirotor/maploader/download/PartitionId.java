/*
 * Value type pairing a partition name with a version. Downloaded data is keyed by it, and
 * getPartitionRefs uses it as a hashtable key when looking up local indexes; it can be built from
 * any Partition.
 */
package prirotor.maploader.download;

import prirotor.maploader.Partition;

/**
 * Identifies a partition by its name and version;
 * both take part in equality.
 */
public final class PartitionId implements Partition
{
    private final String name;
    private final String version;
    
    public static PartitionId fromPartition(Partition partition) {
        return new PartitionId(partition.getName(), partition.getVersion());
    }
    
    public PartitionId(String newName, String newVersion) {
        name = newName;
        version = newVersion;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final String getVersion() {
        return this.version;
    }
    
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PartitionId)) return false;
        
        PartitionId pid = (PartitionId)o;
        // Both fields must be non-null: equals and hashCode dereference them, so a null name or
        // version throws NullPointerException.
        if (!this.getName().equals( pid.getName() )) return false;
        if (!this.getVersion().equals( pid.getVersion() )) return false;
        
        return true;
    }
    
    public final int hashCode() {
    	return name.hashCode() ^ version.hashCode();
    }
    
    /**
     * Only the name is returned, so two versions of the same partition print alike.
     */
    public final String toString() {
        return name;
    }
}
