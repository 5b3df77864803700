/*
 * Encrypts a string with AES in CBC mode with block padding under the static apiSecret key and
 * returns the ciphertext as Base64. Each call builds a fresh cipher and key, so an instance
 * carries nothing from one call to the next.
 */
package com.bridato.snc.e.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.util.encoders.Base64;

public final class AesEncryptor {

	private org.bouncycastle.crypto.params.KeyParameter secretKey;
	private BufferedBlockCipher cipher;

	/**
	 * Selects the block engine; any value other than AES or Blowfish makes encrypt throw.
	 */
	private String algorithm = "AES";

	public AesEncryptor() {
	}

	/**
	 * Its bytes, taken in the platform default charset, become the key, so their count must be a
	 * valid key length for the engine or init fails.
	 */
	public static String apiSecret = "YOUR_API_SECRET!";

	public final String encrypt(String message) throws Exception {
		// Null and empty input both yield an empty string, not the Base64 of zero bytes.
		if (message == null || message.length() == 0) {
			return "";
		}
		byte[] clearText = message.getBytes("UTF-8");
		if (clearText == null || clearText.length == 0) {
			return new String(Base64.encode(new byte[0]));
		}

		if (algorithm.equals("AES")) {
			this.cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.AESEngine()));
		} else if (algorithm.equals("Blowfish")) {
			this.cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.BlowfishEngine()));
		} else {
			throw new Exception("Unsupported Encryption Engine");
		}
		this.secretKey = new org.bouncycastle.crypto.params.KeyParameter(apiSecret.getBytes());

		this.cipher.init(true, this.secretKey);
		// With padding the output is whole blocks: 5 input bytes give 16 output bytes, and 16 give
		// 32 because a full padding block is added.
		byte[] outbytes = new byte[cipher.getOutputSize(clearText.length)];
		int encrypted = this.cipher.processBytes(clearText, 0, clearText.length, outbytes, 0);
		encrypted += this.cipher.doFinal(outbytes, encrypted);
		// Trims the buffer to the bytes actually written so Base64 covers no unused tail; 16 bytes
		// encode to 24 characters.
		if (encrypted < outbytes.length) {
			byte[] temp = new byte[encrypted];
			System.arraycopy(outbytes, 0, temp, 0, encrypted);
			outbytes = temp;
		}

		return new String(Base64.encode(outbytes));
	}
}
