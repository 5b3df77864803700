/*
 * Keeps cookies per host in memory. storeCookies files a response's Set-Cookie header under its
 * host and cookie name. sendCookies writes every stored entry for a request's host back as a
 * cookie request header. Both do nothing unless the enableCookies property is true. The table
 * belongs to the single instance from getInstance, so cookies stored from one connection reach
 * later connections to the same host.
 */
package com.bridato.http.cookie;

import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.UrlUtils;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
    private static CookieManager instance      = null;

    /**
     * Maps a host string from UrlUtils.getHost to a Hashtable of cookie name to the full
     * Set-Cookie header text, attributes included.
     */
    private Hashtable            cookiesByHost = new Hashtable();

    public static CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public final void storeCookies(HttpConnection request) {

        if (AppProperties.isTrue("enableCookies")) {

            try {

                String setCookie = ConnectionUtils.getHeader(request, "set-cookie");

                // An empty header means the response set no cookie, so nothing is stored.
                if (setCookie.equals("")) {
                    return;
                } else {
                    Vector setCookieElements = StringUtils.split(setCookie, ";");

                    String cookieProperty;
                    cookieProperty = setCookieElements.elementAt(0).toString();

                    // The name is the text before the first '=' in the first ';' segment; for a
                    // header "sid=7; path=/" the name is sid.
                    String key = StringUtils.split(cookieProperty, "=").elementAt(0).toString();
                    String value = StringUtils.split(cookieProperty, "=").elementAt(1).toString();

                    String host = UrlUtils.getHost(request.getHost());

                    // The host's existing table is reused, so a new name adds an entry and a
                    // repeated name replaces the earlier header.
                    Hashtable cookies = (Hashtable) (AppProperties.isTrue("enableCookies") && cookiesByHost.containsKey(host) ? cookiesByHost.get(host)
                            : new Hashtable());

                    Logger.log("Adding Cookie :" + key);

                    cookies.put(key, setCookie);
                    cookiesByHost.put(host, cookies);
                }
            } catch (Throwable e) {
                // a malformed cookie is ignored
            }
        }
    }

    public final void sendCookies(HttpConnection connection) {

        if (AppProperties.isTrue("enableCookies")) {
            try {

                String host = UrlUtils.getHost(connection.getHost());

                if (cookiesByHost.containsKey(host)) {
                    Hashtable cookies = (Hashtable) cookiesByHost.get(host);

                    Enumeration keys = cookies.keys();

                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement().toString();
                        String value = cookies.get(key).toString();

                        Logger.log("Adding Cookie :" + key);
                        ConnectionUtils.setRequestHeader(connection, "cookie", value);

                    }
                }

            } catch (Throwable e) {
                // Unlike in storeCookies, a failure here is not ignored but raised as a connection
                // ProtocolException.
                throw new ProtocolException(ProtocolException.TYPE_CONNECTION, "Couldn't add cookie", e);
            }
        }

    }
}
