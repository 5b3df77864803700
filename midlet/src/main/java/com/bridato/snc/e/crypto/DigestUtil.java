/*
 * Computes the MD5 digest of the bytes from StringUtils.toUtf8Bytes and returns it as hexadecimal
 * text.
 */
package com.bridato.snc.e.crypto;

import com.bridato.snc.util.StringUtils;

public final class DigestUtil {

    public static String md5Hex(String str) {
        org.bouncycastle.crypto.digests.MD5Digest b2 = new org.bouncycastle.crypto.digests.MD5Digest();
        byte[] result = new byte[16];
        byte[] bytes = StringUtils.toUtf8Bytes(str);
        b2.update(bytes, 0, bytes.length);
        b2.doFinal(result, 0);
        return leftPadZeros(new String(org.bouncycastle.util.encoders.Hex.encode(result)));
    }

    /**
     * Adds leading zeros until the text is 32 characters, the hex length of a 16-byte digest;
     * longer text is returned unchanged.
     */
    private static String leftPadZeros(String str) {
        String str2 = str;
        while (str2.length() < 32) {
            str2 = "0" + str2;
        }
        return str2;
    }
}
