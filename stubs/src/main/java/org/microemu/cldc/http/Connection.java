// Stand-in for MicroEmulator's HTTP connection: replaces the org.microemu.cldc.http.Connection of
// microemu-javase 2.0.4, so this class must come before that jar on the classpath. That class
// disconnects at close(), which breaks a stream opened from the connection; MIDP's
// Connection.close() keeps open streams usable until they are closed themselves, and the upload
// client (002) reads every reply after closing its connection. This one opens HTTP through
// java.net (so -Dhttp.proxyHost/-Dhttp.proxyPort apply) and disconnects only once the connection
// and every stream it gave out are closed.
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements HttpConnection, ConnectionImplementation {

	protected URLConnection cn;

	protected boolean connected;

	/** Whether the emulator's menu allows the network; MicroEmulator's window sets it. */
	protected static boolean allowNetworkConnection = true;

	private boolean closed;

	private int openStreams;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!allowNetworkConnection) {
			throw new IOException("No network");
		}
		try {
			cn = new URL(name).openConnection();
		} catch (MalformedURLException e) {
			throw new IOException(e.toString());
		}
		cn.setDoOutput(true);
		if (cn instanceof HttpURLConnection) {
			((HttpURLConnection) cn).setInstanceFollowRedirects(false);
		}
		return this;
	}

	public synchronized void close() throws IOException {
		closed = true;
		disconnectWhenDone();
	}

	private synchronized void streamClosed() {
		openStreams--;
		disconnectWhenDone();
	}

	private void disconnectWhenDone() {
		if (closed && openStreams == 0 && cn instanceof HttpURLConnection) {
			((HttpURLConnection) cn).disconnect();
		}
	}

	private URLConnection connection() throws IOException {
		if (cn == null || closed) {
			throw new IOException("Connection closed");
		}
		return cn;
	}

	private HttpURLConnection connected() throws IOException {
		if (!connected) {
			connection().connect();
			connected = true;
		}
		return (HttpURLConnection) cn;
	}

	public String getURL() {
		return cn.getURL().toString();
	}

	public String getProtocol() {
		return "http";
	}

	public String getHost() {
		return cn.getURL().getHost();
	}

	public String getFile() {
		return cn.getURL().getPath();
	}

	public String getRef() {
		return cn.getURL().getRef();
	}

	public String getQuery() {
		return cn.getURL().getQuery();
	}

	public int getPort() {
		int port = cn.getURL().getPort();
		return port == -1 ? 80 : port;
	}

	public String getRequestMethod() {
		return ((HttpURLConnection) cn).getRequestMethod();
	}

	public void setRequestMethod(String method) throws IOException {
		((HttpURLConnection) connection()).setRequestMethod(method);
	}

	public String getRequestProperty(String key) {
		return cn.getRequestProperty(key);
	}

	public void setRequestProperty(String key, String value) throws IOException {
		connection().setRequestProperty(key, value);
	}

	public int getResponseCode() throws IOException {
		return connected().getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connected().getResponseMessage();
	}

	public long getExpiration() throws IOException {
		return connected().getExpiration();
	}

	public long getDate() throws IOException {
		return connected().getDate();
	}

	public long getLastModified() throws IOException {
		return connected().getLastModified();
	}

	public String getHeaderField(String name) throws IOException {
		return connected().getHeaderField(name);
	}

	public int getHeaderFieldInt(String name, int def) throws IOException {
		return connected().getHeaderFieldInt(name, def);
	}

	public long getHeaderFieldDate(String name, long def) throws IOException {
		return connected().getHeaderFieldDate(name, def);
	}

	/** MIDP counts the headers from 0; java.net gives the status line at 0, without a key. */
	public String getHeaderField(int n) throws IOException {
		return connected().getHeaderField(javaIndex(n));
	}

	public String getHeaderFieldKey(int n) throws IOException {
		return connected().getHeaderFieldKey(javaIndex(n));
	}

	private int javaIndex(int n) throws IOException {
		return connected().getHeaderFieldKey(0) == null ? n + 1 : n;
	}

	public synchronized InputStream openInputStream() throws IOException {
		InputStream in;
		try {
			in = connected().getInputStream();
		} catch (IOException e) {
			// an error status has its body on the error stream
			in = ((HttpURLConnection) cn).getErrorStream();
			if (in == null) {
				throw e;
			}
		}
		openStreams++;
		return new FilterInputStream(in) {
			private boolean done;

			public void close() throws IOException {
				super.close();
				if (!done) {
					done = true;
					streamClosed();
				}
			}
		};
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public synchronized OutputStream openOutputStream() throws IOException {
		OutputStream out = connection().getOutputStream();
		openStreams++;
		return new FilterOutputStream(out) {
			private boolean done;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				if (!done) {
					done = true;
					streamClosed();
				}
			}
		};
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public String getType() {
		return cn.getContentType();
	}

	public String getEncoding() {
		return cn.getContentEncoding();
	}

	public long getLength() {
		return cn.getContentLength();
	}

	public static boolean isAllowNetworkConnection() {
		return allowNetworkConnection;
	}

	public static void setAllowNetworkConnection(boolean allow) {
		allowNetworkConnection = allow;
	}
}
