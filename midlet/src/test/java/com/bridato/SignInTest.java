package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.http.client.ServerFault;
import com.bridato.snc.e.crypto.AesEncryptor;
import com.bridato.snc.e.crypto.DigestUtil;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

// Sign-in job: the AES-encrypted credentials, the MD5 request signature and the server's error reply.
public class SignInTest {

    @Test
    public void credentialsDecryptWithTheSharedSecret() throws Exception {
        byte[] sealed = Base64.decode(new AesEncryptor().encrypt("123456789"));
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(false, new KeyParameter(AesEncryptor.apiSecret.getBytes()));
        byte[] out = new byte[cipher.getOutputSize(sealed.length)];
        int n = cipher.processBytes(sealed, 0, sealed.length, out, 0);
        n += cipher.doFinal(out, n);
        assertEquals("123456789", new String(out, 0, n));
    }

    @Test
    public void signatureIsLowerHexMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.md5Hex("abc"));
    }

    @Test
    public void serverFaultReadsErrorsAndSource() {
        ServerFault fault = new ServerFault("Unauthorized [FB] <sngErrors><sngError><code>tmo.clw.error.service.not.active</code>"
                + "<message>inactive</message><data>http://example.invalid/activate</data></sngError></sngErrors>");
        assertTrue(fault.hasError("tmo.clw.error.service.not.active"));
        assertEquals("http://example.invalid/activate", fault.findError("tmo.clw.error.service.not.active").getUrl());
        assertEquals("FB", fault.getSource());
    }
}
