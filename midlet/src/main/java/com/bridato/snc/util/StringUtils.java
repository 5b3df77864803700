package com.bridato.snc.util;

import com.bridato.snc.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * String utility class.
 *
 */
public final class StringUtils {

    /**
     * Each key is replaced as ${key}. For example, {name=Bob} turns "Hi ${name}" into "Hi Bob".
     * Keys go in Hashtable order, so a value that contains another ${...} may or may not be
     * expanded.
     */
    public static String replaceVariables(String src, Hashtable varTable) {
        Enumeration e = varTable.keys();

        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            src = replaceAll(src,    "${" + key + "}", varTable.get(key).toString());
        }

        return src;
    }

    /**
     * Scanning resumes after the inserted text, so the replacement is never rescanned. For
     * example, replaceAll("aa","a","aa") gives "aaaa".
     */
    public static String replaceAll(String in, String from, String to) {
        int index = 0;
        while ((index = in.indexOf(from, index)) != -1) {
            in = in.substring(0, index) + to + in.substring(index + from.length());
            index += to.length();
        }

        return in;
    }
    /**
     * Empty pieces are kept: split("a,,b", ",") gives [a, "", b]. An empty source gives [""], so
     * the result always has at least one element.
     */
    public static Vector split(String source, String delimiter) {
        Vector strings = new Vector();

        int to = 0;
        int from = 0;
        int delimiterLength = delimiter.length();

        while ((to = source.indexOf(delimiter, from)) != -1) {
            final String sub = source.substring(from, to);
            from = to + delimiterLength;
            strings.addElement(sub);
        }

        String rest = source.substring(from);
        strings.addElement(rest);

        return strings;
    }
    
    /**
     * "&" is escaped first so the ampersands added by the later replacements are not escaped
     * again.
     */
    public static String escapeXml(String in) {
        in = replaceAll(in, "&","&amp;");
        in = replaceAll(in, "\u2019","&apos;");
        in = replaceAll(in, "'","&apos;");
        in = replaceAll(in, "\"","&quot;");
        in = replaceAll(in, "<","&lt;");
        in = replaceAll(in, ">","&gt;");
        return in;
    }

    /**
     * "&amp;" is undone last so "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static String unescapeXml(String in) {
        in = replaceAll(in, "&apos;", "'");
        in = replaceAll(in, "&quot;", "\"");
        in = replaceAll(in, "&lt;", "<");
        in = replaceAll(in, "&gt;", ">");
        in = replaceAll(in, "&amp;", "&");
        in = replaceAll(in, "¤","€");
        return in;
    }

    /**
     * Blank pieces are dropped and the rest trimmed: " a , ,b " gives [a, b].
     */
    public static Vector splitTrimmed(String source, String delimiter) {
        Vector tokens = new Vector();
        Vector splitted = split(source, delimiter);

        for(int i = 0; i < splitted.size(); i++){
            String splitPart = splitted.elementAt(i).toString().trim();
            if(!splitPart.equals("")) {
                tokens.addElement(splitPart);
            }
        }
        return tokens;
    }

    /**
     * Both null and "" return "".
     */
    public static String toUtf8(final String src) {
        try {
            return (src == null || src.equals("")) ? "" : new String(src.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logError("Exception unsupportedEncoding for " + src, e);
            return src;
        } catch (Throwable t) {
            Logger.logError("Exception utf " + src, t);
            return src;
        }
    }

    public static byte[] toUtf8Bytes(final String s) {
        try{
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding.
            return s.getBytes();
        }
    }

    /**
     * Bubble sorts the "&"-separated parameters by String.compareTo and keeps duplicates. For
     * example, "b=2&a=1" gives "a=1&b=2".
     */
    public static String sortParams(final String params) {
        final Vector vp = split(params, "&");

        boolean sorted = false;

        while(!sorted) {
            sorted = true;
            for (int i = 0; i < vp.size() - 1; i++) {
                final String s1 = (String) vp.elementAt(i);
                final String s2 = (String) vp.elementAt(i + 1);
                if (s1.compareTo(s2) > 0) {
                    vp.setElementAt(s2, i);
                    vp.setElementAt(s1, i + 1);
                    sorted = false;
                }
            }
        }

        String paramStr = "";

        for (int i = 0; i < vp.size(); i++) {
            final String p = (String) vp.elementAt(i);
            paramStr = i == vp.size() - 1 ? paramStr + p : paramStr + p + "&";
        }

        return paramStr;
    }

    public static String extractPath(final String url) {
        final Vector uriElements = StringUtils.split(url, String.valueOf('/'));
        String ret = String.valueOf('/');

        for (int i = 3; i < uriElements.size(); i++) {
            String xUritoken = (String) uriElements.elementAt(i);
            if (i == uriElements.size() - 1) {
                int q;
                if ((q = xUritoken.indexOf("?")) != -1) {
                    xUritoken = xUritoken.substring(0, q);
                }
                ret = ret + xUritoken;
            } else {
                ret = ret + xUritoken + '/';
            }
        }

        return ret;
    }

    public static String getQuery(final String url) {
        final int q = url.indexOf("?");
        // A trailing "?" with nothing after it gives "".
        return (q != -1) && (q != url.length() - 1) ? url.substring(q + 1) : "";
    }

    // path with no query
    public static String stripQuery(final String url) {
        return url.indexOf("?") != -1 ? url.substring(0, url.indexOf("?")) : url;
    }

    public static String randomDigits(final int numDigits) {
        final int maxDigit = 10;
        final Random random = new Random();

        String s = "";
        for (int i = 0; i < numDigits; i++) {
            final int digit = Math.abs(random.nextInt())  % maxDigit;
            s = s + String.valueOf(digit);
        }

        return s;
    }

    /**
     * Only ASCII letters and digits pass unchanged. Every other char becomes "%" plus its char
     * code in upper-case hex, so ' ' gives "%20". Chars above 0xFF give more than two hex digits.
     */
    public static String urlEncode(final String s) {
        int ch;
        final StringBuffer encoded;

        if (s != null) {
            encoded = new StringBuffer();
            int index = 0;

            // loop ends when charAt runs past the end of the string
            try {
                while (true) {
                    ch = s.charAt(index++);

                    if ((ch >= '0' && ch <= '9') ||
                            (ch >= 'A' && ch <= 'Z') ||
                            (ch >= 'a' && ch <= 'z')) {
                        encoded.append((char) ch);
                    } else {
                        encoded.append("%");
                        // Pads a single hex digit, so tab (9) gives "%09".
                        if (ch <= 0xF) {
                            encoded.append("0");
                        }

                        encoded.append(Integer.toHexString(ch).toUpperCase());
                    }
                }
            } catch (Exception e) {
            }

            return encoded.toString();
        } else {
            return null;
        }
    }

    public static Hashtable parseDefault(final String data) {
        return parseKeyValues(data, "\n", "=");
    }

    /**
     * For each line, everything from the first '#' is dropped, the rest is trimmed, and a literal
     * "\n" becomes a newline. The line is then split at the first assignment. Key and value are
     * not trimmed, so "a = b" gives key "a " and value " b". substring(idx + 1) assumes a one-char
     * assignment. Lines without one are skipped, and a later duplicate key overwrites an earlier
     * one.
     */
    public static Hashtable parseKeyValues(final String data, final String delimiter, final String assignment) {
        final Hashtable ret = new Hashtable();

        final Vector lines = split(data, delimiter);
        for (int i = 0; i < lines.size(); i++) {
            String nvs = lines.elementAt(i).toString();

            // strip comments
            if (nvs.indexOf('#') != -1) {
                nvs = nvs.substring(0, nvs.indexOf('#'));
            }
            nvs = nvs.trim();

            // transform "\n" to newline
            int idx;
            while ((idx  = nvs.indexOf("\\n")) != -1) {
                nvs = nvs.substring(0, idx) + "\n" + nvs.substring(idx + 2);
            }

            // add key value pair
            if ((idx = nvs.indexOf(assignment)) != -1) {
                ret.put(nvs.substring(0, idx), nvs.substring(idx + 1));
            }
        }
        return ret;
    }

    /**
     * With no dot, the whole last segment is returned: "dir/readme" gives "readme" and
     * "a/b.tar.gz" gives "gz".
     */
    public static String getExtension(String name) {
        name = getLastSegment(name);
        return (name.lastIndexOf('.') != -1) ? name.substring(name.lastIndexOf('.') + 1) : name;
    }

    /**
     * One trailing slash is ignored, so "a/b/" gives "b".
     */
    public static String getLastSegment(String path) {
        path = path.trim();
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

        return path.indexOf('/') != -1 ? path.substring(path.lastIndexOf('/') + 1) : path;
    }

    public static String stripTrailingAmpersand(String in) {
        if (in.length() > 0  && in.lastIndexOf('&') == in.length() - 1) {
            in = in.substring(0, in.length() - 1);
        }

        return in;
    }

    /**
     * Each newline becomes the two chars '\' and 'n', which parseKeyValues turns back into a
     * newline. After the insert, i points at '\' and the next step checks 'n', so no char is
     * handled twice.
     */
    public static String escapeNewlines(final String in) {
        final StringBuffer sb = new StringBuffer(in);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\n') {
                sb.setCharAt(i, 'n');
                sb.insert(i, '\\');
            }
        }
        return sb.toString();
    }

    /**
     * Entries from table2 overwrite equal keys in table1.
     */
    public static void putAll(final Hashtable table1, final Hashtable table2) {
        final Enumeration e = table2.keys();

        while (e.hasMoreElements()) {
            final String key = e.nextElement().toString();
            table1.put(key, table2.get(key));
        }
    }

    /**
     * An empty in returns value whatever the index is. An index at or past the end appends value.
     */
    public static String insertAt(String in, final String value, final int index) {
        if (in.length() == 0) {
            return value;
        }

        if (index >= in.length()) {
            in = in + value;
            return in;
        }

        final String first = in.substring(0, index);
        final String second = in.substring(index);

        in = first + value + second;

        return in;
    }

    public static boolean contains(String in, final String param) {
        if (in.indexOf(param) != -1) {
            return true;
        }
        return false;
    }
    /**
     * "=" and newlines inside keys or values are not escaped, and lines come out in Hashtable
     * order.
     */
    public static String toPropertyString(final Hashtable ht) {
        final StringBuffer ele = new StringBuffer();
        String key;
        final Enumeration htEn = ht.keys();
        final String OS_EQUALS = "=";
        final String OS_LINE_SEPARATOR = "\n";

        while(htEn.hasMoreElements()) {
            key = (String) htEn.nextElement();
            ele.append(key);
            ele.append(OS_EQUALS);
            ele.append(ht.get(key));
            ele.append(OS_LINE_SEPARATOR);
        }

        return ele.toString();
    }

    /**
     * If from is longer than to, nothing at all is copied.
     */
    public static void copyArray(final String[] from, final String[] to) {
        if (from.length > to.length) {
            return;
        }

        for (int i = 0; i < from.length; i++) {
            to[i] = from[i];
        }
    }
}
