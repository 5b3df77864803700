package prirotor;

/**
 * Container for points in many dimensions
 */
public final class PointArray
{

/**
 * Internal representation of points
 * for example
 *                  X0 Y0   X1 Y1   X2 Y2   X3 Y3      ...
 *                 +-------+-------+-------+-------+----
 * <i>data</i> =   | 12345 | 43651 |  2346 |  4556 | ...
 *                 +-------+-------+-------+-------+----
 */
private int[]   data;
private int     dimension;
private int     count;

/**
 * Shared zero-length buffer; setCount replaces it as soon as any point is added.
 */
private static int[] EMPTY = new int[0];

public PointArray()
{
	this.data = EMPTY;
	this.dimension = 1;
	this.count = 0;
}

public PointArray(int dimension, int initialPointCount)
{
	this.data = EMPTY;
	this.dimension = dimension;
	setCount(initialPointCount);
}

public final int getCount()
{ return this.count; }


/**
 * Changes amount of contained points
 *
 * @param count amount of points in data
 */
public final void setCount(int count)
{
	// if the data buffer needs expansion
	if (count * dimension > data.length)
	{
		// Allocation is exact; appendSlot adds its own slack.
		int[] newData = new int[count * dimension];
		// Only the current points are copied; a smaller count keeps the buffer.
		System.arraycopy(this.data, 0, newData, 0, this.count * dimension);
		this.data = newData;
	}
	this.count = count;
}

final void resizeTo(int size, int capacity)
{
	if (capacity<size)
		capacity=size;
	// Example: size 10, capacity 16, dimension 2 with 8 ints held: the buffer grows to 32 ints and
	// count becomes 10.
	if (size * dimension > data.length)
		setCount(capacity);
	this.count = size;
}


public final int getDimension()
{ return dimension; }

public final void setDimension(int dim)
{
	if (this.dimension <= 0)
		throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");

	// The count is reset so old points are not read with the new stride; the buffer is kept.
	this.count = 0;
	this.dimension = dim;
}


/**
 * Fills passed array with point coordinates at required position
 *
 * @param position position of the point in the array
 * @param result array to be filled with point coordinates
 *
 * @return result
 */
public final int[] getPoint(int position,int[] result)
{
	for (int i=0;i<dimension;i++)
		result[i] = data[position*dimension + i];

	return result;
}

public final void setPoint(int position,int[] value)
{
	for (int i=0;i<dimension;i++)
		data[position*dimension + i] = value[i];
}

/**
 * Returns point coordinate value at required position
 *
 * @param axis axis of the point to be taken
 * @param position position of the point in the array
 *
 * @return value of the required coordinate
 */
public final int getCoord(int axis, int position)
{
	return data[position*dimension+axis];
}


final void copyPrefixTo(int start, int count, PointArray copy)
{
	// Replaces copy's content with count points from start; start 4, count 5 and dimension 2 copy
	// ints 8 to 17.
	copy.setDimension(this.getDimension());
	copy.setCount(0+count);
	System.arraycopy(data,start*dimension,copy.data,0*dimension,dimension*count);
}


final void copyRangeFrom(PointArray src, int start, int count, int start2)
{
	// Uses this dimension for both arrays; the target must already hold start2 + count points.
	System.arraycopy(src.data,start*dimension,data,start2*dimension,count*dimension);
}

final void appendSlot()
{
	// Customized append, dynamicly growing array
	int oneLess = count;
	// Example: count 9, dimension 2, 18 ints held: setCount(15) gives 30 ints, then count becomes
	// 10.
	if (data.length<count*dimension+dimension)
		setCount(count*4/3+3);
	count=oneLess+1;
}

final void append(int x, int y)
{
	appendSlot();
	setX(getCount()-1,x);
	setY(getCount()-1,y);
}

final void reverseRange(int startPoint, int count)
{
	// Whole points are swapped; with an odd count the middle point stays.
	for (int i=0;i<count/2;i++)
	{
		int pos1 = (startPoint+i)*dimension,
				pos2 = (startPoint+count-1-i)*dimension;
		for (int d=0;d<dimension;d++)
		{
			int temp = data[pos1];
			data[pos1] = data[pos2];
			data[pos2] = temp;

			pos1++;
			pos2++;
		}
	}
}


public final void setCoord(int position,int axis,int value)
{
	data[dimension*position+axis] = value;
}


public final int getX(int position)
{
	return data[dimension*position];
}

public final void setX(int position,int value)
{
	data[dimension*position] = value;
}

public final int getY(int position)
{
	return data[dimension*position+1];
}

public final void setY(int position,int value)
{
	data[dimension*position+1] = value;
}

public final int[] getData()
{ return this.data; }


final boolean containsPoint(int[] coords)
{
	// Even-odd ray crossing test in the x/y plane
	double x = coords[0];
	double y = coords[1];

	boolean inside = false;
	// Needs at least one point, since the last point closes the ring.
	double xj = getX(getCount() - 1);
	double yj = getY(getCount() - 1);
	for (int i = 0; i < getCount(); i++)
	{
	double xi = getX(i), yi = getY(i);
	// The half-open test excludes horizontal edges, so yj - yi is never zero in the division.
	if (((yi <= y && y < yj) || (yj <= y && y < yi)) &&
		(x < (xj - xi) * (y - yi) / (yj - yi) + xi))
		inside = !inside;
	xj = xi; yj = yi;
	}
	return inside;
}

final void computeBounds(int[] min, int[] max)
{
	int count0 = 0;
	// With no points min and max are left unchanged; both need dimension entries.
	if ((count0 = getCount())==0)
		return;

	for (int a=0;a<dimension;a++)
		max[a] = min[a] = getCoord(a,0);
	for (int i = 1;i<count0;i++)
		for (int a=0,t;a<dimension;a++)
		{
			if ((t = getCoord(a,i)) < min[a])
				min[a] = t;
			if (t > max[a])
				max[a] = t;
		}
}


}
