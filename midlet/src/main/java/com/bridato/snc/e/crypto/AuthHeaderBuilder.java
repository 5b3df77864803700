/*
 * Builds an SngAuth authorization header by signing a request. The signature base string joins the
 * base URL, the extracted path and the query with authApiKey and authVersion appended and passed
 * through sortParams; the secret is appended to it and the MD5 hex digest becomes authSig. The
 * header carries the API key, signature and version but not the secret.
 */
package com.bridato.snc.e.crypto;

import com.bridato.snc.util.StringUtils;
import com.bridato.snc.log.Logger;

/**
 * Helper class to build authorization header for SNS.
 */
public final class AuthHeaderBuilder {

    /**
     * Created lazily on the first call and reused; it holds no per-request state.
     */
    private static AuthHeaderBuilder instance;

    public static String buildAuthHeader(String baseUrl, String path, String query,
            AuthParams params) {

        if (instance == null) {
            instance = new AuthHeaderBuilder();
        }
        String signatureBaseString = instance.getSignatureBaseString(baseUrl, path, query, params);

        Logger.log(new StringBuffer().append("Signature Base String : ")
                .append(signatureBaseString).toString());

        String hashedString = hashString(signatureBaseString, params.secret);
        // Result shape: SngAuth authApiKey="K", authSig="H", authVersion="V".
        return new StringBuffer().append(
                new StringBuffer().append(
                        new StringBuffer().append("SngAuth authApiKey=\"").append(params.apiKey)
                                .append("\", ").toString()).append("authSig=\"")
                        .append(hashedString).append("\", ").toString()).append("authVersion=\"")
                .append(params.version).append("\"").toString();
    }

    private String getSignatureBaseString(String baseUrl, String path, String query,
            AuthParams params) {
        // A null query is appended as the text "null" by StringBuffer.
        String q = StringUtils.sortParams(new StringBuffer().append(query).append("&authApiKey=")
                .append(params.apiKey).append("&authVersion=").append(params.version).toString());
        String path2 = StringUtils.extractPath(path);
        // Puts exactly one ampersand between the path and the parameters whether or not q already
        // begins with one.
        return new StringBuffer().append(baseUrl).append("&").append(path2)
                .append(q.startsWith("&") ? q : "&" + q).toString();
    }

    private static String hashString(String signatureBaseString, String secret) {
        signatureBaseString = new StringBuffer().append(signatureBaseString).append(secret)
                .toString();
        signatureBaseString = DigestUtil.md5Hex(signatureBaseString);
        return signatureBaseString;
    }
}
