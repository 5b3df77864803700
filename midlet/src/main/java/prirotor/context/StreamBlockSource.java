/*
 * Reads each block straight from an InputStream into a new buffer with four spare bytes and loads
 * it into a BitReader; getStream lets subclasses read the same stream.
 */
package prirotor.context;

import java.io.IOException;
import java.io.InputStream;

import prirotor.GeoException;
import prirotor.util.StringUtil;

public class StreamBlockSource implements BlockSource {
   private final InputStream stream;

   public StreamBlockSource(InputStream stream) {
      this.stream = stream;
   }

   public void readInto(BitReader reader, int byteCount) throws GeoException {
      byte[] bitBuffer = new byte[byteCount + 4];

      try {
         int numBytesRead = StringUtil.readFully(this.stream, bitBuffer, byteCount);
         // A short read fails, and so does a byteCount of 0, since readFully reports -1 when it
         // reads nothing.
         if(numBytesRead != byteCount) {
            throw new GeoException("Error reading stream");
         }
      } catch (IOException e) {
         throw new GeoException("Error reading stream");
      }

      reader.load(bitBuffer, 0, byteCount);
   }

   protected final InputStream getStream() {
      return this.stream;
   }
}
