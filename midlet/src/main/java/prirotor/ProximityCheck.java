package prirotor;

import prirotor.misc.GeometryUtil;

/**
 * Checks that objects are within a proximity radius
 * of a point. This proximity check can be done
 * level dependent (only "loosely" high compared to
 * the given radius). The result will end up in
 * the evaluator.
 */
public final class ProximityCheck extends DelegatingNode
{
private final int[]   target;
private final int     radius;
private final boolean scaleByZoom;
private final boolean findClosest;

/** Constructs ProximityCheck iterator */
public ProximityCheck(Cursor2 parent, int[] target, int radius)
{
	this(parent, target, radius, false);
}

/** Constructs ProximityCheck iterator
 * @param scaleByZoom whether the level of zoom selects proximity criterion */
public ProximityCheck(Cursor2 parent,
  int[] target, int radius, boolean scaleByZoom)
{
	this(parent, target, radius, scaleByZoom, false);
}

public ProximityCheck(Cursor2 parent,
  int[] target, int radius, boolean scaleByZoom, boolean closest)
{
	super(parent);

	// The target is copied, so later changes to the caller's array have no effect.
	this.target = new int[target.length];
	System.arraycopy(target,0,this.target,0,target.length);
	this.radius = radius;
	this.scaleByZoom = scaleByZoom;
	this.findClosest = closest;
}

/** Checks that an object is within proximity search criterion. */
public final boolean next(Evaluator eval) throws GeoException
{
	// result distance from the target
	int min = Integer.MAX_VALUE,
			 dist;

	// the criterion of this search
	int t = scaleByZoom ? (radius<<count()) : radius;
	// t is radius, or radius shifted left by count() when scaleByZoom; radius 10 with count() 3
	// gives 80.
	Evaluator self = getInner().features();

	// Each pass scans the inner cursor for the next match; a pass with no match ends the loop.
	while(true)
	{
		switch (getInner().schema().getDataOffset())
		{
			case 1:
			case 4:
			case 7: // point objects, measured by the sum of the axis distances
			{
				int[] delta = new int[dataset().getLevelCount()];
				for (dist = Integer.MAX_VALUE;getInner().next(self);)
				{
					self.readPoint(delta);
					delta[0] -= target[0];
					delta[1] -= target[1];

					int sum = 0;
					for (int i = 0; i < delta.length; i++)
						sum += Math.abs(delta[i]);

					// Accepts a summed axis distance up to 1.5 t; t 10 accepts up to 15.
					if (sum <= 3 * t / 2)
					{ dist = sum;
						break; }
				}
				break;
			}

			case 2:
			case 5:
			case 8: // line objects, measured by the squared distance to a segment
			{
				PointArray line = new PointArray();
				for (dist = Integer.MAX_VALUE;getInner().next(self);)
				{
					self.readPoints(line);
					// Empty lines are skipped because computeBounds would leave the bounds unset.
					if (line.getCount() <= 0)
						continue;

					int lineDist = Integer.MAX_VALUE;

					int[] lower = new int[target.length], upper = new int[target.length];
					line.computeBounds(lower, upper);

					// Cheap reject on the line's bounding box widened by t before testing
					// segments.
					boolean nearBox = true;
					for (int axis = 0; axis < target.length; axis++)
						if (target[axis] < lower[axis] - t || target[axis] > upper[axis] + t)
						{ nearBox = false;
							break; }

					if (nearBox)
					{
						int[] start = new int[target.length], end = new int[target.length];
						for (int i = 1; i < line.getCount(); i++)
						{
							line.getPoint(i - 1, start);
							line.getPoint(i, end);

							boolean nearSegment = true;
							for (int axis = 0; axis < target.length; axis++)
								if (target[axis] < Math.min(start[axis], end[axis]) - t
									|| target[axis] > Math.max(start[axis], end[axis]) + t)
								{ nearSegment = false;
									break; }

							if (!nearSegment)
								continue;

							int[] direction = GeometryUtil.subtract(end, start);
							int projection = GeometryUtil.dot(GeometryUtil.subtract(target, start), direction);
							int lengthSq = GeometryUtil.squaredNorm(direction);
							int segmentDist;
							// Nearest point is start when projection is not positive, end when it
							// reaches lengthSq, otherwise the foot of the perpendicular.
							if (projection <= 0)
								segmentDist = GeometryUtil.squaredNorm(GeometryUtil.subtract(target, start));
							else if (projection >= lengthSq)
								segmentDist = GeometryUtil.squaredNorm(GeometryUtil.subtract(target, end));
							else
							{
								// scale down so that direction * projection stays small
								while (Math.abs(projection) > 36863)
								{
									projection /= 2;
									if (Math.abs(lengthSq) > 2)
										lengthSq /= 2;
								}
								segmentDist = GeometryUtil.squaredNorm(GeometryUtil.subtract(target,
									GeometryUtil.add(start,
									GeometryUtil.divide(GeometryUtil.scale(direction, projection), lengthSq))));
							}

							// Squared distance is compared with t * t, so no square root is
							// needed.
							if (segmentDist <= t * t)
							{ lineDist = segmentDist;
								break; }
						}
					}

					if ((dist = lineDist) < Integer.MAX_VALUE)
						break;
				}
				break;
			}

			case 3:
			case 9: // area objects
				PointArray unionTest = new PointArray();
				for (dist = Integer.MAX_VALUE;getInner().next(self);)
				{
					self.readPoints(unionTest);
					// The count check comes first because containsPoint reads the last point.
					if (unionTest.getCount() > 0 && unionTest.containsPoint(target))
					{ dist = 0;
						break; }
				}
				break;

			case 6 : // Separate borders, can be many polygons
				PointArray pointTestArray= new PointArray();
				// The list of indices of the corners in the
				// plain points list
				IntList pointTestCornerIndices = new IntList();

				// The outermost polygon is the first one, the others are holes
				for (dist = Integer.MAX_VALUE;getInner().next(self);)
				{
					self.readPointsIndexed(pointTestArray, pointTestCornerIndices);
					if (pointTestCornerIndices.getSize() > 0)
					{
						PointArray firstPoly = new PointArray();
						// The first part is the outer ring, points 0 to indices[0] - 1; a target
						// inside any later part lies in a hole and does not match.
						pointTestArray.copyPrefixTo(0,pointTestCornerIndices.get(0),firstPoly);
						if (firstPoly.containsPoint(target))
						{
							boolean insideHole = false;
							for (int i = 1, maxi = pointTestCornerIndices.getSize();i < maxi;i++)
							{
								pointTestArray.copyPrefixTo(
								  pointTestCornerIndices.get(i-1),pointTestCornerIndices.get(i) -
								  pointTestCornerIndices.get(i-1),firstPoly);

								if (firstPoly.containsPoint(target))
								{
									insideHole = true;
									break;
								}
							}
							if (!insideHole)
							{ dist = 0; break; }
						}
					}
				}
				break;

			default:
				dist = min;
		} // --switch()

		// Without findClosest the first match is emitted; otherwise every closer match is emitted,
		// so the last one emitted is the nearest.
		if (dist == Integer.MAX_VALUE)
			break;
		else if (!findClosest)
		{
			// Any match will do
			eval.copyFrom(self);
			return true;
		}
		else if (dist < min)
		{
			// Let us collect the nearest one
			min = dist;
			eval.copyFrom(self);
		}
	}

	// True only when findClosest was set and at least one match was emitted.
	if (findClosest && min < Integer.MAX_VALUE)
		return true;
	else
		return false;
}

} // ProximityCheck
