/*
 * Reads a raw HTTP response from a stream: header lines are read byte by byte up to the first
 * blank line, and the status code, status text and lower-cased headers are stored on the
 * connection. The returned stream is the body, wrapped according to the transfer encoding or
 * content length.
 */
package com.bridato.http.response;

import com.bridato.http.client.ProtocolException;
import com.bridato.snc.log.Logger;
import com.bridato.snc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseReader {

	public ResponseReader(HttpConnectionImpl connection) {
	}
	
	private static int readByte(InputStream stream) {
		try {
			return stream.read();
		} catch (IOException ioEx) {
			throw new ProtocolException(ProtocolException.TYPE_CONNECTION, ioEx.getMessage());
		}
	}	
	
	public InputStream readResponse(InputStream stream, HttpConnectionImpl connection) {
		Hashtable headers = new Hashtable();
		Logger.logInfo("Trying to read response, waiting ");
		long start = System.currentTimeMillis();
		Vector headerLines = readHeaderLines(stream);
		if (headerLines.size() == 0) {
			throw new ProtocolException(ProtocolException.TYPE_CONNECTION, "No response for connection");
		}
		// The status line is split on spaces and the second token is parsed, so "HTTP/1.1 200 OK"
		// gives 200.
		int responseCode = Integer.parseInt(StringUtils.split(headerLines.elementAt(0).toString(), " ").elementAt(1).toString());
		// Everything from the first space is kept, so the same line gives " 200 OK", with the
		// leading space and the code included.
		String responseMessage = headerLines.elementAt(0).toString().substring(headerLines.elementAt(0).toString().indexOf(" "));
		parseHeaders(headers, headerLines);
		connection.responseCode = responseCode;
		connection.responseMessage = responseMessage;
		connection.headers = headers;
		Logger.logTiming("Time to read response headers = " + (System.currentTimeMillis() - start));
		// Chunked encoding wins over Content-Length; the comparison is exact, so only the
		// lower-case value "chunked" matches.
		boolean chunked = "chunked".equals(headers.get("transfer-encoding"));
		if (chunked) {
			return new ChunkedInputStream(stream);
		} else if (headers.containsKey("content-length")) {
			return new LimitedInputStream(stream, parseContentLength(headers));
		} else {
			// With neither header, the body is whatever the stream delivers until it ends.
			return stream;
		}
	}

	private static void parseHeaders(Hashtable headers, Vector headerLines) {
		for (int i = 1; i < headerLines.size(); i++) {
			String line = (String) headerLines.elementAt(i);
			// Names are lower-cased so later lookups such as "content-length" match any case; a
			// repeated header keeps its last value.
			headers.put(line.substring(0, line.indexOf(":")).toLowerCase().trim(), line.substring(line.indexOf(":") + 1).trim());
		}
	}

	private Vector readHeaderLines(InputStream stream) {
		Vector headerLines = new Vector();
		String line;
		// readLine returns "" at the end of the stream as well as for a blank line, so an early
		// end of stream also stops the header loop.
		while (! (line = readLine(stream)).equals("")) {
			headerLines.addElement(line);
		}
		return headerLines;
	}

	private static int parseContentLength(Hashtable headers) {
		try {
			int length = Integer.parseInt(headers.get("content-length").toString());
			return length;
		} catch(Throwable th) {
			// A non-numeric value is reported the same way as a missing one.
			throw new ProtocolException(ProtocolException.TYPE_CONNECTION, "No Content-Length hedaer in response");
		}
	}

	private String readLine(InputStream stream) {
		StringBuffer buffer = new StringBuffer();
		int byteRead=0;
		// Stops after a line feed (10) or at the end of the stream; each byte becomes one char,
		// and trim removes the trailing CR and LF.
		while (byteRead != 10 && byteRead != -1) {
			byteRead = readByte(stream);
			if (byteRead != -1) {
				buffer.append((char) byteRead);
			}
		}
		return buffer.toString().trim();
	}

}
