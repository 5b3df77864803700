package com.bridato.snc.e.crypto;

import com.bridato.snc.util.StringUtils;

public final class DigestUtil {

    public static String md5Hex(String str) {
        a.b.a.a.b b2 = new a.b.a.a.b();
        byte[] result = new byte[16];
        byte[] bytes = StringUtils.toBytes(str);
        b2.a(bytes, 0, bytes.length);
        b2.b(result, 0);
        return leftPadZeros(new String(a.b.b.a.d.a(result)));
    }

    private static String leftPadZeros(String str) {
        String str2 = str;
        while (str2.length() < 32) {
            str2 = "0" + str2;
        }
        return str2;
    }
}
