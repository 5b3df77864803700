/*
 * Supplies a partition index; opening may block, be interrupted or fail.
 */
package prirotor.maploader.download;

import java.io.IOException;

import prirotor.maploader.storage.PartitionIndex;

public interface PartitionSource
{
    PartitionIndex open() throws InterruptedException, IOException;
}
