/*
 * Implements the RC4 stream cipher plus helpers that build its key from strings and ints. An
 * instance keeps its permutation and both indices, so successive applyKeystream calls continue one
 * keystream, while decryptBlock starts fresh on each call. XORing with the same keystream again
 * restores the data.
 */
package prirotor.context;

public final class Rc4Cipher {
   private int[] indices;
   private final byte[] sbox;

   public Rc4Cipher(byte[] key) {
      this.indices = new int[]{0, 0};
      this.sbox = initState(key);
   }

   private static byte[] initState(byte[] key) {
      byte[] state = new byte[256];

      int v;
      for(v = 0; v < 256; ++v) {
         state[v] = (byte)v;
      }

      int len = key.length;
      int keyPos = 0;
      v = 0;

      for(int i = 0; i < 256; ++i) {
         byte si = state[i];
         // Adding a signed key byte still gives the sum modulo 256 after & 255. An empty key fails
         // on key[0].
         v = (v + key[keyPos] + si) & 255;
         state[i] = state[v];
         state[v] = si;
         ++keyPos;
         if(keyPos >= len) {
            keyPos = 0;
         }
      }

      return state;
   }

   public final void applyKeystream(byte[] data, int lenBytes) {
      crypt(data, lenBytes, this.sbox, this.indices);
   }

   public static void decryptBlock(byte[] data, int lenBytes, byte[] key) {
      crypt(data, lenBytes, initState(key), new int[]{0, 0});
   }

   private static void crypt(byte[] data, int len, byte[] s, int[] indices) {
      int x = indices[0];
      int y = indices[1];

      for(int i = 0; i < len; ++i) {
         byte si = s[x];
         y = (y + si) & 255;
         byte sj = s[y];
         s[x] = sj;
         s[y] = si;
         x = (x + 1) & 255;
         byte keystream = s[(si + sj) & 255];
         data[i] ^= keystream;
      }

      indices[0] = x;
      indices[1] = y;
   }

   public static byte[] toBytes(String str) {
      byte[] res = new byte[str.length()];

      for(int i = 0; i < res.length; ++i) {
         res[i] = (byte)str.charAt(i);
      }

      return res;
   }

   public static void xorWithString(byte[] data, String str) {
      int len = str.length();

      for(int i = 0; i < data.length; ++i) {
         // An empty str with non-empty data throws ArithmeticException from the modulo.
         data[i] = (byte)(data[i] ^ str.charAt(i % len));
      }

   }

   public static void xorWithInt(byte[] data, int key) {
      for(int i = 0; i < data.length; ++i) {
         // Java masks the shift count to five bits, so from i 11 onward the count wraps, with 33
         // acting as 1; the cast keeps only the low eight bits.
         data[i] = (byte)(data[i] ^ key >> 3 * i);
      }

   }
}
