/*
 * A do-nothing HttpConnection that HttpConnector.openConnection hands out outside domestic
 * roaming, in place of a real network connection. Its getters return an empty string or zero, and
 * its setters and close store or release nothing. Its stream openers throw ProtocolException with
 * TYPE_UNSUPPORTED, so a caller that tries to read or write a body fails. The private constructor
 * leaves getInstance as the only way to get the one shared object.
 */
package com.bridato.http.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public final class NullHttpConnection implements HttpConnection{

	/**
	 * Shared value returned by every String getter; nothing reassigns it.
	 */
	private String empty = "";
	private static NullHttpConnection instance;
	
	private NullHttpConnection(){}
	
	@Override
	public String getURL() {
		return empty;
	}

	@Override
	public String getProtocol() {
		return empty;
	}

	@Override
	public String getHost() {
		return empty;
	}

	@Override
	public String getFile() {
		return empty;
	}

	@Override
	public String getRef() {
		return empty;
	}

	@Override
	public String getQuery() {
		return empty;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public String getRequestMethod() {
		return empty;
	}

	@Override
	public void setRequestMethod(String method) {	
	}

	@Override
	public String getRequestProperty(String key) {
		return empty;
	}

	@Override
	public void setRequestProperty(String key, String value) {
	}

	@Override
	public int getResponseCode() {
		// 0 matches neither 301 nor 302, so HttpConnector.send returns this object without
		// following a redirect.
		return 0;
	}

	@Override
	public String getResponseMessage() {
		return empty;
	}

	@Override
	public long getExpiration() {
		return 0;
	}

	@Override
	public long getDate() {
		return 0;
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public String getHeaderField(String name) {
		return empty;
	}

	@Override
	public int getHeaderFieldInt(String name, int def) {
		// No headers exist, so def is returned.
		return def;
	}

	@Override
	public long getHeaderFieldDate(String name, long def) {
		// Unlike getHeaderFieldInt, this ignores def and returns 0.
		return 0;
	}

	@Override
	public String getHeaderField(int n) {
		return empty;
	}

	@Override
	public String getHeaderFieldKey(int n) {
		return empty;
	}

	@Override
	public String getType() {
		return empty;
	}

	@Override
	public String getEncoding() {
		return empty;
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public InputStream openInputStream() {
		// The throw needs no throws clause, so ProtocolException must be unchecked, and callers of
		// HttpConnector.get that read the response body get it at run time.
		throw new ProtocolException(ProtocolException.TYPE_UNSUPPORTED);
	}

	@Override
	public DataInputStream openDataInputStream() {
		throw new ProtocolException(ProtocolException.TYPE_UNSUPPORTED);
	}

	@Override
	public void close() {
	}

	/**
	 * A caller that writes a request body after HttpConnector.post reaches this throw.
	 */
	@Override
	public OutputStream openOutputStream() {
		throw new ProtocolException(ProtocolException.TYPE_UNSUPPORTED);
	}

	@Override
	public DataOutputStream openDataOutputStream() {
		throw new ProtocolException(ProtocolException.TYPE_UNSUPPORTED);
	}

	/**
	 * One lazily created instance. Because its setters store nothing, every caller sees the same
	 * values.
	 */
	public static NullHttpConnection getInstance(){
		if(instance == null){
			instance = new NullHttpConnection();
		}
		return instance;
	}
}
