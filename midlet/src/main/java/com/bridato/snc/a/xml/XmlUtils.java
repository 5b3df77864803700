/*
 * Offers static entry points over one shared XmlParser: parsing from streams or strings, and
 * reading attributes of the element a handler is currently receiving. getString and getBoolean add
 * unescaping and true/false conversion on top of the parser's attribute lookup.
 */
package com.bridato.snc.a.xml;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class XmlUtils {
	/**
	 * One parser serves the whole program, so its handler table is shared by every parse started
	 * here.
	 */
	private static XmlParser parser = new XmlParser();

    public static String getString(XmlHandler ah, String name , String def){
        // The attribute text is passed through unescapeXml, and so is def when the attribute is
        // missing or unreadable.
        return StringUtils.unescapeXml(parser.getAttribute(ah, name, def));
    }

	public static int getInt(XmlHandler ah, String name , int def){
		return parser.getIntAttribute(ah, name, def);
	}	
    
    public static boolean getBoolean(XmlHandler localRef, String string, boolean isCached) {
        // a missing attribute reads as the flag argument
        String value = parser.getAttribute(localRef, string, String.valueOf(isCached));
        // " True " reads as true; a missing attribute with the flag true reads "true" and so gives
        // true; anything else is false.
        value = value.trim().toLowerCase();
        return value.equals("true");
    }
    
    public static void parse(InputStream input, XmlHandler xmlHandler) {
        // With this property true, the whole stream is first read into one string and parsed from
        // its bytes; otherwise the parser pulls directly from the stream.
        if (AppProperties.isTrue("bufferXmlBeforeParse")) {
            final String xml = ConnectionUtils.readString(input);
            parser.parse(xmlHandler, new ByteArrayInputStream(xml.getBytes()));
        } else {
            parser.parse(xmlHandler, input);
        }
    }

    public static int getAttributeCount(XmlHandler xmlHandler) {
        return parser.getAttributeCount(xmlHandler);
    }
    
    public static void parseString(final String xml,final XmlHandler xmlHandler) {
        // Logs the full XML text, then encodes it as UTF-8 to match the encoding the parser
        // declares.
        Logger.log("Parsing:"+xml);
        parser.parse(xmlHandler, new ByteArrayInputStream(StringUtils.toUtf8Bytes(xml)));
    }
}
