/*
 * Reads text resources bundled with the application and converts between property text and
 * Hashtables. Resources are opened through this class's getResourceAsStream and read into a UTF-8
 * string by readResource. parseLines turns that text into a table and is reached from
 * loadProperties, parseProperties and loadPropertiesList, while loadPropertiesFiles parses in its
 * own simpler way. toPropertyString writes a table back as key=value lines, and parseKeyValuePairs
 * reads a comma-separated form.
 */
package com.bridato.snc.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceLoader {
    /**
     * Created on first use; it serves as the Class for resource lookup and as the receiver of
     * parseLines.
     */
    private static ResourceLoader instance;
    // selects readResourceDataInput over readResourceStream
    private static boolean useDataInput = true;

    private static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
    
    /**
     * Reads through readResource, so a missing resource is parsed as an empty string.
     */
    public static Hashtable loadProperties(String resourceName) {
        String fileContent = ResourceLoader.readResource(resourceName);
        return ResourceLoader.getInstance().parseLines(fileContent);
    }
    
    public static String readResource(String resourceName) {
        if (useDataInput) {
            return readResourceDataInput(resourceName);
        } else {
            return readResourceStream(resourceName);
        }
    }
    
    /**
     * Resolved through this class: a name starting with '/' is absolute, otherwise relative to
     * com/bridato/snc/util. Returns null when absent.
     */
    public static InputStream openResource(String resourceName) {
        return ResourceLoader.getInstance().getClass().getResourceAsStream(resourceName);
    }
    
    /**
     * Replaces each backslash-u escape with the char its hex digits give, so backslash-u0041
     * becomes "A", and scanning resumes at the same position. It takes up to four digits, fewer at
     * the end of the text. A malformed escape is skipped after its stack trace is printed.
     */
    private String unescapeUnicode(String fileContent) {
        int pos = 0;
        while ((pos = fileContent.indexOf("\\u", pos)) != -1) {
            try {
                String uniString;
                int endPos = (pos + 2 + 4);
                if (endPos > fileContent.length()) {
                    endPos = fileContent.length();
                }
                uniString = fileContent.substring(pos + 2, endPos);
                char replaceString = (char) Integer.parseInt(uniString, 16);
                fileContent = fileContent.substring(0, pos) + replaceString + fileContent.substring(endPos);
            } catch (Exception e) {
                e.printStackTrace();
                // skip the malformed escape so the scan moves on
                pos += 2;
            }
        }
        return fileContent;
    }
    
    public static Hashtable parseProperties(String fileContent) {
        return ResourceLoader.getInstance().parseLines(fileContent);
    }
    
    // Parses key=value lines, dropping '#' comments and decoding unicode escapes
    private Hashtable parseLines(String fileContent) {
        // Order matters: a '#' anywhere cuts the line before unescaping, so "a=x#y" gives value
        // "x" while an escaped '#' survives; trimming follows unescaping.
        Hashtable properties = new Hashtable();
        Vector lines = StringUtils.split(fileContent, "\n");
        for (int i = 0; i < lines.size(); i++) {
            String s1 = (String)lines.elementAt(i);
            if (s1.indexOf("#") != -1) {
                s1 = s1.substring(0, s1.indexOf("#"));
            }
            s1 = unescapeUnicode(s1);
            s1 = s1.trim();
            if (s1.length() == 0) {
                continue;
            }
            // Turns each literal backslash-n pair into a newline character; this runs after trim,
            // so such newlines at line ends survive.
            while (s1.indexOf("\\n") != -1) {
                int nPos = s1.indexOf("\\n");
                s1 = s1.substring(0, nPos).concat("\n").concat(s1.substring(nPos + 2));
            }
            // Splits at the first '=', so values may contain '='. Key and value are not trimmed
            // separately, so "a = b" gives key "a " and value " b". Lines without '=' are dropped,
            // and a repeated key keeps its last value.
            int equalsPos = s1.indexOf("=");
            if (equalsPos != -1) {
                String key = s1.substring(0, equalsPos);
                String value = s1.substring(equalsPos + 1);
                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * Returns an empty string for a missing resource and wraps read errors in RuntimeException;
     * the bytes are decoded as UTF-8.
     */
    private static String readResourceDataInput(String resourceName) {
        try {
            InputStream inputStream = ResourceLoader.openResource(resourceName);
            if (inputStream == null) {
                return "";
            }
            DataInputStream stream = new DataInputStream(inputStream);
            // Reads until end of stream, since available() may report fewer bytes than the
            // resource holds.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            byte[] bytes = buffer.toByteArray();
            stream.close();
            inputStream.close();
            String file = new String(bytes, "UTF-8");
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Cannot read resource string :" + e.getMessage() + " " + resourceName);
        }
    }

    /**
     * Alternative reader chosen when useDataInput is false; the buffer size comes from available()
     * and one read call fills it.
     */
    private static String readResourceStream(String resourceName) {
        try {
            InputStream inputStream = ResourceLoader.openResource(resourceName);
            if (inputStream == null) {
                return "";
            }
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            String file = new String(bytes, "UTF-8");
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Cannot read resource string :" + e.getMessage() + " " + resourceName);
        }
    }

    /**
     * Splits the comma list; a single name returns its table directly, otherwise each table is
     * merged into a new one through StringUtils.putAll in list order.
     */
    public static Hashtable loadPropertiesList(String resourceNames) {
        Hashtable values = new Hashtable();
        Vector names = StringUtils.split(resourceNames, ",");
        if (names.size() == 1) {
            return ResourceLoader.loadProperties(names.elementAt(0).toString());
        }
        for (int i = 0; i < names.size(); i++) {
            Hashtable currentProps = ResourceLoader.loadProperties(names.elementAt(i).toString());
            StringUtils.putAll(values, currentProps);
        }
        return values;
    }
    
    /**
     * Merges comma-listed resources with its own line parsing, which neither strips '#' comments
     * nor decodes unicode escapes; escaped newlines and splitting at the first '=' match
     * parseLines.
     */
    public static Hashtable loadPropertiesFiles(String resourceNames) {
        Hashtable values = new Hashtable();
        Vector names = StringUtils.split(resourceNames, ",");
        for (int i = 0; i < names.size(); i++) {
            String fileContent = ResourceLoader.readResource(names.elementAt(i).toString());
            Hashtable currentProps = new Hashtable();
            Vector lines = StringUtils.split(fileContent, "\n");
            for (int j = 0; j < lines.size(); j++) {
                String s1 = (String)lines.elementAt(j);
                s1 = s1.trim();
                if (s1.length() == 0) {
                    continue;
                }
                while (s1.indexOf("\\n") != -1) {
                    int nPos = s1.indexOf("\\n");
                    s1 = s1.substring(0, nPos).concat("\n").concat(s1.substring(nPos + 2));
                }
                int equalsPos = s1.indexOf("=");
                if (equalsPos != -1) {
                    String key = s1.substring(0, equalsPos);
                    String value = s1.substring(equalsPos + 1);
                    currentProps.put(key, value);
                }
            }
            StringUtils.putAll(values, currentProps);
        }
        return values;
    }

    /**
     * Writes each entry as key=value plus a newline, with values passed through
     * StringUtils.escapeNewlines. Line order follows Hashtable enumeration, and a null table
     * yields an empty string.
     */
    public static String toPropertyString(Hashtable hashTable) {
        ResourceLoader.getInstance();
        Hashtable h = hashTable;
        StringBuffer buffer = new StringBuffer();
        if (h != null) {
            Enumeration enu = h.keys();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement().toString();
                String value = StringUtils.escapeNewlines(h.get(key).toString());
                buffer.append(key);
                buffer.append("=");
                buffer.append(value);
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }
    
    /**
     * Parses comma-separated key=value pairs into a table; a piece is kept only when splitting it
     * at '=' yields exactly two parts, so "a=b,c" keeps only a.
     */
    public static Hashtable parseKeyValuePairs(String kvp) {
        ResourceLoader.getInstance();
        String json = kvp;
        Hashtable hash = new Hashtable();
        Vector pairs = StringUtils.split(json, ",");
        for (int i = 0; i < pairs.size(); i++) {
            Vector pair = StringUtils.split((String)pairs.elementAt(i), "=");
            if (pair.size() == 2) {
                hash.put(pair.elementAt(0), pair.elementAt(1));
            }
        }
        return hash;
    }
}
