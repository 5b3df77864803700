/*
 * Collects ServiceError objects from an XML error document: the text of each code, message and
 * data element is remembered, and each closing sngError element turns the remembered values into
 * one error, then resets them to empty.
 */
package com.bridato.http.client;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

import java.util.Vector;

public final class ErrorXmlHandler extends XmlHandler {

	private Vector errors = new Vector();

	private String code = "";

	private String message = "";

	private String data = "";

	public ErrorXmlHandler(){}

	public Vector parseErrors(String responseData) {
		try {
			XmlUtils.parseString(responseData, this);
		} catch(Throwable th) {
			// Any parse failure discards partial results and returns a new empty Vector; on
			// success the handler's own Vector is returned, which keeps growing if parseErrors is
			// called again on the same handler.
			return new Vector();
		}
		return errors;
	}

	public void onStartElement(String localName) {
		super.onStartElement(localName);
	}

	public void onEndElement(String localName) {
		if (localName.equals("code")) {
			code = getText();
		}
		if (localName.equals("message")) {
			message = getText();
		}
		if (localName.equals("data")) {
			data = getText();
		}
		if (localName.equals("sngError")) {
			errors.addElement(new ServiceError(code, data, message));
			code = "";
			message = "";
			data = "";
		}
	}

}
