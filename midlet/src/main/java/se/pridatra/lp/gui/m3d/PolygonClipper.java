/*
 * Clips a polygon of x/z vertices against four planes in turn: near and far at z of minus and plus
 * clipLimit, left and right at x of -1 and 1. Vertices flow one at a time through clipEdge, which
 * hands surviving vertices and edge crossings from each plane to the next, as in a pipelined
 * Sutherland–Hodgman clipper. firstVertex and prevVertex keep each plane's state between calls, so
 * clip resets them before a polygon and closeClip then pushes each plane's closing edge through.
 * Results land in the caller's output vertices.
 */
package se.pridatra.lp.gui.m3d;

/**
 * Utility class for 3D polygon clipping.
 */
public final class PolygonClipper {    
    /**
     * Indexed by plane 0 to 3: the first vertex a plane received, used to close the polygon, and
     * the last one, which forms the current edge with the next vertex.
     */
    private Vertex[] firstVertex = new Vertex[4];
    private Vertex[] prevVertex  = new Vertex[4];
    private float    clipLimit;

    /**
     * Entries must already hold Vertex objects, since only their x and z are overwritten; outCount
     * is the next free slot.
     */
    private Vertex[] output;
    private int      outCount;

    
    //--------------------------------------------------------------------------
    private final boolean isInside(Vertex v, int plane) {
        switch(plane) {
          case 0: // near
            return v.z > -clipLimit;
          case 1: // far
            return v.z < clipLimit;
          case 2: // left
            return v.x > -1;
          case 3: // right
            return v.x < 1;
        }
        return false;
    }
    
    //--------------------------------------------------------------------------
    private final boolean crossesBoundary(Vertex a, int plane, Vertex b){
        return (isInside(a, plane) != isInside(b, plane));
    }
    
    //--------------------------------------------------------------------------
    private final void intersectEdge(Vertex a, int plane, Vertex b, Vertex is) {
        // invSlope is dx per dz along the edge; it stays 1 for edges of constant z, which can only
        // cross the left or right plane, where that case is handled apart.
        float k, invSlope = 1;
        
        if(a.z != b.z) {
            invSlope = (a.x - b.x)/(a.z - b.z);
        }
        
        switch(plane) {
        case 0: // near
            is.z = -clipLimit;
            is.x = b.x + (-clipLimit - b.z) * invSlope;
            break;
        case 1: // far            
            is.z = clipLimit;
            is.x = b.x + (clipLimit - b.z) * invSlope;
            break;
        case 2: // left edge
            is.x = -1;
            if(a.z != b.z) {
                k = (-1 - b.x) / invSlope;
                is.z = b.z + k;
            } else {
                is.z = b.z;
            }
            break;
        case 3: // right edge
            is.x = 1;
            if(a.z != b.z) {
                // Solves for z where x reaches the plane; a crossing means the x values differ, so
                // invSlope is not 0. A vertex at x 0 z 0 and b at x 2 z 4 give invSlope 0.5, k =
                // (1 - 2) / 0.5 = -2, so z = 2.
                k = (1 - b.x) / invSlope;
                is.z = b.z + k;
            } else {
                is.z = b.z;
            }
            break;
        }
    } // intersectEdge
    
    //--------------------------------------------------------------------------
    private final void clipEdge(Vertex a, int plane) {
        // A fresh vertex each call, because the next plane may keep it as its first or previous
        // vertex.
        Vertex is = new Vertex();

        // The first vertex has no preceding edge, so it is only recorded.
        if(firstVertex[plane] == null) {
            firstVertex[plane] = a;
        } else
            if(crossesBoundary(a, plane, prevVertex[plane])) {
                // The crossing point goes on before the vertex itself so the output keeps the
                // polygon's vertex order.
                intersectEdge(a, plane, prevVertex[plane], is);
                if(plane < 3) {
                    clipEdge(is, plane+1);
                } else {
                    output[outCount].z = is.z;
                    output[outCount].x = is.x;
                    outCount++;
                }
            }
        prevVertex[plane] = a;
            
        if(isInside(a, plane)) {
            if(plane < 3) {
                clipEdge(a, plane + 1);
            }
            else {
                output[outCount].z = a.z;
                output[outCount].x = a.x;
                outCount++;
            }
        }
    } // clipEdge

    //--------------------------------------------------------------------------
    private final void closeClip() {
        Vertex is;
        // Planes close in order 0 to 3, so a crossing found on an earlier plane's closing edge
        // still passes through the later planes before they close.
        for(int i = 0; i < 4; i++) {
            if(crossesBoundary(prevVertex[i], i, firstVertex[i])){
                is = new Vertex();
                intersectEdge(prevVertex[i], i, firstVertex[i], is);
                if(i < 3) {
                    clipEdge(is, i+1);
                }
                else {
                    output[outCount].z = is.z;
                    output[outCount].x = is.x;
                    outCount++;
                }
            }
        }
    } // closeClip
    
    //--------------------------------------------------------------------------
    public int clip(Vertex[] input, int vCount, float clipLimit, Vertex[] output) {
        this.clipLimit = clipLimit;
        this.output    = output;
        this.outCount  = 0;
        
        for(int i = 0; i < 4; i++) {
            firstVertex[i] = null;
            prevVertex[i]  = null;
        }
        
        for(int i = 0; i < vCount; i++) {
            clipEdge(input[i], 0);
        }

        // A nonzero count means vertices reached all four planes, so every firstVertex and
        // prevVertex entry is set when closeClip reads them.
        if(outCount != 0) {
            closeClip();
        }
        
        // Number of vertices written to output; 0 when no vertex or crossing got through the last
        // plane.
        return outCount;
    } // clip
} // PolygonClipper
