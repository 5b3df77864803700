package com.bridato.snc.e.crypto;

import a.b.a.e_2;
import a.b.b.a.e;

public final class AesEncryptor {

	private a.b.a.c.a_2 secretKey;
	private e_2 cipher;

	private String algorithm = "AES";

	public AesEncryptor() {
	}

	public static String apiSecret = "YOUR_API_SECRET!";

	public final String encrypt(String message) throws Exception {
		if (message == null || message.length() == 0) {
			return "";
		}
		byte[] clearText = message.getBytes();
		if (clearText == null || clearText.length == 0) {
			return new String(e.a(new byte[0]));
		}

		if (algorithm.equals("AES")) {
			this.cipher = new a.b.a.d.b(new a.b.a.e.a_2(new a.b.a.b.a_2()));
		} else if (algorithm.equals("Blowfish")) {
			this.cipher = new a.b.a.d.b(new a.b.a.e.a_2(new a.b.a.b.b()));
		} else {
			throw new Exception("Unsupported Encryption Engine");
		}
		this.secretKey = new a.b.a.c.a_2(apiSecret.getBytes());

		this.cipher.a(true, this.secretKey);
		byte[] outbytes = new byte[cipher.a(clearText.length)];
		int encrypted = this.cipher.a(clearText, 0, clearText.length, outbytes, 0);
		encrypted += this.cipher.a(outbytes, encrypted);
		if (encrypted < outbytes.length) {
			byte[] temp = new byte[encrypted];
			System.arraycopy(outbytes, 0, temp, 0, encrypted);
			outbytes = temp;
		}

		return new String(e.a(outbytes));
	}
}
