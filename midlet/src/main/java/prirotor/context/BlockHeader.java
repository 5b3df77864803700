/*
 * Parses a block's 7-bit header: the low three bits are the encoding, then two bits each for
 * filter0 and filter1. It then reads as many unsigned Golomb (b 3) coefficients as the two tables
 * give for those fields.
 */
package prirotor.context;

public final class BlockHeader {
   private static final int[] firstTable = new int[]{1, 1, 1, 1, 0, 0, 1, 0};
   private static final int[] secondTable = new int[]{0, 0, 1, 0};
   private final byte[] coeffs;
   private final int encoding;
   private final int filter0;
   private final int filter1;

   public BlockHeader(BitReader reader) {
      int bits = reader.readBits(7);
      this.encoding = bits & 7;
      this.filter0 = (bits & 24) >>> 3;
      this.filter1 = (bits & 96) >>> 5;
      this.coeffs = new byte[12];

      int i;
      // Encodings 0 to 3 and 6 carry one coefficient in slot 0, and the other encodings leave it
      // 0. A filter value of 2 reads one coefficient into slot 4 or 8, which no getter returns.
      for(i = 0; i < firstTable[this.encoding]; ++i) {
         this.coeffs[i] = (byte)reader.readUnsignedGolomb(3);
      }

      for(i = 0; i < secondTable[this.filter0]; ++i) {
         this.coeffs[4 + i] = (byte)reader.readUnsignedGolomb(3);
      }

      for(i = 0; i < secondTable[this.filter1]; ++i) {
         this.coeffs[8 + i] = (byte)reader.readUnsignedGolomb(3);
      }

   }

   public final int getEncoding() {
      return this.encoding;
   }

   public final byte getCoeff() {
      return this.coeffs[0];
   }

   public final int getFilter0() {
      return this.filter0;
   }

   public final int getFilter1() {
      return this.filter1;
   }
}
