/*
 * Static helpers that split a string on one char, read from a stream until a length or end of
 * stream, and match a string against a pattern with * wildcards, which is built on split.
 */
package prirotor.util;

import java.io.IOException;
import java.io.InputStream;

public final class StringUtil {
   private StringUtil() {
   }

   public static String[] split(String str, char delimiter) {
      int delimitersFound = 0;

      int count;
      for(count = 0; count < str.length(); ++count) {
         if(str.charAt(count) == delimiter) {
            ++delimitersFound;
         }
      }

      // One slot per delimiter plus one, so empty pieces are kept: a,,b gives a, empty, b, and a
      // trailing delimiter gives a final empty string.
      String[] ret = new String[delimitersFound + 1];
      int startIx = 0;
      count = 0;

      for(int ix = str.indexOf(delimiter); ix >= 0; ix = str.indexOf(delimiter, startIx)) {
         String s = str.substring(startIx, ix);
         ret[count++] = s;
         startIx = ix + 1;
      }

      String lastString = str.substring(startIx);
      ret[ret.length - 1] = lastString;
      return ret;
   }

   public static int readFully(InputStream stream, byte[] buf, int len) throws IOException {
      int totalBytesRead;
      int i;
      for(totalBytesRead = 0; totalBytesRead < len && (i = stream.read(buf, totalBytesRead == -1?0:totalBytesRead, len - totalBytesRead)) != -1; totalBytesRead += i) {
         ;
      }

      // A count below len means end of stream came first; -1 means nothing was read, which
      // includes len 0.
      return totalBytesRead > 0?totalBytesRead:-1;
   }

   public static boolean matchesWildcard(String test, String wildcard) {
      if(wildcard == null) {
         return true;
      } else {
         String[] split = split(wildcard, '*');
         String str = test;

         // Each non-empty piece must occur after the previous one. The prefix and suffix checks
         // then pin both ends unless the pattern starts or ends with *. For a*c, abc passes and
         // abd fails.
         for(int i = 0; i < split.length; ++i) {
            if(split[i].length() != 0) {
               int ix = str.indexOf(split[i]);
               if(ix == -1) {
                  return false;
               }

               str = str.substring(ix + split[i].length());
            }
         }

         String start = split[0];
         if(!wildcard.startsWith("*") && start.length() > 0 && !test.startsWith(start)) {
            return false;
         } else {
            String end = split[split.length - 1];
            return wildcard.endsWith("*") || end.length() <= 0 || test.endsWith(end);
         }
      }
   }
}
