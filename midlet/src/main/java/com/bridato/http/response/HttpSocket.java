/*
 * Wraps one plain-socket connection to an HTTP server, reached either directly or through an HTTP
 * proxy. sendRequest opens the connection on first use through SocketOpener, opens and caches its
 * output and input streams, and writes a request line plus headers in the direct or proxy form.
 * ConnectionPool creates these objects, matches them by host, port and proxy, and uses lastUsed to
 * judge idleness. close flushes and closes the streams and the connection, then marks the socket
 * closed.
 */
package com.bridato.http.response;

import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.UrlUtils;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.system.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public class HttpSocket {
   /**
    * Shared by all instances; each socket that has a host takes the next id for its log lines.
    */
   private static int idCounter = 0;
   private SocketOpener socketOpener;
   private InputStream inputStream;
   private OutputStream outputStream;
   private SocketConnection connection;
   private String proxyHost = "";
   private String proxyPort = "";
   private String host = "";
   private int port;
   private boolean closed;
   private long lastUsed;
   private int id;

   public HttpSocket(final String host, final int port) {
      // With an empty host nothing is set: there is no SocketOpener, and id and lastUsed stay 0.
      if(!host.equals("")) {
         this.socketOpener = new SocketOpener();
         SystemUtil.getInstance();
         this.lastUsed = SystemUtil.currentTimeMillis();
         this.host = host;
         this.port = port;
         this.id = ++idCounter;
      }
   }

   public String toString() {
      return (new StringBuffer()).append("Socket (").append(this.id).append(") - ").append(this.host).append(":").append(this.port).append(" [").append(this.proxyHost).append(":").append(this.proxyPort).append("]").toString();
   }

   public final void sendRequest(final String url, final Vector headers, final String method) {
      String address;
      // With a proxy the TCP connection goes to the proxy's host:port; without one it goes
      // straight to the server.
      if(this.usesProxy()) {
         address = (new StringBuffer()).append(this.proxyHost).append(":").append(this.proxyPort).toString();
      } else {
         address = (new StringBuffer()).append(this.host).append(":").append(this.port).toString();
      }

      // The connection is opened once and kept, so a later request on a pooled socket reuses it.
      // close sets it back to null.
      if(this.connection == null) {
         Logger.logInfo((new StringBuffer()).append("SOCKET :url = ").append(address).toString());
         String hostAndPort = (new StringBuffer()).append(UrlUtils.getHost(address)).append(":").append(String.valueOf(UrlUtils.getPort(address))).toString();
         this.connection = this.socketOpener.openSocket(hostAndPort);
      }

      this.outputStream = this.openOutput(this.connection);
      String request = this.usesProxy()?buildProxyRequest(method, headers, "http", this.host, String.valueOf(this.port), UrlUtils.getPath(url), buildQuery(url)):buildRequest(method, headers, UrlUtils.getPath(url), buildQuery(url), this.host);
      ConnectionUtils.writeString(this.outputStream, request);
      // Input is opened only after the request is written and, like the output stream, is opened
      // once and cached.
      this.inputStream = this.openInput(this.connection);
   }

    public final OutputStream getOutputStream() {
      return this.outputStream;
   }

    public final InputStream getInputStream() {
      return this.inputStream;
   }

    public final String getHost() {
      return this.host;
   }

    public final int getPort() {
      return this.port;
   }

    private boolean usesProxy() {
      // Either value being non-empty counts as using a proxy.
      return !this.proxyHost.equals("") || !this.proxyPort.equals("");
   }

    private OutputStream openOutput(final SocketConnection connection) {
      try {
         if(this.outputStream == null) {
            this.outputStream = ((OutputConnection)connection).openOutputStream();
         }

          return this.outputStream;
      } catch (IOException e) {
         throw new ProtocolException(ProtocolException.TYPE_CONNECTION, e.getMessage());
      }
   }

    private InputStream openInput(final SocketConnection connection) {
      try {
         if(this.inputStream == null) {
            this.inputStream = ((InputConnection)connection).openInputStream();
         }

          return this.inputStream;
      } catch (IOException e) {
         throw new ProtocolException(ProtocolException.TYPE_CONNECTION, e.getMessage());
      }
   }

   public final void setProxy(final String proxyHost, final String proxyPort) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
   }

   /**
    * Always false here; HttpConnectionImpl.ensureConnected acquires a socket and sends the request
    * only while its current socket returns true.
    */
   public boolean usesTunnel() {
      return false;
   }

   public final boolean matches(final String host, final int port, final String proxyHost, final String proxyPort) {
      // All four values must match exactly, so a socket made for a proxy never matches a direct
      // request to the same host.
      if(this.host.equals(host)) {
         if(this.port == port && this.proxyHost.equals(proxyHost) && this.proxyPort.equals(proxyPort)) {
            return true;
         }
      }

      return false;
   }

    private static String buildRequest(final String method, final Vector headers, final String path, final String query, final String host) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(method).append(" ").append(path).append(query).append(" ").append("HTTP/1.1").append("\r\n");
      buffer.append("Host: ").append(host).append("\r\n");
      buffer.append("HTTP-Version: ").append("HTTP/1.1").append("\r\n");
      buffer.append("Connection: Keep-Alive").append("\r\n");

      for(int i = 0; i < headers.size(); ++i) {
         // Each entry is already a "key: value" line. The empty line appended after the loop ends
         // the header block.
         buffer.append(headers.elementAt(i).toString()).append("\r\n");
      }

      return buffer.append("\r\n").toString();
   }

    private static String buildProxyRequest(final String method, final Vector headers, final String protocol, final String host, final String port, final String path, final String query) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(method).append(" ").append(protocol).append("://").append(host).append(":").append(port).append(path).append(query).append(" ").append("HTTP/1.1").append("\r\n");
      buffer.append("Host: ").append(host).append("\r\n");
      buffer.append("HTTP-Version: ").append("HTTP/1.1").append("\r\n");
      buffer.append("Connection: Keep-Alive").append("\r\n");

      for(int i = 0; i < headers.size(); ++i) {
         buffer.append(headers.elementAt(i).toString()).append("\r\n");
      }

      return buffer.append("\r\n").toString();
   }

    private static String buildQuery(final String url) {
      return UrlUtils.getQuery(url).equals("")?"":(new StringBuffer()).append("?").append(UrlUtils.getQuery(url)).toString();
   }

   public final void close() {
      // Flushing first pushes out buffered body bytes. The fields are then nulled, so a later
      // sendRequest opens fresh streams and a new connection.
      ConnectionUtils.flushQuietly(this.outputStream);
      ConnectionUtils.closeInputStream(this.inputStream);
      this.inputStream = null;
      ConnectionUtils.closeOutputStream(this.outputStream);
      this.outputStream = null;
      ConnectionUtils.closeSocket(this.connection);
      this.connection = null;
      this.closed = true;
      Logger.logInfo((new StringBuffer()).append(" **** socket ").append(this).append(" destroyed").toString());
   }

   public final boolean isClosed() {
      return this.closed;
   }

   public final long getLastUsed() {
      return this.lastUsed;
   }

   public final void setLastUsed(final long lastUsed) {
      this.lastUsed = lastUsed;
   }
}
