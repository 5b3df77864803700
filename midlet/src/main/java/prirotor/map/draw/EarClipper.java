/*
 * Fills a simple polygon on an lcdui Graphics by cutting it into triangles. Points are copied into
 * one interleaved x,y array; fill copies that array again and hands the copy to the static
 * fillPolygon, which alone rewrites it. fillPolygon repeatedly drops duplicate neighbours and
 * picks an ear by scanning for a convex-looking vertex. It either fills that ear's triangle and
 * removes its middle vertex or, when another vertex lies inside the ear, splits the polygon along
 * a diagonal with clipWithTriangle, fills the smaller part recursively and restarts on the rest.
 * Each instance keeps its vertices as a window (offset, count) into an int array, so a split can
 * shrink a polygon without copying.
 */
package prirotor.map.draw;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import prirotor.FixedMath;
import prirotor.PointArray;

final class EarClipper {

    static {
        new Vector();
    }

    /**
     * Holes given to the three-argument constructor; null entries are dropped there, and fill
     * copies each array so the working copy owns its own data.
     */
    private final Vector holes = new Vector(); // vector of int[]s
    private int[] coords; // x0,y0,x1,y1,...,xN,yN
    /**
     * Index in coords where this polygon's first x lies; clipWithTriangle advances it so a kept
     * middle range needs no copy.
     */
    private int offset;
    /**
     * Number of ints in the window, two per vertex, so size() is count / 2.
     */
    private int count;

    /**
     * Copies the points into a fresh interleaved array; the points (1,2),(3,4),(5,6) become
     * {1,2,3,4,5,6} with count 6.
     */
    public static EarClipper fromPoints(PointArray points) {
        int[] data = new int[points.getCount()*2];
        for (int i = 0; i < points.getCount(); i++) {
            data[i*2] = points.getX(i);
            data[i*2+1] = points.getY(i);
        }

        return new EarClipper(data, data.length);
    }    

    private EarClipper(int[] coords) {
        this.coords = coords;
        offset = 0;
        count = coords.length;
    }

    private EarClipper(int[] coords, int count) {
        this.coords = coords;
        offset = 0;
        this.count = count;
    }

    private EarClipper(int[] coords, int[][] holes) {
        this.coords = coords;
        offset = 0;
        count = coords.length;

        for (int i = 0; i < holes.length; i++) {
            if (holes[i] != null) {
                this.holes.addElement(holes[i]);
            }
        }
    }

    /**
     * Closes the gap left by vertex index by shifting every later x,y pair down one slot within
     * the window; the array keeps its length and only count shrinks. A polygon of one vertex or
     * less is left as is.
     */
    private void removeVertex(int index) {
        if (count <= 2) {
            return;
        }

        for (int i = index * 2 + 2; i < count; i += 2) {
            coords[offset + i - 2] = coords[offset + i];
            coords[offset + i - 1] = coords[offset + i + 1];
        }

        count -= 2;
    }

    private int getX(int i) {
        return coords[offset + i * 2];
    }

    private int getY(int i) {
        return coords[offset + i * 2 + 1];
    }

    private int size() {
        return count / 2;
    }

    /**
     * Works on copies so the ear clipping, which rewrites coords, offset and count, leaves this
     * polygon intact and fill can be called again.
     */
    public final void fill(Graphics graphics) {
        int[] coords2 = new int[count];
        System.arraycopy(coords, offset, coords2, 0, count);
        int[][] holes2 = new int[holes.size()][];

        for (int i = 0; i < holes2.length; i++) {
            holes2[i] = new int[((int[])holes.elementAt(i)).length];
            System.arraycopy(holes.elementAt(i), 0, holes2[i], 0, holes2[i].length);
        }

        fillPolygon(graphics, new EarClipper(coords2, holes2));
    }

    private static void fillPolygon(final Graphics graphics, EarClipper eariestPolygon) {
fillLoop:
        while (true) {
            // Index of the first vertex of the triple tested for convexity; it is reset to 0 on
            // each pass of fillLoop, including after a split.
            int earTip = 0; // the last known position of the "ear tip" vertex

            /* ============== Remove repeated vertices ================== */
            int verticesRemoved = 0;
            // Counts vertices equal to their predecessor so the compacted array can be sized
            // before copying.
            for (int i = 1; i < eariestPolygon.size(); i++) {
                if (eariestPolygon.getX(i - 1) == eariestPolygon.getX(i) && eariestPolygon.getY(i - 1) == eariestPolygon.getY(i)) {
                    verticesRemoved++;
                }
            }

            if (verticesRemoved != 0) {
                int[] newCoords = new int[(eariestPolygon.size() - verticesRemoved) * 2];
                int prevRemoved = 0;
                newCoords[0] = eariestPolygon.getX(0);
                newCoords[1] = eariestPolygon.getY(0);

                // prevRemoved counts the input vertices skipped so far; each slot takes the next
                // input vertex that differs from the one last written. Example:
                // (0,0),(0,0),(5,0),(5,5) becomes (0,0),(5,0),(5,5).
                for (int i = 1; i < newCoords.length / 2; i++) {
                    while (newCoords[2 * (i - 1)] == eariestPolygon.getX(i + prevRemoved)
                            && newCoords[2 * (i - 1) + 1] == eariestPolygon.getY(i + prevRemoved)) {
                        prevRemoved++;
                    }
                    newCoords[2 * i] = eariestPolygon.getX(i + prevRemoved);
                    newCoords[2 * i + 1] = eariestPolygon.getY(i + prevRemoved);
                }

                eariestPolygon.coords = newCoords;
                eariestPolygon.offset = 0;
                eariestPolygon.count = newCoords.length;
                while (newCoords[0] == newCoords[eariestPolygon.count - 2]
                        && newCoords[1] == newCoords[eariestPolygon.count - 1]
                        && eariestPolygon.count > 2) {
                    eariestPolygon.count--;
                }
            }

            /* ============= Find the ears ======================== */
            graphics.getColor();

            // Each pass either clips one vertex or restarts fillLoop after a split, so the loop
            // ends once the last triangle has been filled and two vertices remain.
            while (eariestPolygon.size() > 2) {
                if (earTip >= eariestPolygon.size()) {
                    earTip = 0;
                }

                // polySize is taken here, before the search, and is used later to wrap earClipPos.
                int p1, p1Tmp = earTip;
                int polySize = eariestPolygon.size();
                // Scans the triples (p1, p1+1, p1+2) around the ring starting at earTip, wrapping
                // the last two indices to 0 and 1.
                while (true) {
                    p1 = p1Tmp;
                    int p2 = p1 + 1;
                    int p3 = p1 + 2;
                    if (p1 == eariestPolygon.size() - 2) {
                        p3 = 0;
                    }
                    if (p1 == eariestPolygon.size() - 1) {
                        p2 = 0;
                        p3 = 1;
                    }

                    // Each of the four clauses is an axis-based pattern of p1, p2 and p3, for
                    // example p1 larger in y than p3 with p2 at or right of both in x; the first
                    // triple matching any clause is taken.
                    if ((eariestPolygon.getY(p1) > eariestPolygon.getY(p3)
                            && eariestPolygon.getX(p1) <= eariestPolygon.getX(p2)
                            && eariestPolygon.getX(p3) <= eariestPolygon.getX(p2))

                            || (eariestPolygon.getX(p3) < eariestPolygon.getX(p1)
                            && eariestPolygon.getY(p1) >= eariestPolygon.getY(p2)
                            && eariestPolygon.getY(p3) >= eariestPolygon.getY(p2))

                            || (eariestPolygon.getY(p3) > eariestPolygon.getY(p1)
                            && eariestPolygon.getX(p2) <= eariestPolygon.getX(p1)
                            && eariestPolygon.getX(p2) <= eariestPolygon.getX(p3))

                            || (eariestPolygon.getX(p1) < eariestPolygon.getX(p3)
                            && eariestPolygon.getY(p2) >= eariestPolygon.getY(p1)
                            && eariestPolygon.getY(p2) >= eariestPolygon.getY(p3))) {
                        // We found a convex vertex!
                        break;
                    }

                    p1Tmp = p1 + 1;
                    if (p1Tmp == eariestPolygon.size()) {
                        p1Tmp = 0;
                    }

                    // A full circle without a match ends the search; the ear then starts at vertex
                    // 0, so a triangle is still clipped.
                    if (p1Tmp == earTip) {
                        p1 = -1;
                        break;
                    }
                }

                earTip = p1;
                if (p1 == -1) {
                    earTip = 0;
                }

                // The ear is clipped at the middle of the triple. Example: with 5 vertices and
                // earTip 4, earClipPos wraps to 0.
                int earClipPos = earTip + 1;
                if (earClipPos == polySize) {
                    earClipPos = 0;
                }

                /* ===================== Look for a vertex inside the ear to split at ====================== */
                {
                    int bestVertex = -1;   // The vertex found that best divides the polygon at earClipPos
                    int p = earClipPos;            // Our "active vertex"
                    int p2 = p - 1;                
                    int p3 = p + 1;      

                    long maxMinAngle = -16777216L; // Best score found so far

                    // Neighbours wrap around the ring: for p = 0 in a 6-vertex polygon, p2 is 5
                    // and p3 is 1.
                    if (p == 0) {
                        p2 = eariestPolygon.size() - 1;
                    }

                    if (p == eariestPolygon.size() - 1) {
                        p3 = 0;
                    }

                    // Calculate the bounding box
                    int minX = Math.min(Math.min(eariestPolygon.getX(p2), eariestPolygon.getX(p3)), eariestPolygon.getX(p));
                    int maxX = Math.max(Math.max(eariestPolygon.getX(p2), eariestPolygon.getX(p3)), eariestPolygon.getX(p));
                    int minY = Math.min(Math.min(eariestPolygon.getY(p2), eariestPolygon.getY(p3)), eariestPolygon.getY(p));
                    int maxY = Math.max(Math.max(eariestPolygon.getY(p2), eariestPolygon.getY(p3)), eariestPolygon.getY(p));

                    // Squared and root lengths of the edge p2-p3 that would close the ear; a zero
                    // length means p2 and p3 coincide, so no split is sought and the ear is filled
                    // directly.
                    long squaredP2P3 = vertexDistance(eariestPolygon, p2, p3);
                    long lengthP2P3 = FixedMath.sqrt(squaredP2P3);
                    long distanceP2P3Fixed = FixedMath.fromLong(squaredP2P3);

                    if (lengthP2P3 == 0) {
                        bestVertex = -1;
                    } else {
                        // The bounding-box test cheaply rejects vertices before the exact triangle
                        // test.
                        for (int i3 = 0; i3 < eariestPolygon.size(); i3++) {
                            if (eariestPolygon.getX(i3) >= minX && eariestPolygon.getX(i3) <= maxX
                                    && eariestPolygon.getY(i3) >= minY && eariestPolygon.getY(i3) <= maxY) {

                                // Skip vertices outside the triangle (p2, p, p3)
                                if (clipLineContainsPoint(eariestPolygon, p,
                                        p2,
                                        p3,
                                        i3) == 0) {
                                    continue;
                                }

                                // s is the squared distance from i3 to p2. The divided term has
                                // the law-of-cosines form (|p2p3|² + s − |p3 i3|²) / (2|p2p3|),
                                // the projection of p2→i3 onto p2→p3, so alpha is i3's squared
                                // distance from the line p2p3.
                                long s = FixedMath.square(FixedMath.fromInt(eariestPolygon.getX(i3) - eariestPolygon.getX(p2))) + FixedMath.square(FixedMath.fromInt(eariestPolygon.getY(i3) - eariestPolygon.getY(p2)));
                                long alpha = s - FixedMath.square(
                                        FixedMath.divide(distanceP2P3Fixed + s - (FixedMath.square(FixedMath.fromInt(eariestPolygon.getX(i3) - eariestPolygon.getX(p3))) + FixedMath.square(FixedMath.fromInt(eariestPolygon.getY(i3) - eariestPolygon.getY(p3)))),
                                        2L * lengthP2P3));

                                // Only a strictly larger alpha replaces the best, so the vertex
                                // farthest from the ear's closing edge wins; p and its neighbours
                                // are excluded, since a diagonal to them would not split the
                                // polygon.
                                if (maxMinAngle < alpha && i3 != p2 && i3 != p3 && i3 != p) {
                                    maxMinAngle = alpha;
                                    bestVertex = i3;
                                }
                            }
                        }
                    }

                    // With only three vertices the polygon is the triangle itself, so it is filled
                    // rather than split. After a split the rest restarts fillLoop, which repeats
                    // the duplicate removal and resets earTip.
                    if (bestVertex != -1 && eariestPolygon.size() > 3) {
                        // Split off one part and fill it, then go on with the rest
                        fillPolygon(graphics, eariestPolygon.clipWithTriangle(earClipPos, bestVertex));
                        continue fillLoop;
                    }

                    // Fill the ear at earClipPos and cut it off
                    if (earClipPos == 0) {
                        graphics.fillTriangle(eariestPolygon.getX(0), eariestPolygon.getY(0),
                                eariestPolygon.getX(eariestPolygon.size() - 1), eariestPolygon.getY(eariestPolygon.size() - 1),
                                eariestPolygon.getX(1), eariestPolygon.getY(1));
                    } else if(earClipPos == eariestPolygon.size() - 1) {
                        graphics.fillTriangle(eariestPolygon.getX(earClipPos), eariestPolygon.getY(earClipPos),
                                eariestPolygon.getX(earClipPos - 1), eariestPolygon.getY(earClipPos - 1),
                                eariestPolygon.getX(0), eariestPolygon.getY(0));
                    } else {
                        graphics.fillTriangle(eariestPolygon.getX(earClipPos), eariestPolygon.getY(earClipPos),
                                eariestPolygon.getX(earClipPos - 1), eariestPolygon.getY(earClipPos - 1),
                                eariestPolygon.getX(earClipPos + 1), eariestPolygon.getY(earClipPos + 1));
                    }

                    // Dropping the middle vertex joins its neighbours by the edge the filled
                    // triangle was cut along.
                    eariestPolygon.removeVertex(earClipPos);
                }
            }
            return;
        }
    }

    /**
     * Splits this polygon along the diagonal between the two passed vertices.
     * This polygon keeps the larger part in place and the smaller part is
     * returned as a new polygon; both parts contain the two vertices.
     *
     * @param v1Orig One index
     * @param v2Orig Another index, not equal to v1Orig
     * @return The smaller part as a new polygon
     */
    private EarClipper clipWithTriangle(int v1Orig, int v2Orig) {
        // v1 becomes the larger index and v2 the smaller.
        int v1, v2;

        if (v1Orig == v2Orig) {
            throw new IllegalArgumentException("The supplied vertices is not allowed to be equal!");
        }

        if (v1Orig > v2Orig) {
            v1 = v1Orig;
            v2 = v2Orig;
        } else {
            v1 = v2Orig;
            v2 = v1Orig;
        }

        // newSizeVersion1 counts the vertices outside the range v2..v1 and newSizeVersion2 those
        // strictly inside it; each part also holds v1 and v2, hence the +2 below. Example: 8
        // vertices with v1 = 5 and v2 = 1 give 3 and 3, so the else branch returns vertices 1..5
        // and keeps 0,1,5,6,7.
        int newSizeVersion1 = this.size() + v2 - v1 - 1;
        int newSizeVersion2 = v1 - v2 - 1;

        int[] newPolygon;
        EarClipper newPolygonObj;

        if (newSizeVersion1 < newSizeVersion2) {
            newPolygon = new int[(newSizeVersion1 + 2) * 2];
            int j = 0;

            // The outside part wraps across index 0: vertices 0..v2 followed by v1..end.
            for (int i = 0; i < v2 + 1; i++, j++) {
                newPolygon[j * 2] = this.getX(i);
                newPolygon[j * 2 + 1] = this.getY(i);
            }

            for (int i = v1; i < this.size(); i++, j++) {
                newPolygon[j * 2] = this.getX(i);
                newPolygon[j * 2 + 1] = this.getY(i);
            }

            // We reuse the current, "losing" the first vertices
            this.offset += v2 * 2;
            // Keeping v2..v1 in place needs only the window to move, not the data.
            this.count = (newSizeVersion2 + 2) * 2;
            newPolygonObj = new EarClipper(newPolygon);
        } else {
            newPolygon = new int[(newSizeVersion2 + 2) * 2];

            int j = 0;
            for (int i = v2; i < v1 + 1; i++, j++) {
                newPolygon[j * 2] = this.getX(i);
                newPolygon[j * 2 + 1] = this.getY(i);
            }

            // Move the vertices from v1 on to follow v2 in this polygon
            j = v2 + 1;
            for (int i = v1; i < this.size(); i++, j++) {
                this.coords[this.offset + j * 2] = this.getX(i);
                this.coords[this.offset + j * 2 + 1] = this.getY(i);
            }

            // The tail now sits over the discarded range, so trimming count leaves vertices 0..v2
            // followed by v1..end.
            this.count = (newSizeVersion1 + 2) * 2;
            newPolygonObj = new EarClipper(newPolygon);
        }

        return newPolygonObj;
    }

    /**
     * Calculates the squared distance between two vertices, specifying them using int
     * indices
     *
     * @param v1 Vertex 1
     * @param v2 Vertex 2
     * @return The squared distance between the first and second vertex
     */
    private static long vertexDistance(EarClipper polygon, int v1, int v2) {
        // Casting before subtracting keeps the products in long: a coordinate difference of 50000
        // squares to 2.5 billion, past the int range.
        return ((long) polygon.getX(v1) - polygon.getX(v2)) * ((long) polygon.getX(v1) - polygon.getX(v2))
                + ((long) polygon.getY(v1) - polygon.getY(v2)) * ((long) polygon.getY(v1) - polygon.getY(v2));
    }

    /**
     * Determines whether a vertex lies inside or on the triangle formed by the
     * vertex p and its neighbours, by checking that it lies on the same side of
     * each edge as the opposite corner.
     *
     * @param polygon The polygon
     * @param p The middle vertex of the triangle
     * @param lineP1 The vertex before p
     * @param lineP2 The vertex after p
     * @param vertexToParseEquation The vertex to test
     * @return 1 if the vertex lies inside or on the triangle, else 0.
     */
    private static int clipLineContainsPoint(EarClipper polygon, int p, int lineP1, int lineP2, int vertexToParseEquation) {
        int x1 = polygon.getX(lineP1);
        int y1 = polygon.getY(lineP1);

        int x2 = polygon.getX(lineP2);
        int y2 = polygon.getY(lineP2);

        int x3 = polygon.getX(vertexToParseEquation);
        int y3 = polygon.getY(vertexToParseEquation);

        int px = polygon.getX(p);
        int py = polygon.getY(p);

        // Each test multiplies two cross products taken against one edge line: the first places
        // the triangle's opposite corner, the second the tested point, and a negative product
        // means they lie on opposite sides. A zero factor passes, so points on an edge line count
        // as inside.
        if ((((long) py - y1) * (x2 - x1) - ((long) y2 - y1) * (px - x1))
                * (((long) y3 - y1) * (x2 - x1) - ((long) y2 - y1) * (x3 - x1)) < 0L) {
            return 0;
        }

        if ((((long) y1 - py) * (x2 - px) - ((long) y2 - py) * (x1 - px))
                * (((long) y3 - py) * (x2 - px) - ((long) y2 - py) * (x3 - px)) < 0L) {
            return 0;
        }

        if ((((long) y2 - y1) * (px - x1) - ((long) py - y1) * (x2 - x1))
                * (((long) y3 - y1) * (px - x1) - ((long) py - y1) * (x3 - x1)) < 0L) {
            return 0;
        }

        return 1;
    }

}
