/*
 * Passes through at most remaining bytes of the wrapped stream, then reports end of stream.
 */
package com.bridato.http.response;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
   private InputStream stream;
   private int remaining;

   public LimitedInputStream(final InputStream stream, final int remaining) {
      this.stream = stream;
      this.remaining = remaining;
   }

   public final int read() throws IOException {
      // With remaining 2, two bytes are read and every later call returns -1.
      return this.remaining-- > 0 ? this.stream.read() : -1;
   }

   public final int available() throws IOException {
      return this.remaining > 0 ? Math.min(this.remaining, this.stream.available()) : 0;
   }
}
