/*
 * Stores HTTP header fields as a map from name to a list of values, with names compared without
 * regard to case, and converts between that map and header text. parseHeaders splits raw text into
 * lines and takes the name before the first colon. It joins folded continuation lines to the value
 * with CRLF and appends each field to any earlier one of the same name. toString writes each value
 * as its own "Name: value" line and refolds multi-line values with a tab. add and set trim values
 * and skip nulls, and most mutators return this so calls can be chained.
 */
package uk.co.alrotro.wtm.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Managed Map for HTTP header output. Has methods for easy reading and writing
 * of http headers, and header lists.
 * 
 */
public class Headers extends TreeMap<String, List<String>>
{
   private static final long serialVersionUID = 1L;

   public Headers()
   {
      // Case-insensitive ordering makes "content-type" and "Content-Type" the same key and sorts
      // output by name.
      super(String.CASE_INSENSITIVE_ORDER);
   }

   public String getFirst(final String key)
   {
      final List<String> list = this.get(key);
      return list == null || list.size() == 0 ? null : list.get(0);
   }

   public long getFirstDate(final String key)
   {
      final List<String> list = this.get(key);
      // A missing header gives -1; otherwise the first value is parsed as an RFC 822 date.
      return list == null ? -1 : RFC822Date.parseDate(list.get(0));
   }

   public Headers prepend(final String key, final String value)
   {
      List<String> parts = this.get(key);
      if (parts == null)
         parts = new LinkedList<String>();
      // Inserted at index 0 without trimming, unlike add and set; put is needed so that a newly
      // created list is stored.
      parts.add(0, value);
      this.put(key, parts);

      return this;
   }

   public Headers add(final String key, final String... values)
   {
      final List<String> list = this.get(key);
      if (list == null)
      {
         // With no existing list, add behaves as set.
         return this.set(key, values);
      }
      else
      {
         populate(list, values);
      }

      return this;
   }

   public Headers set(final String key, final String... values)
   {
      // Replaces any earlier values for the name with a new list.
      final List<String> list = new LinkedList<String>();
      populate(list, values);
      this.put(key, list);

      return this;
   }

   private Headers addHeaderValue(final String key, final String value)
   {
      List<String> parts = this.get(key);
      if (parts == null)
      {
         parts = new LinkedList<String>();
      }

      parts.add(value);
      this.put(key, parts);

      return this;
   }

   public Headers setAll(final Headers headers)
   {
      if (headers != null)
         this.putAll(headers);

      return this;
   }

   private void populate(final List<String> list, final String... values)
   {
      // Example: values " gzip ", null and "br" give the entries "gzip" and "br".
      for (final String value : values)
         if (value != null)
            list.add(value.trim());
   }

   public void setDate(final String key, final long millis)
   {
      this.set(key, RFC822Date.formatDate(millis));
   }

   public static Headers parseHeaders(final String request)
   {
      final Headers headers = new Headers();
      // The delimiter set treats each CR and LF as a separator, so blank lines are skipped rather
      // than ending the headers.
      final StringTokenizer headerTokenizer = new StringTokenizer(request, "\r\n");
      String line = headerTokenizer.nextToken();
      while (line != null)
      {
         String key = null;
         final StringBuilder value = new StringBuilder();

         final int sep = line.indexOf(':');
         // A line with no colon, or a colon at position 0, yields no key, and that line and its
         // continuations are dropped.
         if (sep > 0)
         {
            key = line.substring(0, sep);
            if (line.length() > sep + 1)
               value.append(line.substring(sep + 1).trim());
         }

         if (headerTokenizer.hasMoreTokens())
         {
            line = headerTokenizer.nextToken();
            // Lines starting with a space or tab continue the current value and are kept untrimmed
            // after a CRLF. Example: "X: a" followed by " b" gives the value "a\r\n b".
            while (line != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
            {
               value.append("\r\n");
               value.append(line);
               if (headerTokenizer.hasMoreTokens())
               {
                  line = headerTokenizer.nextToken();
               }
               else
               {
                  line = null;
               }
            }
         }
         else
         {
            line = null;
         }

         // Keys containing a space are discarded, which drops lines such as a request line whose
         // first colon comes after a space.
         if (key != null && !key.contains(" "))
         {
            headers.addHeaderValue(key, value.toString());
         }
      }

      return headers;
   }

   @Override
   public String toString()
   {
      final StringBuilder httpForm = new StringBuilder(1024);
      for (final Map.Entry<String, List<String>> field : this.entrySet())
      {
         if (field.getKey() != null && field.getValue() != null)
         {
            final String key = field.getKey();
            httpForm.append(key);
            httpForm.append(": ");
            final Iterator<String> i = field.getValue().iterator();
            while (i.hasNext())
            {
               String value = i.next();
               if (value != null)
               {
                  // Multi-line values are split on LF, each piece is trimmed, and the pieces are
                  // rejoined with CRLF and a tab. For example, "a\r\n b" is written as "a\r\n\tb".
                  if (value.contains("\r\n"))
                  {
                     final StringBuilder s = new StringBuilder();
                     final StringTokenizer tz = new StringTokenizer(value, "\n");
                     String line = tz.nextToken().trim();
                     s.append(line);
                     while (tz.hasMoreTokens())
                     {
                        s.append("\r\n");
                        s.append("\t");
                        line = tz.nextToken().trim();
                        s.append(line);
                     }
                     value = s.toString();
                  }
                  httpForm.append(value);
               }
               // Each further value repeats the name on a new line rather than being joined with
               // commas.
               if (i.hasNext())
               {
                  httpForm.append("\r\n");
                  httpForm.append(key);
                  httpForm.append(": ");
               }
            }
            httpForm.append("\r\n");
         }
      }
      return httpForm.toString();
   }
}
