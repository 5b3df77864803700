package prirotor;

final class ArrayEvaluator extends Evaluator
{


ArrayEvaluator()
{ super(); }


public final void readPointsIndexed(PointArray points, IntList indices) throws RaveException
{
	// We can do indexed reading same cheap as normal reading,
	// So we just call read normally and report a single part
	readPoints(points);
	// All points form one part ending at the point count; 5 points give indices {5}.
	indices.setSize(1);
	indices.set(0,points.getCount());
}


public final void readBounds(int[] min, int[] max)
{
	// We can do bounds reading same cheap as normal reading,
	// So we just call read normally and compute the bounds
	PointArray points = new PointArray();
	readPoints(points);
	// Leaves min and max unchanged when there are no points.
	points.computeBounds(min,max);
}


public final void readPoints(PointArray points) throws RaveException
{
	// setDimension resets the count, so earlier contents are discarded.
	points.setDimension(2);

	ClassInfo absInfo = path();

	final short firstField = absInfo.getFirstFieldIndex();

	switch (absInfo.getDataOffset())
	{
	case 7 : // single coordinate pair in two fields
		points.setCount(1);
		points.setX(0,getIntAt(firstField));
		points.setY(0,getIntAt((short)(firstField + 1)));
		break;
	// Two int arrays at firstField and firstField + 1; both use the start and size of the first
	// field.
	case 8: // coordinate arrays
	case 9:
		int startIndex = startAt(firstField),
			size       = sizeAt(firstField);

		points.setCount(size);

		int[] x = (int [])getValueAt(firstField),
			  y = (int [])getValueAt((short)(firstField+1));

		for (int i=0;i<size;i++)
		{
			points.setX(i,x[startIndex+i]);
			points.setY(i,y[startIndex+i]);
		}

		break;

	default:
		throw new RaveException();
	}
}


public final void readPoint(int[] result) throws RaveException
{
	ClassInfo absInfo = path();

	short firstField = absInfo.getFirstFieldIndex();

	switch (absInfo.getDataOffset())
	{
	case 7 : // single coordinate pair in two fields
		result[0] = getIntAt(firstField);
		result[1] = getIntAt((short)(firstField + 1));
		break;
	case 8 : // coordinate arrays, the middle point is taken
	case 9 :
		// Example: start 10 and size 5 give index 12.
		int mid = startAt(firstField) + sizeAt(firstField) / 2;
		result[0] = ((int [])getValueAt(firstField))[mid];
		result[1] = ((int [])getValueAt((short)(firstField + 1)))[mid];
		break;

	default:
		throw new RaveException();
	}
}

} // ArrayEvaluator
