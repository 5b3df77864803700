package prirotor.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** RC4 that decrypts the hybrid map tiles and datasets. */
public class Rc4CipherTest {

	private static final byte[] PLAIN = Rc4Cipher.toBytes("Plaintext");

	@Test
	public void sameKeyTwiceGivesThePlainTextBack() {
		byte[] data = (byte[]) PLAIN.clone();
		Rc4Cipher.decryptBlock(data, data.length, Rc4Cipher.toBytes("Key"));
		assertFalse(Arrays.equals(PLAIN, data));
		Rc4Cipher.decryptBlock(data, data.length, Rc4Cipher.toBytes("Key"));
		assertArrayEquals(PLAIN, data);
	}

	@Test
	public void streamGoesOnAcrossBlocks() {
		byte[] whole = (byte[]) PLAIN.clone();
		Rc4Cipher.decryptBlock(whole, whole.length, Rc4Cipher.toBytes("Key"));
		byte[] parts = (byte[]) PLAIN.clone();
		Rc4Cipher cipher = new Rc4Cipher(Rc4Cipher.toBytes("Key"));
		cipher.applyKeystream(parts, 4);
		byte[] rest = new byte[parts.length - 4];
		System.arraycopy(parts, 4, rest, 0, rest.length);
		cipher.applyKeystream(rest, rest.length);
		System.arraycopy(rest, 0, parts, 4, rest.length);
		assertArrayEquals(whole, parts);
	}
}
