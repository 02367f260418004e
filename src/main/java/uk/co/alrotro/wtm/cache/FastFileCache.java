/*
 * Holds FastFile objects keyed by File in a single static instance, with a queue recording the
 * order in which files were last requested. getFile creates or replaces an entry, moves the file
 * to the back of that queue and adds the entry's memory estimate to a running total. When the
 * total passes the configured maximum, cleanup evicts from the front of the queue, least recently
 * requested first. Eviction continues until the total is at or below half the maximum.
 */
package uk.co.alrotro.wtm.cache;

import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * Singleton-like cache to store FastFile objects.
 * 
 * @see FastFile
 * 
 */
public class FastFileCache
{
   private static final Logger log = Logger.getLogger(FastFileCache.class.getName());
   private static FastFileCache instance = new FastFileCache();

   public static FastFileCache get()
   {
      return FastFileCache.instance;
   }

   private long cacheSize;
   private final Queue<File> recent = new ConcurrentLinkedQueue<File>();
   private final Map<File, FastFile> cache = new ConcurrentHashMap<File, FastFile>();

   private FastFileCache()
   {
   }

   public long getCacheSize()
   {
      return cacheSize;
   }

   public FastFile getFile(final File file, final boolean refresh)
   {
      FastFile fastFile = cache.get(file);
      if (fastFile == null || refresh)
      {
         fastFile = new FastFile(file, Settings.FILE_CACHE_MAX_AGE);
         // The replaced entry's estimate is subtracted, so a refreshed file is counted once.
         final FastFile old = cache.put(file, fastFile);
         cacheSize += fastFile.maxMemoryRequired();
         if (old != null)
         {
            cacheSize -= old.maxMemoryRequired();
         }
      }
      // Removing and then re-adding moves the file to the back, which leaves the least recently
      // requested file at the front.
      recent.remove(file);
      recent.add(file);
      cleanup();
      return fastFile;
   }

   private void cleanup()
   {
      if (cacheSize > Settings.MAX_FILE_CACHE_SIZE)
      {
         log.warning("FastFileCache reached size of " + cacheSize + ". Cleaning up.");
         // Example: with a maximum of 1000, a total of 1200 triggers eviction, which continues
         // until 500 or less remains or the queue runs out.
         while (cacheSize > Settings.MAX_FILE_CACHE_SIZE / 2L)
         {
            final File oldest = recent.poll();
            if (oldest == null)
               return;
            final FastFile file = cache.remove(oldest);
            if (file == null)
               return;
            cacheSize -= file.maxMemoryRequired();
         }
      }
   }
}
