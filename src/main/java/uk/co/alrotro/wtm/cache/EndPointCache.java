/*
 * Keeps idle sockets for reuse, grouped in one queue per end point inside a concurrent map held by
 * a single static instance. addSocket files a socket with an expiry time. getSocket polls that end
 * point's queue in order until it finds a socket that is unexpired, connected and open, closing
 * and logging each stale one it passes. cleanup sweeps every queue, puts back the sockets still
 * usable and removes queues left empty. The map lock is taken only where queues are created or
 * removed; polling relies on the queues' own thread safety.
 */
package uk.co.alrotro.wtm.cache;

import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Singleton-like class to contain cached connections to end points.
 * 
 * Logs connections that get closed.
 * 
 */
public class EndPointCache
{
   private final static EndPointCache instance = new EndPointCache();
   private static final Logger log = Logger.getLogger(EndPointCache.class.getName());

   public static EndPointCache getInstance()
   {
      return EndPointCache.instance;
   }

   /**
    * Keyed by EndPoint, whose equality is its toString, so end points that differ only in options
    * get separate queues.
    */
   private final Map<EndPoint, Queue<CachedEndPoint>> cachedLinks;

   private EndPointCache()
   {
      cachedLinks = new ConcurrentHashMap<EndPoint, Queue<CachedEndPoint>>();
   }

   /**
    * The timeout is in milliseconds from now. A queue is created the first time an end point is
    * seen. The map is locked while queues are added and removed, so no socket goes into a queue
    * that is replaced or dropped.
    */
   public void addSocket(final EndPoint node, final Socket socket, final int timeout)
   {
      synchronized (cachedLinks)
      {
         Queue<CachedEndPoint> conns = cachedLinks.get(node);
         if (conns == null)
         {
            conns = new LinkedBlockingQueue<CachedEndPoint>();
            cachedLinks.put(node, conns);
         }
         // Example: a timeout of 30000 at time T gives an expiry of T+30000, and the socket is
         // handed out only while the clock is below that.
         final long expires = System.currentTimeMillis() + timeout;
         final CachedEndPoint conn = new CachedEndPoint(socket, expires);
         conns.add(conn);
      }
   }

   public Socket getSocket(final EndPoint endPoint)
   {
      Socket socket = null;

      // Read without the map lock; an unknown end point returns null and no queue is created.
      final Queue<CachedEndPoint> endPoints = cachedLinks.get(endPoint);
      if (endPoints != null)
      {
         while (true)
         {
            // poll removes the entry, so a socket handed out is no longer cached and must go back
            // through addSocket to be reused.
            final CachedEndPoint item = endPoints.poll();
            if (item == null)
               break;

            final long time = System.currentTimeMillis();
            // A socket failing any of these tests is closed and dropped, and the loop moves to the
            // next one; null is returned once the queue is empty.
            if (item.expires > time && item.socket.isConnected() && !item.socket.isClosed())
            {
               socket = item.socket;
               break;
            }
            try
            {
               // Close errors are ignored because the socket is discarded either way.
               item.socket.close();
            }
            catch (final Exception e)
            {
            }
            final int localPort = item.socket.getLocalPort();
            log.fine("Closed cached connection " + localPort + " to " + endPoint.address);
         }
      }
      return socket;
   }

   public void cleanup()
   {
      // The concurrent map's iterator tolerates concurrent changes and supports remove, so queues
      // can be dropped during the sweep.
      final Iterator<Map.Entry<EndPoint, Queue<CachedEndPoint>>> i = cachedLinks.entrySet().iterator();
      while (i.hasNext())
      {
         final Map.Entry<EndPoint, Queue<CachedEndPoint>> entry = i.next();
         // Each queue is drained completely and the keepers are put back afterwards, so during the
         // sweep getSocket may find the queue empty.
         final List<CachedEndPoint> reusableConnections = new LinkedList<CachedEndPoint>();
         while (true)
         {
            final CachedEndPoint connection = entry.getValue().poll();
            if (connection == null)
               break;

            final String address = entry.getKey().address;
            final int localPort = connection.socket.getLocalPort();
            final long time = System.currentTimeMillis();
            // Kept when unexpired and connected. The isClosed test is left to getSocket, which
            // closes and drops such a socket when it reaches it.
            if (connection.expires > time && connection.socket.isConnected())
            {
               reusableConnections.add(connection);
            }
            else
            {
               try
               {
                  connection.socket.close();
               }
               catch (final Exception e)
               {
               }
               log.fine("Closed cached connection " + localPort + " to " + address);
            }
         }

         if (reusableConnections.size() > 0)
         {
            // Kept sockets go to the back of the queue, behind any added meanwhile, so queue order
            // can differ from insertion order.
            entry.getValue().addAll(reusableConnections);
         }
         else
         {
            synchronized (cachedLinks)
            {
               // a socket added since the queue was drained keeps it
               if (entry.getValue().isEmpty())
                  i.remove();
            }
         }
      }
   }
}
