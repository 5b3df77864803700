/*
 * Gives callers of HttpConnectionImpl.openOutputStream a stream whose target can be swapped: it
 * writes to a NullOutputStream until openOutputStream points out at the socket's output stream.
 * Every write and flush delegates to out. Any failure destroys the socket through the pool and is
 * rethrown as an IOException carrying only the message.
 */
package com.bridato.http.response;

import com.bridato.snc.util.NullOutputStream;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.io.OutputStream;

public final class SocketOutputStream extends OutputStream {
   /**
    * Package-visible so that HttpConnectionImpl.openOutputStream can point it at the socket.
    */
   OutputStream out;
   private HttpConnectionImpl connection;

   public SocketOutputStream(final HttpConnectionImpl connection) {
      this.out = new NullOutputStream();
      this.connection = connection;
   }

   public final void write(final int b) throws IOException {
      try {
         this.out.write(b);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketOnException write int").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final void write(final byte[] bytes) throws IOException {
      try {
         this.out.write(bytes);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketOnException write bytes").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final void write(final byte[] bytes, final int offset, final int length) throws IOException {
      try {
         this.out.write(bytes, offset, length);
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketOnException write byteint").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   public final void flush() throws IOException {
      try {
         this.out.flush();
      } catch (Throwable e) {
         Logger.log((new StringBuffer()).append("CloseSocketOnException write flush").append(e.toString()).toString());
         this.connection.destroySocket();
         throw new IOException(e.getMessage());
      }
   }

   /**
    * Left empty so that closing the request body does not close the socket before the response is
    * read.
    */
   public final void close() {
   }
}
