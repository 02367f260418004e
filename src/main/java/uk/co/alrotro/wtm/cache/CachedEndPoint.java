package uk.co.alrotro.wtm.cache;

import java.net.Socket;

/**
 * Cached object in EndPointCache. Simply an augmented socket.
 * 
 * @see EndPointCache
 * 
 */
public class CachedEndPoint
{
   public Socket socket;
   /**
    * Absolute expiry time in epoch milliseconds; after it passes the socket is closed rather than
    * reused.
    */
   public long expires;

   public CachedEndPoint(final Socket socket, final long expires)
   {
      this.socket = socket;
      this.expires = expires;
   }
}
