/*
 * Keeps objects in an array that grows on demand, with size counting the used prefix of the array.
 * add and insert grow capacity through ensureCapacity, which reallocates via setSize; removal and
 * shrinking null the freed slots so removed objects are not kept reachable. equals and hashCode
 * look only at the first size elements.
 */
package prirotor.misc;

public final class ObjectList
{

	private Object[] elements;
	private int size;

	public ObjectList()
	{
		clear();
	}

	public final void clear()
	{
		elements = new Object[0];
		size = 0;
	}

	public final int size()
	{
		return size;
	}

	/**
	 * Reallocates to exactly size when it exceeds capacity, or when trim is set and size is
	 * smaller; otherwise keeps the array and nulls slots from size up to capacity. Only min(old
	 * size, new size) elements are copied, so growing leaves the new slots null.
	 */
	public final void setSize(int size, boolean trim)
	{
		boolean trimmed = trim && size < elements.length;
		if (size > elements.length || trimmed)
		{
			// reallocate
			Object[] tmp = new Object[size];
			if (this.size > 0)
				System.arraycopy(elements, 0, tmp, 0, size > this.size ? this.size : size);
			elements = tmp;
		}
		else if (size < elements.length)
		{
			// null old objects
			for (int i = size; i < elements.length; i++)
			{
				elements[i] = null;
			}
		}

		this.size = size;
	}

	public final Object get(int i)
	{
		return elements[i];
	}

	public final void set(int i, Object value)
	{
		elements[i] = value;
	}

	public final void removeAt(int index)
	{
		for (int i = index; i < size - 1; i++)
		{
			elements[i] = elements[i + 1];
		}
		size--;
		elements[size] = null;
	}

	public final void remove(Object object)
	{
		int i = indexOf(object);
		if (i >= 0)
		{
			removeAt(i);
		}
	}

	public final int indexOf(Object object)
	{
		if (object == null)
		{
			for (int i = 0; i < size; ++i)
			{
				if (elements[i] == null)
				{
					return i;
				}
			}
		}
		else
		{
			for (int i = 0; i < size; ++i)
			{
				if (object.equals(elements[i]))
				{
					return i;
				}
			}
		}

		return -1;
	}

	public final Object last()
	{
		return elements[size - 1];
	}

	/**
	 * The requested capacity only triggers growth; the new capacity is (size + 1) * 3 / 2 + 4, and
	 * size is restored because setSize overwrote it. Example: an empty list grows to 5 slots, a
	 * full list of 5 to 13.
	 */
	public final void ensureCapacity(int capacity)
	{
		if (elements.length < capacity)
		{
			int tmp = size; // temporarily remember size
			setSize((tmp + 1) * 3 / 2 + 4, false);
			size = tmp;
		}
	}

	public final void add(Object value)
	{
		insert(size, value);
	}

	public final void insert(int i, Object value)
	{
		if (elements.length == size)
			ensureCapacity((size) * 3 / 2 + 4);
		// Shifts the elements from i up by one slot; at i equal to size the copy length is zero,
		// so add simply appends.
		if (size > 0)
			System.arraycopy(elements, i, elements, i + 1, size - i);
		elements[i] = value;
		size++;
	}

	public final boolean equals(Object object)
	{
		// are we comparing to ourselves?
		if (object == this)
			return true;

		// no, but maybe we're comparing to another instance of this very class
		if (!(object instanceof ObjectList))
			return false;

		// ok. need to compare
		ObjectList list = (ObjectList) object;

		if (size != list.size)
		{
			return false;
		}
		for (int i = 0; i < size; ++i)
		{
			Object a = elements[i];
			Object b = list.elements[i];
			if (a == null)
			{
				if (b != null)
				{
					return false;
				}
			}
			else if (a != b && !a.equals(b))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Same formula as java.util.List.hashCode, so lists that are equal under equals hash alike.
	 */
	public final int hashCode()
	{
		int hashCode = 1;
		for (int i = 0; i < size; ++i)
		{
			Object obj = elements[i];
			hashCode = 31 * hashCode + (obj == null ? 0 : obj.hashCode());
		}
		return hashCode;
	}

	/**
	 * Returns the backing array itself; its length is the capacity, so only the first size()
	 * entries are elements.
	 */
	public final Object[] getArray()
	{
		return elements;
	}
}
