/*
 * Holds a mutable 3D float vector; normalize scales it to unit length using MapUtil's square root.
 */
package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.MapUtil;

public class Vector3 {
  public float x;
  public float y;
  public float z;

  public final void normalize() {
    float mag = MapUtil.sqrtNewton(x * x + y * y + z * z, (12));
    x /= mag;
    y /= mag;
    z /= mag;
  }
}
