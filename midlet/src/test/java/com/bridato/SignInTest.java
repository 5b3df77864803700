package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.http.client.ServerFault;
import com.bridato.http.response.ConnectionPool;
import com.bridato.http.response.HttpConnectionImpl;
import com.bridato.snc.e.crypto.AesEncryptor;
import com.bridato.snc.e.crypto.DigestUtil;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

// Sign-in job: the AES-encrypted credentials, the MD5 request signature, the server's error reply and the date header
// of a reply read over the client's own socket HTTP connection.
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

    @Test
    public void socketConnectionReadsTheDateHeader() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: Sun, 06 Nov 1994 08:49:37 GMT\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                }
            }).start();
            HttpConnectionImpl connection = new HttpConnectionImpl(new ConnectionPool(), "http://127.0.0.1:" + server.getLocalPort() + "/sng");
            assertEquals(784111777000L, connection.getDate());
        }
    }
}
