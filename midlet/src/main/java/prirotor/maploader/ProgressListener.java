/*
 * Receives a partition's progress as a byte count after each write.
 */
package prirotor.maploader;

public interface ProgressListener
{
	void onProgress(Partition partition, long curSize);
}
