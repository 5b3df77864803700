/*
 * Gives callers of HttpConnectionImpl.openInputStream a stream whose source can be swapped: it
 * starts as an EmptyInputStream, and readResponse replaces it with the response body. read, skip,
 * available and reset delegate to the source. Any failure in them destroys the connection's socket
 * through the pool and is rethrown as an IOException carrying only the original message. close
 * releases the socket instead of closing the body stream.
 */
package com.bridato.http.response;

import com.bridato.snc.util.EmptyInputStream;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class SocketInputStream extends InputStream {
   /**
    * Package-visible so that HttpConnectionImpl.readResponse can set it to the body stream.
    */
   InputStream stream;
   private HttpConnectionImpl connection;

   public SocketInputStream(final HttpConnectionImpl connection) {
      this.stream = new EmptyInputStream();
      this.connection = connection;
   }

    public final void close() {
      // Releasing closes the socket outright. releaseSocket skips a socket that is already closed,
      // so calling close more than once has no further effect.
      this.connection.releaseSocket();
   }

   public final int read() throws IOException {
      try {
         return this.stream.read();
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose read").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final int read(final byte[] bytes) throws IOException {
      try {
         return this.stream.read(bytes);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose read bytes").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final int read(final byte[] bytes, final int offset, final int length) throws IOException {
      try {
         return this.stream.read(bytes, offset, length);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose read byteInt").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final long skip(final long n) throws IOException {
      try {
         return this.stream.skip(n);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose skip").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final int available() throws IOException {
      try {
         return this.stream.available();
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose available").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final synchronized void mark(final int readlimit) {
      // mark and markSupported delegate without the catch, so they never destroy the socket.
      this.stream.mark(readlimit);
   }

   public final synchronized void reset() throws IOException {
      try {
         this.stream.reset();
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketAfterClose reset").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final boolean markSupported() {
      return this.stream.markSupported();
   }
}
