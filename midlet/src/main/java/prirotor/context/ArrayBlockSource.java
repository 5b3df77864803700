/*
 * Serves blocks from an in-memory byte array to a BitReader, moving a cursor forward by each
 * block's length and throwing GeoException for any block that would run past the limit given at
 * construction rather than past data.length.
 */
package prirotor.context;

import prirotor.GeoException;

public final class ArrayBlockSource implements BlockSource {
   private byte[] data;
   private int pos;
   private int limit;

   public ArrayBlockSource(byte[] data, int limit) {
      this.data = data;
      this.limit = limit;
      this.pos = 0;
   }

   public final void readInto(BitReader reader, int len) throws GeoException {
      if(this.pos + len > this.limit) {
         throw new GeoException("StreamError");
      } else {
         reader.load(this.data, this.pos, len);
         this.pos += len;
      }
   }

   public final void reset() throws GeoException {
      this.pos = 10;
   }
}
