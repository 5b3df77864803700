/*
 * Mutable float triple for camera-space points and directions; normalize divides each component by
 * newtonSqrt of the squared length.
 */
package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.NavigationUtils;

public class Vec3 {

    public float x, y, z;

    public final void copyFrom(Vec3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void normalize() {
        float sqrt = NavigationUtils.newtonSqrt(x*x+y*y+z*z, 12);
        x /= sqrt;
        y /= sqrt;
        z /= sqrt;
    }
}
