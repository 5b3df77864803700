/*
 * Decodes fixed-width and variable-length integers from a BitBuffer. readBits, readSignedBits and
 * both Golomb reads peek 32 bits, take their field from the top and then skip exactly the bits
 * they used.
 */
package prirotor.context;

public final class BitReader {
   private final BitBuffer buffer = new BitBuffer();

   public final void load(byte[] buffer, int offset, int length) {
      this.buffer.load(buffer, offset, length);
   }

   // Variable-length code: a run of leading one bits, a zero, then the value whose width grows with the run length.
   public final int readSignedGolomb(int m) {
      int bits = this.buffer.peek();
      int zeros = 0;

      // Counts the run of leading one bits into zeros; the run's terminating zero is then bit 31
      // of bits << zeros.
      while((Integer.MIN_VALUE >>> zeros & bits) != 0) {
         ++zeros;
      }

      int n;
      int shift;
      if(zeros != 0) {
         n = m + zeros - 1;
         int plus1 = bits << zeros;
         // Sets the top bit to the inverse of the first payload bit, so a run widens the m-bit
         // range outward. With m 3, the bits 1 0 011 give -5 and 1 0 100 give 4, while 0 110 with
         // no run gives -2.
         shift = plus1 | (1073741824 & ~plus1) << 1;
         shift >>= 32 - n - 1;
      } else {
         n = m;
         shift = bits << 1;
         shift >>= 32 - m;
      }

      this.buffer.skip(zeros + 1 + n);
      return shift;
   }

   public final int readUnsignedGolomb(int b) {
      int bits = this.buffer.peek();
      int zeros = 0;

      while((Integer.MIN_VALUE >>> zeros & bits) != 0) {
         ++zeros;
      }

      int n;
      int shiftedValue;
      if(zeros != 0) {
         n = b + zeros - 1;
         int plus1 = bits << zeros;
         // The terminating zero becomes an implicit leading one. With b 3, the bits 1 0 110 yield
         // 8 + 6 = 14 using five bits, and 0 101 with no run yields 5.
         shiftedValue = plus1 | Integer.MIN_VALUE;
         shiftedValue >>>= 32 - n - 1;
      } else {
         n = b;
         shiftedValue = bits << 1;
         shiftedValue >>>= 32 - b;
      }

      this.buffer.skip(zeros + 1 + n);
      return shiftedValue;
   }

   public final int readSignedBits(int b) {
      int shiftedValue = this.buffer.peek();
      shiftedValue >>= 32 - b;
      this.buffer.skip(b);
      return shiftedValue;
   }

   public final int readBits(int b) {
      int shiftedValue = this.buffer.peek();
      shiftedValue >>>= 32 - b;
      this.buffer.skip(b);
      return shiftedValue;
   }

   public final byte[] readBytes(int numBytes) {
      return this.buffer.readBytes(numBytes);
   }
}
