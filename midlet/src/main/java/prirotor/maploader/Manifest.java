/*
 * Named entries read by index, with sizes looked up by name.
 */
package prirotor.maploader;

public interface Manifest
{
    int getEntryCount();
    String getEntryName(int index);
    long getEntrySize(String entry);
}
