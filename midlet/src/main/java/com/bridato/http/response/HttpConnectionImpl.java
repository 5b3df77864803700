/*
 * Implements the MIDP HttpConnection interface over a pooled HttpSocket. The constructor splits
 * the URL into host, port, path and query parameters, and the request method and properties can
 * then be set until the response is read. The first call that needs the server, such as
 * getResponseCode, a header getter or openInputStream, runs ensureConnected to acquire a socket
 * and send the request line and headers. readResponse then hands the socket input to
 * ResponseReader and keeps the body stream it returns. openOutputStream must come before any of
 * those, because once the response is read the request can no longer change.
 */
package com.bridato.http.response;

import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.UrlUtils;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class HttpConnectionImpl implements HttpConnection {
   private String file;
   private String host;
   private ConnectionPool pool;
   private int port;
   private HttpSocket socket;
   private String proxyHost;
   private String proxyPort;
   private Hashtable queryParams;
   private String requestMethod;
   private SocketInputStream inputStream;
   private SocketOutputStream outputStream;
   /**
    * Response header fields; lookups use the key exactly as given, with no case folding.
    */
   Hashtable headers;
   /**
    * Request headers stored as ready-made "key: value" lines in the order they were set;
    * HttpSocket writes each one as a header line.
    */
   private Vector requestProperties;
   int responseCode;
   String responseMessage;
   private boolean responseRead;
   private boolean inputOpened;
   private ResponseReader responseReader;

   public HttpConnectionImpl(final ConnectionPool connectionPool, final String url) {
      // ensureConnected replaces this socket with a pooled one only while the current socket's
      // usesTunnel returns true.
      this.socket = new EmptyResponse();
      this.requestMethod = "GET";
      this.host = "";
      this.port = 80;
      this.file = "";
      this.responseCode = -1;
      this.responseMessage = null;
      this.requestProperties = new Vector();
      this.headers = new Hashtable();
      this.inputStream = new SocketInputStream(this);
      this.outputStream = new SocketOutputStream(this);
      this.responseRead = false;
      this.responseReader = new ResponseReader(this);
      this.proxyHost = "";
      this.proxyPort = "";
      this.pool = connectionPool;
      this.host = UrlUtils.getHost(url);
      if(!String.valueOf(UrlUtils.getPort(url)).equals("")) {
         this.port = UrlUtils.getPort(url);
      }

      this.file = UrlUtils.getPath(url);
      // Query text such as "a=1&b=2" is split on & and = into a table of parameters, which
      // getQuery rebuilds.
      this.queryParams = StringUtils.parseKeyValues(UrlUtils.getQuery(url), "&", "=");
   }

    public final String getURL() {
      StringBuffer buffer = (new StringBuffer()).append(getProtocol()).append("://").append(getHost()).append(":").append(getPort()).append(getFile());
      String query;
      if(getQuery().equals("")) {
         query = "";
      } else {
         query = (new StringBuffer()).append("?").append(getQuery()).toString();
      }

      return buffer.append(query).toString();
   }

    public final String getProtocol() {
         return "http";
   }

    public final String getHost() {
         return this.host;
   }

    public final String getFile() {
         return this.file.startsWith("/")?this.file:(new StringBuffer()).append("/").append(this.file).toString();
   }

    public final String getRef() {
         return "";
   }

    public final String getQuery() {
         return UrlUtils.buildQuery(queryParams, false);
   }

    public final int getPort() {
         return this.port;
   }

    public final String getRequestMethod() {
         return this.requestMethod;
   }

    public final void setRequestMethod(final String requestMethod) {
         this.checkNotRead();
         this.requestMethod = requestMethod;
   }

    public final String getRequestProperty(final String key) {
      for(int i = 0; i < this.requestProperties.size(); ++i) {
         String property;
         // Matches "key:" at the start of a stored line and skips the two characters ": ", so for
         // "Accept: text/plain" and key "Accept" it returns "text/plain". Matching is
         // case-sensitive, and among duplicate keys the first one wins.
         if((property = this.requestProperties.elementAt(i).toString()).startsWith((new StringBuffer()).append(key).append(":").toString())) {
            return property.substring(key.length() + 2);
         }
      }

       return null;
   }

    public final void setRequestProperty(final String key, final String value) {
      this.checkNotRead();
      // This appends rather than replaces, so setting a key twice sends both lines.
      this.requestProperties.addElement((new StringBuffer()).append(key).append(": ").append(value).toString());
   }

    public final int getResponseCode() {
      this.ensureConnected();
      this.readResponse();
       return this.responseCode;
   }

    private void ensureConnected() {
      try {
         // Any failure destroys the socket so a broken link is not reused, then surfaces as a
         // TYPE_CONNECTION ProtocolException.
         if(this.socket.usesTunnel()) {
            // The pool returns either an idle socket with the same host, port and proxy or a new
            // one. The request line and headers are written at once, before any body written
            // through openOutputStream.
            this.socket = this.pool.acquire(this.getHost(), this.getPort(), this.proxyHost, this.proxyPort);
            Logger.logInfo((new StringBuffer()).append("Establishing socket with ").append(this.proxyHost).append(",").append(this.proxyPort).toString());
            String url = this.getURL();
            this.socket.sendRequest(url, this.requestProperties, this.requestMethod);
         }

      } catch (Throwable e) {
         this.destroySocket();
         throw new ProtocolException(ProtocolException.TYPE_CONNECTION, e);
      }
   }

    public final String getResponseMessage() {
      this.ensureConnected();
      this.readResponse();
       return this.responseMessage;
   }

    public final long getExpiration() {
       return this.getHeaderLong("expires", 0L);
   }

    public final long getDate() {
       return this.getHeaderLong("date", 0L);
   }

    public final long getLastModified() {
       return this.getHeaderLong("last-modified", 0L);
   }

    public final String getHeaderField(final String key) {
      this.ensureConnected();
      this.readResponse();
       return (String)this.headers.get(key);
   }

    public final int getHeaderFieldInt(final String name, final int Default) {
       return this.getHeaderInt(name, Default);
   }

    private int getHeaderInt(final String name, final int Default) {
      this.ensureConnected();
      this.readResponse();
      if(this.headers.containsKey(name)) {
          return Integer.parseInt(this.headers.get(name).toString());
      } else {
         return Default;
      }
   }

    private long getHeaderLong(final String key, final long Default) {
      this.ensureConnected();
      this.readResponse();
      if(this.headers.containsKey(key)) {
          // The header value is an HTTP date with fixed positions, as in
          // "Sun, 06 Nov 1994 08:49:37 GMT"; one that does not parse gives Default, as
          // HttpConnection specifies for a malformed field.
          String date = this.headers.get(key).toString();
          try {
             Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
             calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(5, 7)));
             // The abbreviation's offset in this string divided by 3 gives Calendar's zero-based
             // month: "Nov" sits at offset 30, which gives 10.
             calendar.set(Calendar.MONTH, "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(date.substring(8, 11)) / 3);
             calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(12, 16)));
             calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(17, 19)));
             calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(20, 22)));
             calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(23, 25)));
             calendar.set(Calendar.MILLISECOND, 0);
             return calendar.getTime().getTime();
          } catch (RuntimeException e) {
             return Default;
          }
      } else {
         return Default;
      }
   }

    public final long getHeaderFieldDate(final String name, final long Default) {
       return this.getHeaderLong(name, Default);
   }

    public final String getHeaderField(final int n) {
      this.ensureConnected();
      this.readResponse();
       // Position n follows the Hashtable's key order. An n past the end makes elementAt throw,
       // whereas getHeaderFieldKey returns null.
       return (String)this.headers.get(this.headerKeys().elementAt(n));
   }

    public final String getHeaderFieldKey(final int n) {
      this.ensureConnected();
      this.readResponse();
      Vector keys;
       return (keys = this.headerKeys()).size() > n?keys.elementAt(n).toString():null;
   }

    private Vector headerKeys() {
      Enumeration result = this.headers.keys();
      Vector keys = new Vector();

      while(result.hasMoreElements()) {
         keys.addElement(result.nextElement());
      }

       return keys;
   }

    public final String getType() {
       return this.getHeaderValue("content-type");
   }

    private String getHeaderValue(final String key) {
      this.ensureConnected();
      this.readResponse();
       return (String)this.headers.get(key);
   }

    public final String getEncoding() {
       return this.getHeaderValue("content-encoding");
   }

    public final long getLength() {
      this.ensureConnected();
      this.readResponse();
       // A missing content-length gives -1, and a value that is not a decimal integer makes
       // parseInt throw NumberFormatException.
       return this.getHeaderInt("content-length", -1);
   }

    public final InputStream openInputStream() {
      this.ensureConnected();
      this.readResponse();
      this.inputOpened = true;
       return this.inputStream;
   }

   private void readResponse() {
      if(!this.responseRead) {
         // The body stream replaces the source inside the shared SocketInputStream, which is the
         // object openInputStream hands out. If this call throws, responseRead stays false and the
         // next call tries again.
         this.inputStream.stream = this.responseReader.readResponse(this.socket.getInputStream(), this);
      }

      this.responseRead = true;
   }

    public final DataInputStream openDataInputStream() {
       return new DataInputStream(this.openInputStream());
   }

   public final void close() {
         // Until the body stream is opened nothing else holds the socket, so it is released here.
         // Afterwards, closing the body stream releases it.
         if(!this.responseRead || !this.inputOpened) {
            this.releaseSocket();
         }
   }

    public final OutputStream openOutputStream() {
      this.checkNotRead();
      this.ensureConnected();
      // Writes go straight to the socket after the request headers that ensureConnected sent.
      // Closing the returned stream does nothing, so the socket stays open for the response.
      this.outputStream.out = this.socket.getOutputStream();
      return this.outputStream;
   }

    private void checkNotRead() {
      try {
         // Once the response is read the request has been sent, so the method, properties and
         // output can no longer change. The checked IOException escapes unchecked through rethrow.
         if(this.responseRead) {
            throw new IOException("Cannot open OutputStream : Response already read");
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

    public final DataOutputStream openDataOutputStream() {
       return new DataOutputStream(this.openOutputStream());
   }

    public final void releaseSocket() {
      Logger.logInfo((new StringBuffer()).append("Releasing socket for ").append(this.socket.getHost()).append(":").append(this.socket.getPort()).toString());
      ConnectionPool socketPool = this.pool;
      HttpSocket current = this.socket;
      synchronized(socketPool) {
         // A socket that is already closed, for example by destroySocket after a stream failure,
         // is left alone, so repeating the release has no effect.
         if(current.isClosed()) {
            return;
         }

         // The pool's lock is held while its active list is edited, as in ConnectionPool's own
         // synchronized methods. The socket is closed here, not put on the available list.
         if(socketPool.activeSockets.contains(current)) {
            socketPool.activeSockets.removeElement(current);
         }

         current.close();
         Logger.log((new StringBuffer()).append(" **** socket ").append(current).append(" RELEASE active(").append(socketPool.activeSockets.size()).append(") available(").append(socketPool.availableSockets.size()).append(")").toString());
      }
   }

   public final void destroySocket() {
      Logger.logInfo((new StringBuffer()).append("Destroying socket for ").append(this.socket.getHost()).append(":").append(this.socket.getPort()).toString());
      // Unlike releaseSocket, this closes the socket even when it is already closed.
      this.pool.release(this.socket);
   }

   public final void setProxy(final String proxyHost, final String proxyPort) {
      // The pool receives these values when the socket is acquired, so they must be set before the
      // first call that connects.
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      // The cast to T is unchecked and T is inferred as RuntimeException at the call site, so a
      // checked exception leaves a method that does not declare it.
      throw (T) thrown;
   }
}
