/*
 * Service error built from a raw fault string: a bracketed source code is taken from the front,
 * and the XML from the first "<" is parsed into ServiceError objects that can be looked up by
 * code.
 */
package com.bridato.http.client;

import java.util.Vector;

public final class ServerFault extends ProtocolException {

	private String source = "";

	private Vector errors = new Vector();

	public ServerFault(String quote) {
		super(ProtocolException.TYPE_SERVICE);
		// A two-character string is kept whole as the source; otherwise the text between "[" and
		// "]" is used, so "[A7]<sngError>..." gives "A7", and with no "]" the source is "".
		source = quote.length() == 2 ? quote :
			(quote.indexOf("]") != -1 ? 
					quote.substring(quote.indexOf("[")+1, quote.indexOf("]")) : "");
		ErrorXmlHandler handler = new ErrorXmlHandler();
		// Only the part from the first "<" is parsed; a string without "<" is parsed whole.
		errors = handler.parseErrors(quote.indexOf("<") != -1 ? quote.substring(quote.indexOf("<")) : quote);
	}

	public ServiceError getError(int index) {
		return (ServiceError) errors.elementAt(index);
	}
	
	public ServiceError findError(String code) {
		for (int i = 0; i < errors.size(); i++) {
			if (((ServiceError)errors.elementAt(i)).code.equals(code)) {
				return (ServiceError) errors.elementAt(i);
			}
		}
		return null;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Reports 401 for every fault, whatever status the response carried.
	 */
	public int getStatusCode() {
		return 401;
	}

	public boolean hasSource() {
		return ! source.equals("");
	}

	public boolean hasError(String code) {
		return findError(code) != null;	
	}

}
