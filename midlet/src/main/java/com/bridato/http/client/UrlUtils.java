package com.bridato.http.client;

import com.bridato.snc.log.Logger;
import com.bridato.snc.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class UrlUtils {

	public static String getHost(String uriStr) {
		String path = uriStr.substring(uriStr.indexOf("://") != -1 ? uriStr.indexOf("://") + "://".length() : 0);
		path = stripQuery(path);
		int slash = path.indexOf("/") != -1 ? path.indexOf("/") : path.length();
		int colon = path.indexOf(":") != -1 && path.indexOf(":") < slash ? path.indexOf(":"): slash;
		return path.substring(0, colon); 
	}
	
	public static String getPath(String uriStr) {
		String path = stripQuery(stripScheme(uriStr));
		return (path.indexOf("/") != -1 ? path.substring(path.indexOf("/")) : "/");
	}

	private static String stripScheme(final String uriStr) {
		return uriStr.indexOf("://") != -1 ?  uriStr.substring(uriStr.indexOf("://") + "://".length()) : uriStr; 
	}

	public static String stripQuery(final String uriStr) {
		return uriStr.indexOf("?") != -1 ? uriStr.substring(0, uriStr.indexOf("?")) : uriStr;
	}
	
	public static String getQuery(String uriStr) {
		uriStr = stripScheme(uriStr);
		// Everything after the first "?", without the "?" itself, or "" when there is no query.
		return uriStr.indexOf("?") != -1 ? uriStr.substring(uriStr.indexOf("?")+1) : "";
	}
	
	public static int getPort(String uriStr) {
		uriStr = stripScheme(uriStr);
		uriStr = uriStr.indexOf("/") != -1 ? uriStr.substring(0, uriStr.indexOf("/")) : uriStr;
		return uriStr.indexOf(":") != -1 ? Integer.parseInt(uriStr.substring(uriStr.indexOf(":")+1)) : 80; 
	}
	
    /**
     * Create a query String from a set of parameters.
     *
     * @param parameters query string parameters
     * @param encode not used, values are appended as they are
     * @return the query String, or an empty String on error
     */
    public static String buildQuery(Hashtable parameters, boolean encode) {
        try {
            StringBuffer result = new StringBuffer();
            // Parameters come out in Hashtable enumeration order, not insertion order.
            Enumeration keysIterator = parameters.keys();
            while (keysIterator.hasMoreElements()) {
                String currentKey = (String) keysIterator.nextElement();
                result.append(currentKey).append("=");
                result.append(parameters.get( currentKey ).toString());
                result.append("&");
            }
            // Removes the last separator, e.g. "a=1&b=2&" becomes "a=1&b=2".
            String stripped = StringUtils.stripTrailingAmpersand(result.toString());
            return StringUtils.toUtf8(stripped);
        } catch (Throwable th) {
            Logger.logError("Error building parameter data ", th);
            return "";
        }
    }
	
	/**
     * Create a query String from a list of key/value String pairs.
     *
     * @param parameters query string parameters
     * @param encode should the values be url encoded
     * @return the query String, or an empty String on error
     */
    public static String buildQuery(Vector parameters, boolean encode) {
        try {
        	StringBuffer result = new StringBuffer();
        	String[] keyValue;
            for (int i = 0; i < parameters.size(); i++) {
            	// Each element must be a String[] with the key at index 0 and the value at index
            	// 1. Vector order is kept in the output.
            	keyValue = (String[]) parameters.elementAt( i );
                result.append(keyValue[0]).append("=");
                if(encode) {
                    result.append(StringUtils.urlEncode(keyValue[1]));
                } else {
                    result.append(keyValue[1]);
                }
            	result.append("&");	
            }
            String stripped = StringUtils.stripTrailingAmpersand(result.toString());
            return StringUtils.toUtf8(stripped);
        } catch (Throwable th) {
            Logger.logError("Error building parameter data ", th);
            return "";
        }
    }

}
