package prirotor;

/**
 * IntList is a simple array of int values
 */

public final class IntList
{

/** Internal array of ints */
private int[] data;
/** Number of entries in List */
private int size;

/** Constructs empty IntList */
public IntList()
{
	// The list starts with no entries and no spare capacity; the first growth allocates exactly
	// the requested size.
	data = new int[0];
	size = 0;
}


/**
 * Gets the number of entries on the List
 * @return Number of entries on the List
 */
public final int getSize()
{ return this.size; }


/**
 * Changes the size of an IntList
 * @param newSize New size of list. The internal array grows
 * if needed, existing values are kept.
 */
public final void setSize(int newSize)
{ resize(newSize,false); }

/**
 * Changes the size of an IntList
 * @param newSize The new size
 * @param exact if false pre-allocation is used
 */
public final void resize(int newSize, boolean exact)
{
	// Reallocate when growing, or when exact is set and the array is larger than needed; otherwise
	// shrinking only lowers size and keeps the spare slots.
	if (newSize > data.length || (exact && newSize < data.length))
	{
		int newData[] = new int[newSize];
		if (getSize()>0)
			System.arraycopy(data,0,newData,0,(newSize > getSize()) ? getSize() : newSize);
		data = newData;
	}

	size = newSize;
}


/**
 * Gets an int value at an entry in the List.
 * Indices numbering starts at 0, and ends at List.getSize() - 1
 * @param index Entry index
 * @return The int value at that entry.
 */
public final int get(int index)
{
	return data[index];
}


/**
 * Puts an int value at an entry in the List.
 * The internal array does not grow. If you try to set an
 * entry out of range an exception is thrown.
 * @param index Entry index
 * @param value The value to be saved at entry.
 */
public final void set(int index, int value)
{
	data[index] = value;
}

}
