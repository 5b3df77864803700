/*
 * Logs an account in to the remote auth endpoint and hands the reply to the token parser. login
 * builds the URL from the site root, the manager's tag and the account key, encrypts username and
 * password with AesEncryptor, posts them form-encoded through ServiceHttpClient, and parses the
 * XML reply, which stores the uid on the account. Every failure in encryption or parsing surfaces
 * as a RuntimeException carrying the localised login error.
 */
package com.bridato.snc.e.auth;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.e.crypto.AesEncryptor;
import com.bridato.snc.e.response.TokenParser;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public final class AuthService {

    /**
     * Client bound to the "snsAuth" service name; it supplies the site root and performs the post.
     */
    private ServiceHttpClient config;

    public AuthService(HttpConnector httpConnector) {
        this.config = new ServiceHttpClient(httpConnector, "snsAuth");
    }

    public final void login(UploadItem account, UploadManager configuration) {
        Logger.log("Getting auth");
        // Example: root R, tag T and key K give R/sng/user/T/sns/K/auth.
        String path = new StringBuffer().append(getUserUrl(configuration)).append("/sns/")
                .append(account.getKey()).append("/auth").toString();
        String postdata = getPostdata(account);
        byte[] value = getEncodedPostdata(account).getBytes();
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Both the raw and the URL-encoded bodies go to postBytes, so each credential is encrypted
        // twice per login.
        String response = this.config.postBytes(path, value, postdata, headers);
        try {
            // The reply is read as UTF-8 and the parser sets the account uid; any error here,
            // including a null reply, is replaced by the localised login error and its cause is
            // dropped.
            new TokenParser().parseToken(new ByteArrayInputStream(response.getBytes("UTF-8")), account);
        } catch (Throwable e) {
            throw new RuntimeException(Localisation.translate("login.error"));
        }
    }

    /**
     * Applied to the username as well as the password; any exception from encryption becomes a
     * RuntimeException with the localised login error.
     */
    private static String encryptPassword(String password) {
        try {
            return new AesEncryptor().encrypt(password);
        } catch (Exception e) {
            throw new RuntimeException(Localisation.translate("login.error"));
        }
    }

    private String getUserUrl(UploadManager props) {
        return new StringBuffer().append("").append(this.config.siteRoot()).append("/sng/user/")
                .append(props.getTag()).toString();
    }

    private String getPostdata(UploadItem account) {
        return new StringBuffer().append("username=").append(encryptPassword(account.getUsername()))
                .append("&password=").append(encryptPassword(account.getPassword())).toString();
    }

    // Same credentials as getPostdata, URL-encoded for the request body
    private String getEncodedPostdata(UploadItem account) {
        return new StringBuffer().append("username=")
                .append(StringUtils.urlEncode(encryptPassword(account.getUsername())))
                .append("&password=")
                .append(StringUtils.urlEncode(encryptPassword(account.getPassword()))).toString();
    }

}
