/*
 * Decodes an HTTP/1.1 chunked body from the wrapped stream one byte at a time. Each chunk begins
 * with a hexadecimal size line. read and available load the next size once the current chunk is
 * used up, and readChunkByte counts the data bytes down. A zero size sets endReached and consumes
 * trailer lines up to the blank one, after which every read returns -1.
 */
package com.bridato.http.response;

import com.bridato.http.client.ProtocolException;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
   /**
    * Data bytes left in the current chunk; zero means the next call must read a size line first.
    */
   private int chunkRemaining = 0;
   private boolean endReached = false;
   private InputStream stream;

   public ChunkedInputStream(final InputStream stream) {
      this.stream = stream;
   }

   public final int read() throws IOException {
      if(this.endReached) {
         return -1;
      } else if(this.chunkRemaining > 0) {
         return this.readChunkByte();
      } else {
         this.readChunkSize();
         if(this.endReached) {
            this.skipTrailers();
            return -1;
         } else {
            return this.readChunkByte();
         }
      }
   }

   public final int available() {
      if(!this.endReached && this.chunkRemaining == 0) {
         // This may block, since it reads the next size line from the stream.
         this.readChunkSize();
         if(this.endReached) {
            this.skipTrailers();
            return 0;
         }
      }

      // A result of 1 only signals that more chunk data remains; it is not a byte count.
      return this.endReached?0:1;
   }

   private int readChunkByte() throws IOException {
      // Counted down before the read, so an end of stream in the middle of a chunk throws
      // IOException rather than returning -1.
      --this.chunkRemaining;
      int result;
      if((result = this.stream.read()) == -1) {
         throw new IOException("End of stream reach on Chunked Data");
      } else {
         return result;
      }
   }

   private void skipTrailers() {
      while(!this.readLine(this.stream).equals("")) {
         ;
      }

   }

   private String readLine(final InputStream stream) {
      String buffer = "";
      int byt = 0;

      // Collects bytes until the text ends with CRLF or the stream ends. trim then drops the CRLF,
      // so a bare CRLF line becomes the empty string that stops skipTrailers.
      while(!buffer.endsWith("\r\n") && byt != -1) {
         if((byt = readByte(stream)) != -1) {
            buffer = (new StringBuffer()).append(buffer).append((char)byt).toString();
         }
      }

      return buffer.trim();
   }

   private static int readByte(final InputStream stream) {
      try {
         return stream.read();
      } catch (IOException e) {
         throw new ProtocolException(ProtocolException.TYPE_CONNECTION, e.getMessage());
      }
   }

   private void readChunkSize() {
      String line;
      // an empty line is the CRLF that ends the previous chunk
      if((line = this.readLine(this.stream)).equals("")) {
         line = this.readLine(this.stream);
      }

      // Drops any chunk extension, so "1a;name=x" becomes "1a", which parses in base 16 as 26.
      if(line.indexOf(";") != -1) {
         line = line.substring(0, line.indexOf(";"));
      }

      this.chunkRemaining = Integer.parseInt(line.trim(), 16);
      if(this.chunkRemaining == 0) {
         this.endReached = true;
      }

   }
}
