package prirotor;

/**
 * Applies to all dimensions, allows to access coordinate values.
 */
public abstract class Evaluator extends Cursor
{
/** Creates new evaluator */
Evaluator() {}

/**
 * Reads coordinates of one specific point in user defined dimensions
 *
 * @param result array receiving the coordinates
 */
public abstract void readPoint(int[] result) throws RaveException;

/**
 * Reads coordinates of set of points in user defined dimensions
 *
 * @param result container for points
 */
public abstract void readPoints(PointArray result) throws RaveException;

/**
 * Reads coordinates of set of points in user defined dimensions.
 * In contrast to readPoints, this allows to identify
 * and separate the polygon parts.
 *
 * @param result list of points of all parts
 * @param indices receives the end index of every part; using this format:
 * <pre>
 * node.readPointsIndexed(result, indices);
 * for (int i = 0; i < indices.getSize(); i++)
 * {
 *    int start = (i == 0) ? 0 : indices.get(i - 1);
 *    int end   = indices.get(i);
 *    // Next part is (start - end).
 *    foo(start, end);
 * }
 * </pre>
 * the individual parts can be processed.
 */
public abstract void readPointsIndexed(PointArray result,IntList indices)
throws RaveException;

/**
 * Reads bounding box coordinates in user defined dimensions
 *
 * @param min minimal coordinates
 * @param max maximal coordinates
 */
public abstract void readBounds(int[] min, int[] max);

/**
 * Looks up the node through Cursor.sibling with the given spatial index.
 */
public Cursor getNode(short spatialIndex)
{ return sibling(spatialIndex); }

} // Evaluator
