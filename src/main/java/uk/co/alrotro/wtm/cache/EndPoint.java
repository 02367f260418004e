/*
 * Identifies a routing target by address and port plus a string option map that the constructor
 * fills with protocol and priority entries. Identity rests on the text form: toString joins
 * address, port and options, and compareTo, equals and hashCode all compare or hash that string.
 * Two end points with the same address and port but different options are therefore distinct keys
 * and sort apart.
 */
package uk.co.alrotro.wtm.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to represent an end point or child in a routing table.
 * 
 * @see EndPointCache
 * 
 */
public class EndPoint implements Comparable<EndPoint>, Serializable
{
   private static final long serialVersionUID = 1L;
   public final static String PROTOCOL_TAG = "Protocol";
   public final static String PRIORITY_TAG = "Priority";
   public final String address;
   public final int port;
   /**
    * Created on the first putOption when null. A map passed to the constructor is kept and written
    * into, so its caller sees the protocol and priority entries added.
    */
   private Map<String, String> options;

   public EndPoint(final String protocol, final String address, final int port, final int priority)
   {
      this(protocol, address, port, priority, null);
   }

   public EndPoint(final String protocol, final String address, final int port, final int priority, final Map<String, String> options)
   {
      this.address = address;
      this.port = port;
      this.options = options;
      // Protocol and priority are stored as option strings, which puts them into toString and
      // therefore into equality and hashing.
      putOption(EndPoint.PROTOCOL_TAG, protocol);
      putOption(EndPoint.PRIORITY_TAG, String.valueOf(priority));
   }

   public String getOption(final String name)
   {
      return options == null ? null : options.get(name);
   }

   public void putOption(final String name, final String value)
   {
      if (options == null)
         options = new HashMap<String, String>();
      options.put(name, value);
   }

   public String getProtocol()
   {
      // Lower-cased only on read, so the stored option keeps its case. "HTTP" and "http" give the
      // same protocol but different toString values, so the two end points are not equal.
      return getOption(EndPoint.PROTOCOL_TAG).toLowerCase();
   }

   public int getPriority()
   {
      // Parsed from its string option on every call; non-numeric text stored under this tag makes
      // Integer.parseInt throw NumberFormatException.
      return Integer.parseInt(getOption(EndPoint.PRIORITY_TAG));
   }

   @Override
   public String toString()
   {
      // Example: address "host", port 80 and options {Protocol=http, Priority=1} give
      // "host:80[Protocol=http, Priority=1]"; entry order follows the map's own iteration order.
      final String s = options.toString().replace('{', '[').replace('}', ']');
      return address + ":" + port + s;
   }

   public int compareTo(final EndPoint o)
   {
      // Ordering is by that text, so options take part in sorting as well as equality.
      return this.toString().compareTo(o.toString());
   }

   @Override
   public boolean equals(final Object o)
   {
      return this.compareTo((EndPoint) o) == 0;
   }

   @Override
   public int hashCode()
   {
      return this.toString().hashCode();
   }

}
