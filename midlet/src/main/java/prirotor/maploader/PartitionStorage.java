/*
 * Storage policy: resume support, path resolution and naming of entries to fetch.
 */
package prirotor.maploader;

public interface PartitionStorage
{
    boolean supportsResume();
    String resolvePath(String localPath);
    String formatName(String key, long inSz, String version);
}
