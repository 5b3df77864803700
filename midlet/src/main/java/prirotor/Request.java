/*
 * Carries a request's priority, cost and corners, which TileLoader sets and reads; refresh does
 * nothing here.
 */
package prirotor;

public class Request
{

short     priority;
short     cost;
int[]     minCorner;
int[]     maxCorner;

public void refresh() {}

public final short getPriority()
{ return priority; }

public final int[] getMin()
{ return minCorner; }

public final int[] getMax()
{ return maxCorner; }

}
