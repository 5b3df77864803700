/*
 * Reads one block of route geometry: count delta-coded points starting from the given base
 * position, stored as a flat x,y float array. Then it reads a byte-sized segment count, and for
 * each segment a byte-sized list of point indexes whose coordinates are copied into that segment's
 * own array.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

public class RouteSection {
    public float[][] segments;
    public float[] points;
    
    /** Create geometry from stream */
    RouteSection(int lastX, int lastY, int count, DataInputStream in) throws IOException {
      points = new float[2 * count];
      
      int i = 0;
      for (int p=0; p<count; p++) {
        lastX += Route.readPackedInt(in);
        lastY += Route.readPackedInt(in);
        // Coordinates are scaled down by 100000, so 1234567 becomes 12.34567f.
        points[i++] = (float)lastX / (float)100000;
        points[i++] = (float)lastY / (float)100000;
      }
      
      int nSeg = in.read();
      if (nSeg < 0) {
        throw new IOException("Invalid segment count");
      }
      segments = new float[nSeg][];
      
      for (int s=0; s<nSeg; s++) {
        int segLength = in.read();
        if (segLength < 0) {
          throw new IOException("Invalid segment length");
        }
        float[] seg = new float[2*segLength];
        segments[s] = seg;
        
        int segI = 0;
        for (int p=0; p<segLength; p++) {
          int index = in.read();
          // read() returns -1 at end of stream, which is rejected here along with indexes past the
          // point list.
          if (index < 0 || index >= count) {
            throw new IOException("Point index out of range");
          }
          int pi = index * 2;
          seg[segI++] = points[pi];
          seg[segI++] = points[pi+1];
        }
      }
    }
}
