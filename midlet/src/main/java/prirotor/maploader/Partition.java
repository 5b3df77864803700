/*
 * Read-only view of a partition as a name and a version.
 */
package prirotor.maploader;

public interface Partition
{
    String getName();
    String getVersion();
}
