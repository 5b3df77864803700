/*
 * Describes one partition's entries three ways: the sizes as listed, the sizes found on disk for
 * entries that exist, and the listed sizes of entries whose disk length differs. PartitionManager
 * fills these through addEntry, and serialize writes back only the listed sizes.
 */
package prirotor.maploader.storage;

import prirotor.maploader.download.PartitionId;

public final class PartitionIndex {

    static char ENTRY_SEPARATOR = ';';

    static char FIELD_SEPARATOR = ',';

    public final PartitionId partitionId;

    public final KeyLengthMap currentSizes = new KeyLengthMap();

    public final KeyLengthMap expectedSizes = new KeyLengthMap();

    public final KeyLengthMap oldSizes = new KeyLengthMap();

    public PartitionIndex(PartitionId partitionId) {
        this.partitionId = partitionId;
    }

    final void addCurrent(String name, long size) {
        currentSizes.put(name, size);
    }

    final void addExpected(String name, long size) {
        expectedSizes.put(name, size);
    }

    final void addOld(String name, long size) {
        oldSizes.put(name, size);
    }

    /**
     * Emits "name,size" pairs joined by ';'. For example, a=10 and b=5 give "a,10;b,5", and no
     * entries give "". Names must not contain either separator for readIndex to split them back.
     */
    public final String serialize() {
        final StringBuffer slz = new StringBuffer();

        for (int i = 0; i < currentSizes.getEntryCount(); i++) {
            if (i > 0)
                slz.append(ENTRY_SEPARATOR);

            final String name = currentSizes.getEntryName(i);
            final long size = currentSizes.getEntrySize(name);
            slz.append(name)
                    .append(FIELD_SEPARATOR)
                    .append(Long.toString(size));
        }

        return slz.toString();
    }

    /**
     * With current true, gives the listed total minus the bytes already on disk: listed a=10 and
     * b=5, with 4 bytes of a on disk, gives 15-4=11. Otherwise it sums the listed sizes of entries
     * that do not yet match the disk.
     */
    public final long getSize(boolean current) {
        if (current) {

            return currentSizes.getTotal() - oldSizes.getTotal();
        } else {

            return expectedSizes.getTotal();
        }
    }
}
