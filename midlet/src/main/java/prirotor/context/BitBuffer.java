/*
 * Holds one block as 32-bit words and serves it as a bit stream read from the top bit of each word
 * down. load must run first. The cursor is index plus bitPos, which counts the unread bits left in
 * words[index]. peek shows the next 32 bits without moving, skip advances, and readBytes jumps to
 * a word boundary before copying bytes.
 */
package prirotor.context;

public final class BitBuffer {
   private int[] words;
   private int index = 0;
   private int bitPos = 0;

   // Full words are packed little-endian; the trailing partial word is packed from the top byte down.
   public final void load(byte[] buffer, int offset, int length) {
      this.index = 0;
      this.bitPos = 32;
      // One word per started group of four bytes, plus a zero word after the data so peek can read
      // index + 1 from the last data word; length 5 gives three words.
      this.words = new int[(length + 3) / 4 + 1];

      for(int i = 0; i < this.words.length - 2; ++i) {
         int pos = offset + 4 * i;
         this.words[i] = buffer[pos] & 255 | buffer[pos + 1] << 8 & '\uff00' | buffer[pos + 2] << 16 & 16711680 | buffer[pos + 3] << 24 & -16777216;
      }

      // With length 4 the loop above runs zero times, so this last group is big-endian even when
      // it holds four bytes. Length must be at least 1, or pos falls below offset.
      int pos = offset + 4 * (this.words.length - 2);
      int value = buffer[pos] << 24 & -16777216;
      ++pos;
      if(pos < offset + length) {
         value |= buffer[pos] << 16 & 16711680;
         ++pos;
         if(pos < offset + length) {
            value |= buffer[pos] << 8 & '\uff00';
            ++pos;
            if(pos < offset + length) {
               value |= buffer[pos] & 255;
            }
         }
      }

      this.words[this.words.length - 2] = value;
      this.words[this.words.length - 1] = 0;
   }

   public final int peek() {
      int bitOffset;
      if((bitOffset = 32 - this.bitPos) != 0) {
         int nextTopBits = this.words[this.index + 1] >>> this.bitPos;
         return this.words[this.index] << bitOffset | nextTopBits;
      } else {
         return this.words[this.index];
      }
   }

   public final byte[] readBytes(int numBytes) {
      byte[] data = new byte[numBytes];
      // Discards the rest of a partly read word; a word with bitPos 32 is untouched and is copied
      // from its start.
      if(this.bitPos != 0 && this.bitPos != 32) {
         this.skip(this.bitPos);
      }

      for(int i = 0; i < numBytes; ++i) {
         switch(i % 4) {
         case 0:
            data[i] = (byte)(this.words[this.index + i / 4] & 255);
            break;
         case 1:
            data[i] = (byte)(this.words[this.index + i / 4] >>> 8 & 255);
            break;
         case 2:
            data[i] = (byte)(this.words[this.index + i / 4] >>> 16 & 255);
            break;
         case 3:
            data[i] = (byte)(this.words[this.index + i / 4] >> 24);
         }
      }

      this.index += (numBytes + 3) / 4;
      return data;
   }

   public final void skip(int numBits) {
      // With bitPos 6 and numBits 8, index rises by one and bitPos becomes 30. numBits must stay
      // below bitPos + 32, since at most one word boundary is crossed.
      if(numBits >= this.bitPos) {
         ++this.index;
         this.bitPos = 32 - (numBits - this.bitPos);
      } else {
         this.bitPos -= numBits;
      }

   }
}
