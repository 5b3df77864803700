/*
 * Holds a mutable 3D point with float coordinates, changed in place by copying another vertex or
 * rescaling to unit length.
 */
package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.NavigationUtils;

public class Vertex {
    public float z;
    public float y;
    public float x;    

    //--------------------------------------------------------------------------
    public final void copyFrom(Vertex p) {
        // Copies the three values rather than keeping p, so later changes to p leave this vertex
        // unchanged.
        z = p.z;
        y = p.y;
        x = p.x;
    }

    //--------------------------------------------------------------------------    
    public final void normalize() {
        // Scales to unit length. For example, x 3, y 0, z 4 becomes 0.6, 0, 0.8.
        float norm = NavigationUtils.newtonSqrt(z * z + y * y + x * x, 10);
        z /= norm;
        y /= norm;
        x /= norm;
    }
} // Vertex
