/*
 * Reads blocks like its parent but runs each one through an RC4 cipher. The key is the url bytes
 * XORed with subUrl, version and model. The cipher keeps its state between readInto calls, so the
 * keystream runs on from one block to the next, while decryptArray decrypts a single array with
 * fresh state.
 */
package prirotor.context;

import java.io.IOException;
import java.io.InputStream;

import prirotor.GeoException;
import prirotor.util.StringUtil;

public final class DecryptingStream extends StreamBlockSource {
   private final Rc4Cipher cipher;

   public DecryptingStream(InputStream stream, String subUrl, int version, int model, String url) {
      super(stream);
      // The key has one byte per url char, keeping only each char's low eight bits, so subUrl,
      // version and model are folded into that length.
      byte[] key = Rc4Cipher.toBytes(url);
      Rc4Cipher.xorWithString(key, subUrl);
      Rc4Cipher.xorWithInt(key, version);
      Rc4Cipher.xorWithInt(key, model);
      this.cipher = new Rc4Cipher(key);
   }

   public final void readInto(BitReader reader, int lenBytes) throws GeoException {
      byte[] buffer = new byte[lenBytes + 4];

      try {
         int numBytesRead = StringUtil.readFully(this.getStream(), buffer, lenBytes);
         if(numBytesRead != lenBytes) {
            throw new GeoException("Error reading stream");
         }

         this.cipher.applyKeystream(buffer, lenBytes);
      } catch (IOException e) {
         throw new GeoException("Error reading stream");
      }

      reader.load(buffer, 0, lenBytes);
   }

   public static void decryptArray(byte[] data, String subUrl, int version, int model, String url) {
      byte[] key = Rc4Cipher.toBytes(url);
      Rc4Cipher.xorWithString(key, subUrl);
      Rc4Cipher.xorWithInt(key, version);
      Rc4Cipher.xorWithInt(key, model);
      Rc4Cipher.decryptBlock(data, data.length, key);
   }
}
