/*
 * Keeps one index file per partition under "partitions/" in a FileStore and checks each listed
 * entry against the files on disk. listPartitions turns stored names into PartitionIds stamped
 * with the store version. readIndexes reads each file and parses it through readIndex, and
 * addEntry, shared with buildIndex, fills a PartitionIndex with listed, on-disk and still-needed
 * sizes. An index saved with writeIndex only counts as present after commitIndex. prunePartition
 * combines listing, reading and KeyLengthMap.difference to delete entries that no other partition
 * lists.
 */
package prirotor.maploader.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.maploader.Manifest;
import prirotor.maploader.PartitionEntry;
import prirotor.maploader.download.PartitionId;

public final class PartitionManager {

    private FileStore store;

    public PartitionManager(FileStore store) {
        this.store = store;
    }

    /**
     * Names ending in .tmp are uncommitted index writes in rename mode, or markers in marker mode.
     * With temp true they are kept and reported under the name before ".tmp"; otherwise they are
     * skipped. Every id gets the store's current version.
     */
    public final synchronized PartitionId[] listPartitions(boolean temp)
            throws IOException {
        final Vector partitions = new Vector();
        final Vector names = store.listNames("partitions/");
        final String version = store.getVersion();

        for (int i = 0; i < names.size(); i++) {
            final String name = names.elementAt(i).toString();
            final String realName;
            final boolean isTemp = name.endsWith(".tmp");

            if (isTemp && !temp)
                continue;
            realName = isTemp ? name.substring(0, name.indexOf(".tmp")) : name;
            partitions.addElement(new PartitionId(realName, version));
        }
        final PartitionId[] result = new PartitionId[partitions.size()];
        partitions.copyInto(result);

        return result;
    }

    public final synchronized Hashtable readIndexes(PartitionId[] ids)
            throws IOException {
        final Hashtable infos = new Hashtable();
        for (int i = 0; i < ids.length; i++) {
            final PartitionId id = ids[i];
            // For an uncommitted id in rename mode, readText falls back to the .tmp copy.
            final String serialized = store.readText("partitions/" + id.getName());
            final PartitionIndex info = readIndex(id, serialized);
            infos.put(id, info);
        }

        return infos;
    }

    /**
     * Builds an index from the partition's manifest without reading any index file, and runs each
     * entry through the same disk check as readIndex.
     */
    public final PartitionIndex buildIndex(PartitionEntry partition)
            throws IOException {
        final PartitionId partitionId = PartitionId.fromPartition(partition.getPartition());
        final PartitionIndex partitionIndex = new PartitionIndex(partitionId);
        final Manifest entries = partition.getManifest();

        for (int i = 0; i < entries.getEntryCount(); i++) {
            final String name = entries.getEntryName(i);
            addEntry(partitionIndex, name, entries.getEntrySize(name));
        }

        return partitionIndex;
    }

    /**
     * Removes the entries of a partition and deletes its partition file.
     * Removes only entries which are unique to the partition, that is,
     * which are not owned by any other partition.
     */
    public final synchronized void prunePartition(PartitionId fileId)
            throws IOException {
        // Unfinished partitions are included, so their entries are also kept from deletion.
        final Hashtable indexes = readIndexes(listPartitions(true));
        final PartitionIndex target_index = (PartitionIndex) indexes.get(fileId);
        KeyLengthMap unusedEntries = target_index.currentSizes;

        final Enumeration i = indexes.keys();
        while (i.hasMoreElements()) {
            final PartitionId entryId = (PartitionId) i.nextElement();
            // Each pass drops the names another partition lists, leaving only the names the target
            // alone owns.
            if (!entryId.equals(fileId))
                unusedEntries = unusedEntries
                        .difference(((PartitionIndex) indexes.get(entryId)).currentSizes);
        }

        for (int ui = 0; ui < unusedEntries.getEntryCount(); ui++) {
            final String name = unusedEntries.getEntryName(ui);
            // Both forms are deleted, so unfinished entry data and markers are removed too.
            store.deleteFile(name, true);
            store.deleteFile(name, false);
        }

        deletePartitionFiles(fileId.getName());
    }

    private synchronized void deletePartitionFiles(String index_name)
            throws IOException {

        // Removes the uncommitted copy or marker, then the committed file.
        store.deleteFile("partitions/" + index_name, true);

        store.deleteFile("partitions/" + index_name, false);
    }

    public final synchronized boolean hasPartition(
            PartitionId partitionId) {
        final String partitionName = partitionId.getName();

        // In marker mode this is false while a marker exists, so an uncommitted index is not
        // reported.
        if (store.exists("partitions/" + partitionName, false))

            return true;
        else

            return false;
    }

    /**
     * Goes through openWrite, so the file stays unfinished until commitIndex commits it.
     */
    public final synchronized void writeIndex(PartitionId partitionId,
            String indexSer) throws IOException {
        final String partitionName = partitionId.getName();

        FileStore.writeText(store.openWrite("partitions/" + partitionName), indexSer);
    }

    /**
     * Commits the file written by writeIndex: commitFile renames the .tmp copy into place or
     * deletes the marker.
     */
    public final synchronized void commitIndex(PartitionId partitionId)
            throws IOException {
        final String partitionName = partitionId.getName();

        store.commitFile("partitions/" + partitionName);
    }

    /**
     * Each entry needs a name and a size split by ','; spaces around both are trimmed. Empty
     * entries, as from an empty string, are skipped, and a missing or non-numeric size throws.
     */
    public final PartitionIndex readIndex(PartitionId partitionId,
            String ser) throws IOException {
        final PartitionIndex partition = new PartitionIndex(partitionId);
        final String[] entries = split(
                ser, PartitionIndex.ENTRY_SEPARATOR);

        for (int ei = 0; ei < entries.length; ei++) {
            final String pair = entries[ei];
            // A trailing ';' leaves an empty last piece, which is skipped here.
            if (pair.trim().length() == 0)
                continue;
            final String[] values = split(pair, PartitionIndex.FIELD_SEPARATOR);
            final String name = values[0].trim();
            final long size = Long.parseLong(values[1].trim());
            addEntry(partition, name, size);
        }

        return partition;
    }

    /**
     * Always records the listed size. It records the disk length whenever getLength finds the
     * file, even an unfinished one, and marks the entry as still needed unless the lengths match.
     * Listed 100 with 40 on disk lands in all three maps; listed 100 with 100 on disk skips
     * expected; a missing file gives -1 and lands in current and expected.
     */
    private void addEntry(PartitionIndex index,
            String name, long size) throws IOException {
        long realsize;
        boolean matches;

        index.addCurrent(name, size);

        realsize = store.getLength(name);
        if (realsize >= 0)
            index.addOld(name, realsize);

        matches = size == realsize;
        if (!matches)
            index.addExpected(name, size);
    }

    private PartitionManager() {}

    /**
     * Splits on every separator and keeps empty pieces, so "a;b;" gives "a", "b" and "", and ""
     * gives one empty piece. The first pass counts separators to size the array.
     */
    public static String[] split(String s, char sep) {
        int segments = 0;

        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == sep)
                segments++;

        final String[] pieces = new String[segments + 1];
        int x1 = 0;
        int x2 = 0;
        int segment = 0;

        x2 = s.indexOf(sep);

        while (x2 >= 0) {
            String piece;
            piece = s.substring(x1, x2);
            pieces[segment++] = piece;
            x1 = x2 + 1;
            x2 = s.indexOf(sep, x1);
        }
        pieces[pieces.length - 1] = s.substring(x1);
        return pieces;
    }

    /**
     * Matches a name against a wild card.
     * 
     * @param name a file name
     * @param wildcard a wild card in which '*' matches any text, or null to match any name
     * @return true if the name matches the wild card
     */
    public static boolean matchesWildcard(String name, String wildcard) {
        if (wildcard == null)

            return true;

        final String[] patterns = split(wildcard, '*');

        int i = 0;
        String left = name;
        int x = -1;
        // Finds each non-empty piece in order, searching only the text after the previous match.
        // So "a*b" matches "ab" by finding "a", then "b" in the remaining "b".
        while (i < patterns.length) {
            final String r = patterns[i];
            if (r.length() != 0) {
                x = left.indexOf(r);
                if (x == -1)

                    return false;

                left = left.substring(x + r.length());
            }
            i++;
        }
        {
            // The loop only checks order. These blocks anchor the first piece to the start and the
            // last piece to the end, unless the wildcard begins or ends with '*', so "*.map"
            // requires the name to end with ".map".
            final String r = patterns[0];
            if (!wildcard.startsWith("*") && r.length() > 0 && !name.startsWith(r))

                return false;

        }
        {
            final String r = patterns[patterns.length - 1];
            if (!wildcard.endsWith("*") && r.length() > 0 && !name.endsWith(r))

                return false;

        }

        return true;
    }
}
