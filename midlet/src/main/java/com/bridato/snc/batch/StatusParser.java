/*
 * Parses a batch status document into a Counter: parse builds a fresh Counter on each call, and
 * the XML callbacks set its value from the text of the status element.
 */
package com.bridato.snc.batch;

import com.bridato.snc.sync.state.Counter;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

/**
 * Parser for a batch status
 */
public final class StatusParser extends XmlHandler {
    private Counter result;

    public final Counter parse(String el) {
        result = new Counter();
        XmlUtils.parseString(el, this);
        return result;
    }

    public final void onEndElement(String el) {
        if (el.equals("status")) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text; if
            // several status elements appear, the last one wins.
            result.setValue(Integer.parseInt(getText()));
        } else if (el.equals("error")) {
            // errors are ignored
        }
    }
}
