/*
 * Runs a kXML pull parser over a stream and passes its events to an XmlHandler. Handlers can read
 * attributes of the current element from inside their callbacks. parse registers a fresh parser
 * under the handler in a table and loops until end of document, calling onStartElement,
 * onEndElement or setText. Afterwards it removes the entry and closes the stream. The attribute
 * getters find the parser by handler and return the caller's default on any failure.
 */
package com.bridato.snc.a.xml;

import com.bridato.snc.util.ChainedException;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class XmlParser {

    /**
     * Maps each handler to the parser of the parse it is receiving, so attribute reads made in its
     * callbacks see the current element.
     */
    private Hashtable parsers = new Hashtable();

    /**
     * Any failure, including a missing attribute, returns def.
     */
    public final String getAttribute(final XmlHandler source, final String name, String def) {
        try {
            return findAttribute(getParser(source), name);
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Returns the first attribute with exactly this name and turns each literal backslash-n pair
     * in its value into a newline. A missing name throws with the parser's position, which the
     * public getters turn into their default.
     */
    private static String findAttribute(org.kxml2.io.KXmlParser parser, final String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals(name)) {
                String value = parser.getAttributeValue(i);
                return StringUtils.replaceAll(value, "\\n", "\n");
            }
        }
        throw new RuntimeException("Missing attribute in xml : " + name + " at " + parser.getPositionDescription());
    }

    /**
     * A missing or non-numeric attribute returns def: "12" gives 12, while "abc" gives def.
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
     * When no parse for this handler is running, a new parser with no input is returned instead of
     * a table entry.
     */
    private org.kxml2.io.KXmlParser getParser(XmlHandler source) {
        if (parsers.containsKey(source)) {
            org.kxml2.io.KXmlParser parser = (org.kxml2.io.KXmlParser) parsers.get(source);
            return parser;
        } else {
            final org.kxml2.io.KXmlParser newParser = new org.kxml2.io.KXmlParser();
            return newParser;
        }
    }

    private static int nextEvent(final org.kxml2.io.KXmlParser parser) {
        try {
            return parser.next();
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlWrappedException("Error parsing xml", e);
        } catch (IOException e) {
            throw new ChainedException("Error reading xml stream", e);
        }
    }

    public final void parse(final XmlHandler source, final InputStream stream) {

        final org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
        // Registered before input is set, so the handler's callbacks can reach this parser through
        // the attribute getters during the loop.
        parsers.put(source, parser);

        try {
            setInput(stream, parser);

            int next = nextEvent(parser);
            // event types: 1 end of document, 2 start tag, 3 end tag, 4 text
            while (next != 1) {
                final String name = parser.getName();

                // Each start tag clears the handler's text, and each text event replaces it after
                // trimming and unescaping. At an end tag, the handler therefore holds only the
                // latest text seen.
                if (next == 2) {
                    source.onStartElement(name);
                }
                if (next == 3) {
                    source.onEndElement(name);
                } else if (next == 4) {
                    String value = parser.getText();
                    value = StringUtils.unescapeXml(value.trim());
                    source.setText(value);
                }
                next = nextEvent(parser);
            }
        } catch (Throwable e) {
            // Failures from the parser and from the handler's own callbacks both go to onError;
            // the finally block runs in either case.
            source.onError(e);
        } finally {
            // The entry is removed and the stream closed on success and failure alike, so
            // attribute reads for this handler stop reaching this parser.
            parsers.remove(source);
            ConnectionUtils.closeInputStream(stream);
        }
    }

    private static void setInput(final InputStream stream, final org.kxml2.io.KXmlParser parser) {
        try {
            // The stream is always decoded as UTF-8.
            parser.setInput(stream, "UTF-8");
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlWrappedException("Error setting input for xml parsing", e);
        }
    }

    public final int getAttributeCount(final XmlHandler source) {
        return getParser(source).getAttributeCount();
    }

}
