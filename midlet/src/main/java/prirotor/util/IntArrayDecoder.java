/*
 * Decodes one int array from a BitReader. It reads a count as unsigned Golomb (b 8), then a
 * BlockHeader, then the values in the encoding the header names. Last come zero, one or two
 * running-sum passes chosen by the two filter fields. A count of 0 returns null before any header
 * is read. Unknown encodings or filter values raise Error rather than an Exception.
 */
package prirotor.util;

import prirotor.context.BitReader;
import prirotor.context.BlockHeader;

public final class IntArrayDecoder {
   private IntArrayDecoder() {
   }

   public static int[] decodeInts(BitReader reader, int bits) {
      int numShorts = reader.readUnsignedGolomb(8);
      if(numShorts == 0) {
         return null;
      } else {
         int[] coords = new int[numShorts];
         BlockHeader header = new BlockHeader(reader);
         byte c = header.getCoeff();
         int i;
         int width;
         // c, the header's slot-0 coefficient, serves as the Golomb parameter or the fixed bit
         // width; encoding 5 does not use it, and the header leaves it 0 there.
         switch(header.getEncoding()) {
         case 0:
            for(i = 0; i < numShorts; ++i) {
               coords[i] = reader.readSignedGolomb(c);
            }
            break;
         case 1:
            for(i = 0; i < numShorts; ++i) {
               coords[i] = reader.readUnsignedGolomb(c);
            }
            break;
         case 2:
            for(i = 0; i < numShorts; ++i) {
               coords[i] = reader.readSignedBits(c);
            }
            break;
         case 3:
            for(i = 0; i < numShorts; ++i) {
               coords[i] = reader.readBits(c);
            }
            break;
         case 5:
            // The packed byte count is read as unsigned Golomb (b 3); readBytes then moves to the
            // next word boundary before copying.
            byte[] zipped = reader.readBytes(reader.readUnsignedGolomb(3));
            byte[] unzipped = new byte[numShorts * (bits / 8)];
            CodecUtil.unzip(zipped, unzipped);
            // bits sets the item size: 8 gives one byte, 16 gives two and 32 gives four, each
            // little-endian, with the one- and two-byte forms zero-extended.
            if((width = bits / 8) > 2) {
               for(i = 0; i < numShorts; ++i) {
                  coords[i] = unzipped[i * width] & 255 | unzipped[i * width + 1] << 8 & '\uff00' | unzipped[i * width + 2] << 16 & 16711680 | unzipped[i * width + 3] << 24 & -16777216;
               }
            } else if(width > 1) {
               for(i = 0; i < numShorts; ++i) {
                  coords[i] = unzipped[i * width] & 255 | unzipped[i * width + 1] << 8 & '\uff00';
               }
            } else {
               for(i = 0; i < numShorts; ++i) {
                  coords[i] = unzipped[i * width] & 255;
               }
            }
            break;
         case 6:
            // The first value is a raw signed 32-bit word, and the rest are signed Golomb with
            // parameter c.
            coords[0] = reader.readSignedBits(32);

            for(i = 1; i < numShorts; ++i) {
               coords[i] = reader.readSignedGolomb(c);
            }
            break;
         default:
            throw new Error("Unsupported encoding");
         }

         switch(header.getFilter0()) {
         case 0:
            break;
         case 1:
            integrate(coords);
            break;
         default:
            throw new Error("Unsupported filter0 in encoding");
         }

         switch(header.getFilter1()) {
         case 0:
            break;
         case 1:
            integrate(coords);
            break;
         default:
            throw new Error("Unsupported filter1 in encoding");
         }

         return coords;
      }
   }

   private static void integrate(int[] arr) {
      // Turns differences into running sums in place: 5, 2, -1 becomes 5, 7, 6, and a second pass
      // gives 5, 12, 18.
      for(int i = 1; i < arr.length; ++i) {
         arr[i] += arr[i - 1];
      }

   }
}
