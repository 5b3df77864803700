package com.bridato.snc.a.xml;

import com.bridato.snc.util.ChainedException;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class XmlParser {

    /**
     * Maps each handler to its parser only while parse() is running for it.
     */
    private Hashtable parsers = new Hashtable();

    /**
     * Any failure, including a missing attribute, yields def.
     */
    public final String getAttribute(final XmlHandler source, final String name, String def) {
        try {
            return findAttribute(getParser(source), name);
        } catch (Throwable e) {
            return def;
        }
    }

    private static String findAttribute(a.c.a.a_2 parser, final String name) {
        for (int i = 0; i < parser.f(); i++) {
            if (parser.a(i).equals(name)) {
                String value = parser.b(i);
                // A literal backslash-n in an attribute value becomes a real newline.
                return StringUtils.replaceAll(value, "\\n", "\n");
            }
        }
        throw new RuntimeException("Missing attribute in xml : " + name + " at " + parser.d());
    }

    /**
     * A missing attribute or a non-numeric value yields def.
     */
    public final int getIntAttribute(final XmlHandler source, final String name, int def) {
        try {
            final String xml = findAttribute(getParser(source), name);
            return Integer.parseInt(xml);
        } catch (Throwable e) {
            return def;
        }
    }
    
    /**
     * Outside a parse() call no parser is registered, so a fresh one is returned.
     */
    private a.c.a.a_2 getParser(XmlHandler source) {
        if (parsers.containsKey(source)) {
            a.c.a.a_2 parser = (a.c.a.a_2) parsers.get(source);
            return parser;
        } else {
            final a.c.a.a_2 newParser = new a.c.a.a_2();
            return newParser;
        }
    }

    /**
     * Parser errors become XmlWrappedException and read errors become ChainedException. parse()
     * passes both to onError.
     */
    private static int nextEvent(final a.c.a.a_2 parser) {
        try {
            return parser.g();
        } catch (a.a.a.b e) {
            throw new XmlWrappedException("Error parsing xml", e);
        } catch (IOException e) {
            throw new ChainedException("Error reading xml stream", e);
        }
    }

    public final void parse(final XmlHandler source, final InputStream stream) {

        // Registered before input is set, so handler callbacks can read attributes through it.
        final a.c.a.a_2 parser = new a.c.a.a_2();
        parsers.put(source, parser);

        try {
            setInput(stream, parser);

            int next = nextEvent(parser);
            // event types: 1 end of document, 2 start tag, 3 end tag, 4 text
            while (next != 1) {
                final String name = parser.e();

                if (next == 2) {
                    source.onStartElement(name);
                }
                if (next == 3) {
                    source.onEndElement(name);
                } else if (next == 4) {
                    // Text is trimmed and XML-unescaped before the handler sees it.
                    String value = parser.c();
                    value = StringUtils.unescapeXml(value.trim());
                    source.setText(value);
                }
                next = nextEvent(parser);
            }
        } catch (Throwable e) {
            // Exceptions from handler callbacks land here too. If onError rethrows, the finally
            // block still runs first.
            source.onError(e);
        } finally {
            // The handler is always unregistered and the stream closed, whether parsing succeeded
            // or not.
            parsers.remove(source);
            ConnectionUtils.closeInputStream(stream);
        }
    }

    private static void setInput(final InputStream stream, final a.c.a.a_2 parser) {
        try {
            // The stream is always decoded as UTF-8.
            parser.a(stream, "UTF-8");
        } catch (a.a.a.b e) {
            throw new XmlWrappedException("Error setting input for xml parsing", e);
        }
    }

    public final int getAttributeCount(final XmlHandler source) {
        return getParser(source).a();
    }

}
