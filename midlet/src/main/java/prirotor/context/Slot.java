/*
 * Mutable holder of a ClassInfo with a length and an offset; the empty constructor leaves them
 * null and zero.
 */
package prirotor.context;

import prirotor.ClassInfo;

public final class Slot {
   public ClassInfo desc;
   public int length;
   public int offset;

   public Slot(ClassInfo desc, int length, int offset) {
      this.desc = desc;
      this.length = length;
      this.offset = offset;
   }

   public Slot() {
   }
}
