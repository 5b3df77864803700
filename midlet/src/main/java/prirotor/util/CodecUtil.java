/*
 * unzip passes src and dest to a_2.a and rethrows any IOException as an unchecked
 * RuntimeException; atan2 approximates an angle in radians with plain arithmetic.
 */
package prirotor.util;

import java.io.IOException;

public final class CodecUtil {
   private CodecUtil() {
   }

   public static void unzip(byte[] src, byte[] dest) {
      try {
         (new com.java4ever.apime.io.a_2()).a(src, dest);
      } catch (IOException e) {
         throw new RuntimeException("Unzipping failed");
      }
   }

   // Fast approximation of the angle; the small offset avoids division by zero.
   public static double atan2(double y, double x) {
      double angle;
      double r = Math.abs(y) + 1.0E-10D;
      if(x >= 0.0D) {
         // y 1, x 1 gives about pi/4, x 0 gives about pi/2, and y 0, x -1 takes the other branch
         // to about pi.
         angle = 0.7853981633974483D - 0.7853981633974483D * ((x - r) / (x + r));
      } else {
         angle = 2.356194490192345D - 0.7853981633974483D * ((x + r) / (r - x));
      }

      if(y < 0.0D) {
         return -angle;
      } else {
         return angle;
      }
   }
}
