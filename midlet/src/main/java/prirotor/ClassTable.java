/*
 * Stores a schema's columns as one growable primitive array per field, with a parallel count of
 * used entries, so a row is read by the same index across fields. setInfo and then allocate must
 * run before anything touches values or counts, since both are sized from the ClassInfo field
 * count. readData appends decoded blocks from a BitReader, choosing array kind and bit width from
 * TypeRegistry.alignOf of each field's code. ensureCapacity, setCount, resize, grow and fit
 * enlarge arrays in place through copyArray. Fields with code 13 hold running totals, and each
 * append or resize continues them from the previous last entry.
 */
package prirotor;

import prirotor.context.BitReader;
import prirotor.context.BlockHeader;
import prirotor.util.IntArrayDecoder;

public final class ClassTable {
    /**
     * One primitive array per field, in schema order; its kind follows the field's aligned type,
     * so every cast elsewhere must match it. Null until allocate, and null again after clear.
     */
    private Object[] values;
    /**
     * Used entries per field; the matching array may be longer because grow over-allocates, so
     * reads must be bounded by this count and not by array length.
     */
    private int[] counts;
    private ClassInfo info;

    /**
     * Requires setInfo first; any previous arrays and counts are discarded.
     */
    public final void allocate() {
        values = new Object[info.getFieldCount()];
        counts = new int[info.getFieldCount()];
    }

    /**
     * Sums, over fields, TypeRegistry's per-element size for the aligned type times the used
     * count, so spare capacity is not included. Returns 0 after clear, since size() is then 0.
     */
    final int computeTotal() {
        int mem = 0;
        for (short i = 0; i < size(); ++i) {
            mem += TypeRegistry.sizeOf(TypeRegistry.alignOf(info.getField(i).getCode())) * counts[i];
        }
        return mem;
    }

    /**
     * Appends one block to every field in schema order. Each case decodes the values, grows the
     * field's array to the old count plus the block length, copies the block after the existing
     * entries and sets lng to the number added. The stream must list fields in the same order as
     * the schema.
     */
    public final void readData(BitReader istream) {
        // This leading Golomb value is read only to advance the stream; its value is not used.
        istream.readUnsignedGolomb(1);

        for (short i = 0; i < values.length; ++i) {
            int lng = 0; // length

            switch (TypeRegistry.alignOf(info.getField(i).getCode())) {
                case 0: // int
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        // A null result from the decoder means the block has no values for this
                        // field, so nothing is appended and the count stays as it was.
                        if ((data = IntArrayDecoder.decodeInts(in, 32)) == null) {
                            lng = 0;
                        } else {
                            // Existing entries are kept and new ones land from index old; for
                            // example, 3 stored and 2 decoded gives a 5-long array with the new
                            // values at indices 3 and 4.
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new int[data.length];
                            } else {
                                // The primType passed here must match the array kind created for
                                // this case, or the cast inside copyArray fails.
                                this.values[index] = copyArray(this.values[index], old + data.length, 0);
                            }
                            System.arraycopy(data, 0, this.values[index], old, data.length);
                            lng = data.length;
                        }
                    }

                    break;
                case 1:
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = IntArrayDecoder.decodeInts(in, 32)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new int[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 1);
                            }
                            System.arraycopy(data, 0, this.values[index], old, data.length);
                            lng = data.length;
                        }
                    }

                    break;
                // Aligned type 11 is stored like 0 and 1, as 32-bit values in an int array.
                case 11:
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = IntArrayDecoder.decodeInts(in, 32)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new int[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 11);
                            }
                            System.arraycopy(data, 0, this.values[index], old, data.length);
                            lng = data.length;
                        }
                    }

                    break;
                case 2: // Int16
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        // Decoded 16-bit values are narrowed to short, so any value outside the
                        // short range wraps.
                        if ((data = data = IntArrayDecoder.decodeInts(in, 16)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new short[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 2);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((short[]) this.values[index])[j + old] = (short) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 3:
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = data = IntArrayDecoder.decodeInts(in, 16)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new short[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 3);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((short[]) this.values[index])[j + old] = (short) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 4: // Int8
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        // Values are decoded 8 bits at a time and narrowed to byte, so any value
                        // above 127 becomes negative after the cast.
                        if ((data = data = IntArrayDecoder.decodeInts(in, 8)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new byte[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 4);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((byte[]) this.values[index])[j + old] = (byte) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 5:
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = data = IntArrayDecoder.decodeInts(in, 8)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new byte[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 5);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((byte[]) this.values[index])[j + old] = (byte) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 6: // boolean
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = data = IntArrayDecoder.decodeInts(in, 8)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new boolean[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 6);
                            }
                            // Any nonzero decoded value becomes true.
                            for (int j = 0; j < data.length; ++j) {
                                ((boolean[]) this.values[index])[j + old] = data[j] != 0;
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 7:
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        if ((data = data = IntArrayDecoder.decodeInts(in, 8)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new byte[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 7);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((byte[]) this.values[index])[j + old] = (byte) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 8: // 'UTF16'
                    {
                        short index = i;
                        BitReader in = istream;

                        int[] data;

                        // Characters come from 16-bit values cast to char, which keeps them
                        // unsigned.
                        if ((data = data = IntArrayDecoder.decodeInts(in, 16)) == null) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new char[data.length];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + data.length, 8);
                            }
                            for (int j = 0; j < data.length; ++j) {
                                ((char[]) this.values[index])[j + old] = (char) data[j];
                            }
                            lng = data.length;
                        }
                    }

                    break;
                case 9: // float
                    // Floats go through readFloats, which follows the same append pattern.
                    lng = readFloats(istream, i);
                    break;
                case 10: // double
                    {
                        short index = i;
                        BitReader in = istream;

                        int irng;

                        // Doubles carry their own element count instead of using the int decoder;
                        // a count of zero means an empty block.
                        if ((irng = in.readUnsignedGolomb(8)) == 0) {
                            lng = 0;
                        } else {
                            int old = this.counts[index];

                            if (this.values[index] == null) {
                                this.values[index] = new double[irng];
                            } else {
                                this.values[index] = copyArray(this.values[index], old + irng, 10);
                            }
                            // The block header must follow the count. Only encoding 4 is handled,
                            // and any other encoding stops with an Error.
                            BlockHeader header = new BlockHeader(in);

                            switch (header.getEncoding()) {
                                case 4:
                                    // Each double is rebuilt from eight 8-bit reads, the first
                                    // read being the lowest byte, and then reinterpreted as IEEE
                                    // bits by Double.longBitsToDouble.
                                    for (int j = 0; j < irng; ++j) {
                                        ((double[]) this.values[index])[j + old] = java.lang.Double.longBitsToDouble((((long) in.readBits(8) + ((long) in.readBits(8) << 8) + ((long) in.readBits(8) << 16) + ((long) in.readBits(8) << 24) + ((long) in.readBits(8) << 32) + ((long) in.readBits(8) << 40) + ((long) in.readBits(8) << 48) + ((long) in.readBits(8) << 56))));
                                    }
                                    lng = irng;
                                    break;
                                default:
                                    throw new Error("Unsupported encoding");
                            }
                        }
                    }

                    break;
                default:
                    // Any aligned type without a case here, 12 or 13 among them, aborts the whole
                    // read.
                    throw new Error("Unknown primitive type found when reading data.");
            }
            // add the last value to each in the array for cumulative sum(for starting indices)

            if ((counts[i] > 0) && (info.getField(i).getCode() == 13)) {
                // For code 13 fields that already hold entries, the new block is shifted by the
                // previous last total, turning block-relative totals into totals over the whole
                // table. For example, a previous last value of 10 and a new block of 3, 5 gives
                // 13, 15. This runs before counts[i] is updated, so counts[i] still marks where
                // the block starts. It casts to int[], so such fields must decode into an int
                // array.
                int first = counts[i];
                int count = lng;
                int last = first + count;

                if (first > 0) { // (adjust cumulative sum if not the first block to read)
                    for (int k = first; k < last; ++k) {
                        ((int[]) values[i])[k] += ((int[]) values[i])[first - 1];
                    }
                }
            }
            // After an append the count grows by lng. A field whose array is still null received
            // nothing, so its count is set to lng, which is 0 in that case.
            counts[i] = (values[i] == null ? lng : counts[i] + lng);
        }
    }

    /**
     * Used entries of field i, not the array's capacity.
     */
    final int getCount(int i) {
        return counts[i];
    }

    /**
     * Number of fields, or 0 when values is null, that is before allocate or after clear.
     */
    public final int size() {
        if (values == null) {
            return 0;
        } else {
            return values.length;
        }
    }

    /**
     * Field 0's count, which ensureLength also treats as the table's row count.
     */
    public final int getFirstCount() {
        return counts[0];
    }

    public final Object getValue(int Member) {
        return values[Member];
    }

    /**
     * Rows are 1-based here, so the cursor gets row - 1 as its zero-based position.
     */
    public final Cursor createFeature(int row, int id, Cluster parent) {
        return new Cursor(this, parent, (short) id, row - 1, (short) 1, null);
    }

    /**
     * row is 1-based and selector is the field index; that field's array must be an int[] or the
     * cast fails.
     */
    final int getInt(int row, short selector) {
        return ((int[]) values[selector])[row - 1];
    }

    final short getShort(int row, short selector) {
        return (((short[]) values[selector]))[row - 1];
    }

    /**
     * Always reads field index 4, which must hold a byte[]; row is 1-based.
     */
    final byte getByte(int row) {
        byte[] tmp = (byte[]) values[4];
        return tmp[row - 1];
    }

    /**
     * Only the arrays are dropped. counts keeps its entries, so size() reports 0 while getCount
     * still returns the old values until allocate runs again.
     */
    public final void clear() {
        values = null;
    }

    /**
     * Follows the same append pattern as the int cases, but each 32-bit decoded value is
     * reinterpreted as float bits by Float.intBitsToFloat, not converted numerically. Returns how
     * many values were added, or 0 when the decoder gives null.
     */
    private int readFloats(BitReader istream, int field) {
        int[] data;
        if ((data = IntArrayDecoder.decodeInts(istream, 32)) == null) {
            return 0;
        } else {
            int old = counts[field];

            if (values[field] == null) {
                values[field] = new float[data.length];
            } else {
                values[field] = copyArray(values[field], old + data.length, 9);
            }
            for (int j = 0; j < data.length; ++j) {
                ((float[]) values[field])[j + old] = Float.intBitsToFloat(data[j]);
            }

            return data.length;
        }
    }

    /**
     * Must be set before allocate, which sizes the arrays from this schema.
     */
    public final void setInfo(ClassInfo def) {
        info = def;
    }

    public final ClassInfo getInfo() {
        return info;
    }

    final Object getRaw(int selector) {
        return values[selector];
    }

    /**
     * Makes the field's array hold at least size entries. A null array is created at exactly size,
     * with the kind for its aligned type; an aligned type not listed here leaves it null. An
     * existing array is copied larger only when size is above both the used count and the current
     * length, so this never shrinks an array.
     */
    final void ensureCapacity(int field, int size) {
        final int primType = TypeRegistry.alignOf(info.getField((short) field).getCode());

        if (values[field] == null) {
            switch (primType) { // "new" values array
                case 0: // int
                    values[field] = new int[size];
                    break;
                case 1: // int
                    values[field] = new int[size];
                    break;
                case 2: // Int16
                    values[field] = new short[size];
                    break;
                case 3:
                    values[field] = new short[size];
                    break;
                case 4: // Int8
                    values[field] = new byte[size];
                    break;
                case 5:
                    values[field] = new byte[size];
                    break;
                case 6: // boolean
                    values[field] = new boolean[size];
                    break;
                case 7:
                    values[field] = new byte[size];
                    break;
                case 8: // 'UTF16'
                    values[field] = new char[size];
                    break;
                case 9: // float
                    values[field] = new float[size];
                    break;
                case 10: // double
                    values[field] = new double[size];
                    break;
                case 11: // int32
                    values[field] = new int[size];
                    break;
                case 13: // int32
                    values[field] = new int[size];
                    break;
            }
        } else if (size > counts[field] && size > arrayLength(values[field])) {
            values[field] = copyArray(values[field], size, primType);
        }
    }

    /**
     * Returns at once when field 0 already has length entries; otherwise it gives each visited
     * field room for length entries. After a code 13 field, the next N fields are skipped, N being
     * the array length from field i+1's right ClassInfo, so those fields keep their current
     * capacity.
     */
    final void ensureLength(int length) {
        if (counts[0] >= length) {
            return;
        }

        for (short i = 0; i < size(); ++i) {
            ensureCapacity(i, length);

            if ((info.getField(i).getCode() == 13)) {
                i += info.getField((short) (i + 1)).getRight().getArrayLength();
            }
        }
    }

    /**
     * Grows the array only when it is missing or too short, then sets the count. A smaller count
     * keeps the array and the values past the new count.
     */
    public final void setCount(int member, int count) {
        if ((values[member] == null) || (arrayLength(values[member]) < count)) {
            ensureCapacity(member, count);
        }

        counts[member] = count;
    }

    /**
     * Sets every visited field's count to size. For a code 13 field, the slots from the old count
     * up to size are filled with the last previous total, or with 0 when there was none; for
     * example, [2, 5, 9] resized to 5 becomes [2, 5, 9, 9, 9]. When the table shrinks, the fill
     * loop does not run.
     */
    public final void resize(int size) {
        int offset;

        // Nothing to do for a zero size when field 0 was never created.
        if (size == 0 && values[0] == null) {
            return;
        }

        for (short i = 0; i < size(); ++i) {
            // The old count is taken before setCount overwrites it, because it marks the first
            // newly added slot.
            offset = counts[i];
            setCount((int) i, size);

            if ((info.getField(i).getCode() == 13)) {
                final int base = (offset == 0) ? 0 : ((int[]) values[i])[offset - 1];
                final int[] iArray = ((int[]) values[i]);

                while (offset < size) {
                    iArray[offset] = base;
                    ++offset;
                }
                // Then skips the N fields after it, as ensureLength does, so those fields keep
                // their old counts.
                i += info.getField((short) (i + 1)).getRight().getArrayLength();
            }
        }
    }

    /**
     * Adds one used entry to the field. When capacity runs out, the array grows to 3 * needed / 2
     * + 4; for example, count 10 in a 10-long array gives needed 11 and a new length of 20. The
     * new slot is not cleared here; setLast and setLastBool write it.
     */
    final void grow(int field) {
        int needed = counts[field] + 1;

        if (values[field] == null || arrayLength(values[field]) < needed) {
            ensureCapacity(field, 3 * needed / 2 + 4); // over-allocate so repeated appends rarely reallocate
        }

        counts[field] = needed;
    }

    /**
     * Appends one row to each visited field through grow. A code 13 field gets its previous last
     * total in the new slot, or 0 if it was empty, and the N fields after it are skipped as in
     * resize.
     */
    final void fit() {
        for (int i = 0; i < size(); ++i) {
            final int offset = counts[i];

            grow(i);
            if ((info.getField((short) i).getCode() == 13)) {
                final int base = (offset == 0) ? 0 : ((int[]) values[i])[offset - 1];
                final int[] iArray = ((int[]) values[i]);
                final int size = counts[i];

                // grow added exactly one entry, so this loop writes a single slot.
                for (int j = offset; j < size; ++j) {
                    iArray[j] = base;
                }

                i += info.getField((short) (i + 1)).getRight().getArrayLength();
            }
        }
    }

    /**
     * Writes the last used slot, so the count must be at least 1, as it is right after grow; the
     * array must be an int[].
     */
    final void setLast(int field, int value) {
        ((int[]) values[field])[counts[field] - 1] = value;
    }

    /**
     * Boolean counterpart of setLast, with the same rule that the count must be at least 1.
     */
    final void setLastBool(int field, boolean value) {
        ((boolean[]) values[field])[counts[field] - 1] = value;
    }

    /**
     * Returns the capacity of a primitive array of any kind. For anything else it prints a message
     * and returns -1, which setCount's comparison treats as too short.
     */
    private static int arrayLength(Object arr) {
        if (arr instanceof int[]) {
            return ((int[]) arr).length;
        } else if (arr instanceof char[]) {
            return ((char[]) arr).length;
        } else if (arr instanceof boolean[]) {
            return ((boolean[]) arr).length;
        } else if (arr instanceof short[]) {
            return ((short[]) arr).length;
        } else if (arr instanceof byte[]) {
            return ((byte[]) arr).length;
        } else if (arr instanceof long[]) {
            return ((long[]) arr).length;
        } else if (arr instanceof float[]) {
            return ((float[]) arr).length;
        } else if (arr instanceof double[]) {
            return ((double[]) arr).length;
        } else {
            System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
            return -1;
        }
    }

    /**
     * Returns a new array of newLength, of the kind given by primType, holding the leading min(old
     * length, newLength) elements, so it can also truncate. primType must be one of the listed
     * codes and match arr's real type; otherwise the cast fails, or newArr stays null and
     * System.arraycopy throws.
     */
    private static final Object copyArray(Object arr, int newLength, int primType) {
        Object newArr = null;
        int length = 0;

        switch (primType) {
            case 0:
                length = ((int[]) arr).length;
                newArr = (Object) new int[newLength];
                break;
            case 1:
                length = ((int[]) arr).length;
                newArr = (Object) new int[newLength];
                break;
            case 2:
                length = ((short[]) arr).length;
                newArr = (Object) new short[newLength];
                break;
            case 3:
                length = ((short[]) arr).length;
                newArr = (Object) new short[newLength];
                break;
            case 4:
                length = ((byte[]) arr).length;
                newArr = (Object) new byte[newLength];
                break;
            case 5:
                length = ((byte[]) arr).length;
                newArr = (Object) new byte[newLength];
                break;
            case 6:
                length = ((boolean[]) arr).length;
                newArr = (Object) new boolean[newLength];
                break;
            case 7:
                length = ((byte[]) arr).length;
                newArr = (Object) new byte[newLength];
                break;
            case 8:
                length = ((char[]) arr).length;
                newArr = (Object) new char[newLength];
                break;
            case 9:
                length = ((float[]) arr).length;
                newArr = (Object) new float[newLength];
                break;
            case 10:
                length = ((double[]) arr).length;
                newArr = (Object) new double[newLength];
                break;
            case 11:
                length = ((int[]) arr).length;
                newArr = (Object) new int[newLength];
                break;
            case 13:
                length = ((int[]) arr).length;
                newArr = (Object) new int[newLength];
                break;
        }
        // The copy length is clamped so that shrinking does not overrun the new array.
        System.arraycopy(arr, 0, newArr, 0, ((length > newLength) ? newLength : length));
        return newArr;
    }
}
