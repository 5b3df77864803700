/*
 * Draws a polyline of width lineWidth as filled triangles on the Graphics from setGraphics, which
 * must be set first. points holds interleaved x,y pairs, npoints of them; fewer than two draw
 * nothing. Each segment becomes a quad built from a perpendicular offset, two triangles join it to
 * the previous quad, and pointed caps close both ends.
 */
package prirotor.map.draw;

import javax.microedition.lcdui.Graphics;

import prirotor.FixedMath;

public final class LineRenderer {

  private int lineWidth;
  private int color;
  private Graphics graphics;
  private int[] xs;
  private int[] ys;
  private int[] prevXs;
  private int[] prevYs;

  public final void setColor(final int color) {
    this.color = color;
  }

  public final void setLineWidth(final int lineWidth) {
    this.lineWidth = lineWidth;
  }

  public final void setGraphics(final Graphics graphics) {
    this.graphics = graphics;
  }

  public LineRenderer() {
    lineWidth = 2;
    color = 0;
    graphics = null;
    xs = new int[4];
    ys = new int[4];
    prevXs = new int[2];
    prevYs = new int[2];
  }

  public final void drawPolyline(final int[] points, final int npoints) {
    int originX, originY, stepY, stepX, index, endX, endY;
    graphics.setColor(color);
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    index = 1;
    boolean toDraw = false;
    if ((index < npoints)) {
      do {
        originX = points[(index << 1) - 2];
        originY = points[ (index << 1) - 1];
        endX = points[index << 1];
        endY = points[ (index << 1) + 1];

        // stepX and stepY first hold the reversed segment vector, then become the perpendicular
        // offset: (-dy, dx) scaled by lineWidth over the length from FixedMath.
        stepY = originY - endY;
        if ((stepX = originX - endX) != 0) {
          long offsetX = FixedMath.fromInt(stepX);
          long offsetY = FixedMath.fromInt(stepY);
          long length = FixedMath.sqrt((long) stepX * stepX + (long) stepY * stepY);
          int baseWidth = lineWidth;
          stepX = - (FixedMath.toInt(FixedMath.divide(offsetY, length) *
                                 baseWidth));
          stepY = FixedMath.toInt(FixedMath.divide(offsetX, length)*baseWidth);
        } else {
          // A vertical segment skips the division and is offset by lineWidth along x.
          stepX = lineWidth;
          stepY = 0;
        }
        // The previous segment's end corners are saved before being overwritten, for the join
        // triangles.
        prevXs[0] = xs[2];
        prevXs[1] = xs[3];
        prevYs[0] = ys[2];
        prevYs[1] = ys[3];
        xs[0] = originX - (stepX / 2);
        xs[1] = xs[0] + stepX;
        xs[2] = endX - (stepX / 2);
        xs[3] = xs[2] + stepX;
        ys[0] = originY - stepY / 2;
        ys[1] = ys[0] + stepY;
        ys[2] = endY - (stepY / 2);
        ys[3] = ys[2] + stepY;
        // Skips segments whose bounding box misses 0..clipWidth by 0..clipHeight; their corners
        // still serve the next join.
        if (Math.max(originX, endX) >= 0 && Math.min(originX, endX) <= clipWidth &&
            (Math.max(originY, endY) >= 0 && Math.min(originY, endY) <= clipHeight)) {
          toDraw = true;
          fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
          fillTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
          if (index > 1) {
            fillTriangle(xs[0], ys[0], xs[1], ys[1], prevXs[0], prevYs[0]);
            fillTriangle(xs[1], ys[1], xs[0], ys[0], prevXs[1], prevYs[1]);
          } else {
            // Start cap point: half the offset length beyond the first point, pointing away from
            // the segment.
            int capX = originX + stepY / 2;
            int capY = originY - stepX / 2;
            fillTriangle(xs[0], ys[0], xs[1], ys[1], capX, capY);
          }
        } else {
          toDraw = false;
        }
        index++;
      }
      while (index < npoints);

      // toDraw reflects only the last segment, so the end cap appears only when it was drawn,
      // placed half a width beyond the last point.
      if (toDraw) {
        index = npoints - 1;
        endX = points[index << 1];
        endX -= stepY / 2;
        endY = points[ (index << 1) + 1];
        endY += stepX / 2;
        fillTriangle(xs[2], ys[2], xs[3], ys[3], endX, endY);
      }
    }
  }


  private void fillTriangle(int v1x, int v1y, int v2x, int v2y, int v3x, int v3y){
    graphics.fillTriangle(v1x, v1y, v2x, v2y, v3x, v3y);
  }

}
