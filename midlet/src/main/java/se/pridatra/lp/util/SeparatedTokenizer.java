/*
 * Splits a string on one separator character, comma by default, and keeps empty tokens, so "a,,b"
 * yields "a", "", "b", and "a," ends with "". position is the read index, and -1 marks that the
 * last token has been returned. A source must be set, through setSource or a constructor, before
 * nextToken is called.
 */
package se.pridatra.lp.util;

import java.util.NoSuchElementException;
import java.util.Vector;

public class SeparatedTokenizer {
    private String source = null;
    private int    position = 0;
    private char   separator = ',';

    public SeparatedTokenizer() {
    }

    public SeparatedTokenizer(char separ) {
        separator = separ;
    }

    public SeparatedTokenizer(String src) {
        setSource(src);
    }

    public SeparatedTokenizer(String src, char separ) {
        this(separ);
        setSource(src);
    }

    public void setSource(String src) {
        source = src;
        position = 0;
    }

    public String nextToken() {
        int end;
        String ret = null;

        // With no separator left, the rest of the string is the final token, so an empty source
        // still yields one empty token.
        end = source.indexOf(separator, position);
        if (end == -1) {
            if (position < 0) {
                throw new NoSuchElementException();
            }
            ret = source.substring(position);
            position = -1;
        } else {
            ret = source.substring(position, end);
            position = end + 1;
        }
        return ret;
    }

    public boolean hasMoreTokens() {
        return position != -1;
    }

    public int nextInt() {
        return Integer.parseInt(nextToken());
    }

    public int nextIntOrDefault(int defaultValue) {
        String token = nextToken();
        // An empty token gives the default; any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        if (token.length() > 0) return Integer.parseInt(token);
        else return defaultValue;
    }

    /**
     * Rescans from the start, so it counts every token of the source and not only the unread ones.
     * It then restores the read position; "a,,b" counts 3.
     */
    public int countTokens() {
        int oldPos = position;
        position = 0;
        int count = 0;
        while (hasMoreTokens()) {
            count++;
            nextToken();
        }
        position = oldPos;
        return count;
    }

    /**
     * list2 is split on ';' and its tokens after the first are appended to list1 with ';'. So "x"
     * and "h;a;b" give "x;a;b", a null list1 with "h;a" gives ";a", and an empty result is
     * returned as null.
     */
    public static String joinLists(String list1, String list2, char separ) {
        // the first token of the second list is skipped
        String res = (list1 == null ? "" : list1.trim());
        String lst = (list2 == null ? "" : list2.trim());
        SeparatedTokenizer lhstok = new SeparatedTokenizer(lst, ';');
        lhstok.nextToken();
        if (lhstok.hasMoreTokens()) {
            StringBuffer buf = new StringBuffer(res);
            while (lhstok.hasMoreTokens()) {
                buf.append(";");
                buf.append(lhstok.nextToken());
            }
            res = buf.toString();
        }
        return res.length() == 0 ? null : res;
    }
    
    /**
     * Returns null for null input; otherwise the comma-separated tokens in order, empty ones
     * included.
     */
    public static Vector splitToVector(String src) {
        Vector ret = null;
        if (src != null) {
            ret = new Vector();
            SeparatedTokenizer tok = new SeparatedTokenizer(src);
            while (tok.hasMoreTokens()) {
                ret.addElement(tok.nextToken());
            }
        }
        return ret;
    }

}
