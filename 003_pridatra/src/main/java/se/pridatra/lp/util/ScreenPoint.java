/*
 * Stores a projected screen position with a clip code of edge bits: 2 left, 1 right, 8 above, 4
 * below. setX and setY add to the code, so reset must come first for each new position. Two points
 * whose codes share a bit lie beyond the same edge.
 */
package se.pridatra.lp.util;

public class ScreenPoint {

  public byte clipCode = 0;
  public int x = 0, y = 0;
  public int stamp = 0;
  public int serial  = 0;
  public boolean visible = false;

  public final void reset() {
    clipCode = 0;
  }

  public final void setX(int x, int size) {
    this.x = x;
    if( x < 0 )
      clipCode += 2;
    else if( x >= size )
      clipCode += 1;
  }

  public final void setY(int y, int size) {
    this.y = y;
    if( y < 0 )
      clipCode += 8;
    else if( y >= size )
      clipCode += 4;
  }

  public final boolean isVisibleFrom(ScreenPoint other) {
    return (((other.clipCode & clipCode) == 0) && (other.x != x || other.y != y));
  }

  public final boolean isInside() {
    return clipCode == 0;
  }

  public boolean equals(Object other) {
    ScreenPoint scp2 = (ScreenPoint)other;
    return scp2.x == x && scp2.y == y;
  }
}
