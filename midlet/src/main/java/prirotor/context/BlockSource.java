/*
 * Contract for filling a BitReader with the next byteCount bytes of a block.
 */
package prirotor.context;

import prirotor.GeoException;

public interface BlockSource {
   void readInto(BitReader reader, int byteCount) throws GeoException;
}
