/*
 * Holds the API key, version and signing secret, read directly by AuthHeaderBuilder through
 * package access.
 */
package com.bridato.snc.e.crypto;

public final class AuthParams {

    String apiKey;
    String version;
    String secret;

    public AuthParams(String key, String ver, String secret) {
        this.apiKey = key;
        this.version = ver;
        this.secret = secret;
    }
}
