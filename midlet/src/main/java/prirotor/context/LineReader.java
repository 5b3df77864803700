/*
 * Reads text one char at a time and returns lines ended by CR, LF or CR LF. A char read just after
 * a lone CR stays in buf with lastRead 1 and opens the next line.
 */
package prirotor.context;

import java.io.IOException;
import java.io.InputStreamReader;

public final class LineReader {
   private final InputStreamReader reader;
   private char[] buf;
   private int lastRead = 0;
   private boolean eof = false;

   public LineReader(InputStreamReader reader) {
      this.reader = reader;
   }

   public final boolean isEof() {
      return this.eof;
   }

   public final String readLine() throws IOException {
      String line = new String();
      if(this.buf == null) {
         this.buf = new char[1];
      }

      this.lastRead = this.lastRead == 1 ? 1 : this.reader.read(this.buf, 0, 1);
      if(this.lastRead == -1) {
         this.eof = true;
      }

      // A read of 0 chars appends nothing. When end of input cuts off an unterminated line, the
      // line is returned with isEof still false, and the following call returns an empty string
      // and sets it. For ab CR cd, the first call returns ab and keeps c.
      while(this.buf[0] != 13 && this.buf[0] != 10 && this.lastRead != -1) {
         if(this.lastRead == 1) {
            line = (new StringBuffer()).append(line).append(this.buf[0]).toString();
         }

         this.lastRead = this.reader.read(this.buf, 0, 1);
      }

      this.lastRead = 0;
      if(this.buf[0] == 13) {
         this.lastRead = this.reader.read(this.buf, 0, 1);
         if(this.lastRead == -1) {
            this.eof = true;
         }

         if(this.buf[0] == 10) {
            this.lastRead = 0;
         }
      }

      return line;
   }
}
