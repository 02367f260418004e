/*
 * Reads a header block byte by byte from a stream into a buffer of fixed size, after skipping
 * leading whitespace, and returns it as US-ASCII text including its terminator. The block ends at
 * a blank line (CRLF CRLF), at a line holding a single "." (CRLF "." CRLF), or when the data
 * starts with ".\r\n". Running out of input first throws EOFException. Filling the buffer first
 * throws MetadataTooLargeException carrying what was read plus the next byte.
 */
package uk.co.alrotro.wtm.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * Use readMeta method to get metadata from a stream.
 * 
 */
public class MetadataReader
{
   private MetadataReader()
   {
   }

   /**
    * Reads metadata from an InputStream until a line with one fullstop in it,
    * or two newlines, are matched.
    */
   public static String readMeta(final InputStream in) throws MetadataTooLargeException, IOException
   {
      int c = in.read();
      while (Character.isWhitespace(c))
         c = in.read();
      final byte[] buffer = new byte[Settings.MAX_METADATA_SIZE];
      int i = 0;
      for (; i < buffer.length; i++)
      {
         if (c == -1)
         {
            throw new EOFException("Metadata not found");
         }
         else
         {
            buffer[i] = (byte) c;
         }

         if (i >= 4)
         {
            // Checked from the fifth byte on, looking back from the LF just stored. Example:
            // "A\r\n\r\n" ends at index 4 and returns 5 bytes.
            if (buffer[i + 0] == '\n' && buffer[i - 1] == '\r' && ((buffer[i - 2] == '\n' && buffer[i - 3] == '\r') || (buffer[i - 2] == '.' && buffer[i - 3] == '\n' && buffer[i - 4] == '\r')))
               break;
         }
         else if (i == 2)
         {
            // Tested at index 2 only, so a block consisting of just ".\r\n" ends immediately.
            if (buffer[2] == '\n' && buffer[1] == '\r' && buffer[0] == '.')
               break;
         }

         c = in.read();
      }
      // i reaches the buffer length only when the loop ends without a terminator; c then holds the
      // first byte that did not fit.
      if (i == Settings.MAX_METADATA_SIZE)
      {
         String metadata = new String(buffer, "US-ASCII");
         metadata += (char) c;
         throw new MetadataTooLargeException("Metadata too large", metadata);
      }
      return new String(buffer, 0, i + 1, "US-ASCII");
   }
}
