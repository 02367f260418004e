/*
 * Wraps a File with cached metadata and, for files under a configured size limit, a cached copy of
 * its bytes. Each public accessor except getName, getPath, isCached and getContentType first calls
 * refresh. refresh rereads existence, type and length from disk once the cached values are older
 * than the allowed age, and drops the cached bytes when the modification time has moved forward.
 * getInputStream serves cached bytes when present; otherwise it reads a small file fully into
 * memory and keeps it, or returns the open file stream for a large one. Hits and misses are
 * counted in shared statistics. maxMemoryRequired supplies the size estimate that the owning cache
 * adds up.
 */
package uk.co.alrotro.wtm.cache;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Mime;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;

/**
 * File and cache for small files (less than
 * {@link Settings#MAX_FILE_SIZE_TO_CACHE} in size.
 * 
 * Also cached stats on File's, to stop repeated disk IO calls.
 * 
 * @see FastFileCache
 * 
 */
public class FastFile
{
   private static final Logger log = Logger.getLogger(FastFile.class.getName());

   private volatile boolean cached;
   private String canonicalPath;
   private String contentType;
   private transient byte[] data;
   private boolean directory, exists;
   /**
    * expires is the clock time after which refresh rereads the file. It starts at zero, so the
    * first refresh always reads the disk.
    */
   private long expires, length, modified;
   private volatile boolean priming;
   private transient Object lock = new Object();
   private File file;
   private transient long maxAgeInMillis;

   public FastFile(final File file, final long acceptableAgeInMillis)
   {
      this.file = file;
      this.maxAgeInMillis = acceptableAgeInMillis;
      // Fills the metadata straight away, since expires starts at zero.
      this.refresh();
   }

   public boolean exists()
   {
      this.refresh();
      return exists;
   }

   public boolean isDirectory()
   {
      this.refresh();
      return directory;
   }

   public long lastModified()
   {
      this.refresh();
      return modified;
   }

   public long length()
   {
      this.refresh();
      return length;
   }

   public InputStream getInputStream() throws IOException
   {
      this.refresh();
      // Read once into a local, so a concurrent refresh that clears data cannot null it between
      // the check and the stream creation.
      final byte[] bytes = data;
      if (bytes != null)
      {
         Stats.FAST_FILE_CACHE_HITS.incrementAndGet();
         return new ByteArrayInputStream(bytes);
      }
      else if (priming)
      {
         synchronized (this.lock)
         {
            try
            {
               while (priming)
               {
                  this.lock.wait();
               }
            }
            catch (final InterruptedException e)
            {
               log.log(Level.WARNING, "Interrupted wait for FastFile", e);
            }
            Stats.FAST_FILE_CACHE_HITS.incrementAndGet();
            return new ByteArrayInputStream(data);
         }
      }
      else
      {
         final InputStream in = new FileInputStream(file);
         try
         {
            Stats.FAST_FILE_CACHE_MISSES.incrementAndGet();
            // Files at or above the limit are returned as the raw stream, and the caller then owns
            // closing it. Smaller files are read fully and closed here.
            if (length < Settings.MAX_FILE_SIZE_TO_CACHE)
            {
               try
               {
                  // The buffer is sized from the length seen by the last refresh.
                  final byte[] cache = new byte[(int) length];
                  int p = 0;
                  int r = in.read(cache);
                  // A read may return fewer bytes than asked, so the loop continues at offset p.
                  // Example: length 10 and a first read of 4 give p=4 and a request for 6. A read
                  // returning less than 1 before the buffer is full raises EOFException.
                  while (p + r < cache.length)
                  {
                     p += r;
                     r = in.read(cache, p, (int) (length - p));
                     if (r < 1)
                     {
                        throw new EOFException();
                     }
                  }
                  // Storing data makes later calls hits until refresh sees a newer modification
                  // time.
                  data = cache;
                  cached = true;
                  return new ByteArrayInputStream(data);
               }
               finally
               {
                  try
                  {
                     in.close();
                  }
                  catch (final Exception e)
                  {
                  }
               }
            }
            else
            {
               return in;
            }
         }
         finally
         {
            // Runs on every exit, including the raw-stream return and the EOF error, and wakes any
            // thread waiting on the lock.
            priming = false;
            synchronized (this.lock)
            {
               this.lock.notifyAll();
            }
         }
      }
   }

   public String getCanonicalPath() throws IOException
   {
      this.refresh();
      // Kept until refresh clears it after the metadata expires.
      if (canonicalPath == null)
      {
         canonicalPath = file.getCanonicalPath();
      }
      return canonicalPath;
   }

   /**
    * Returns the maximum allowable memory space to cache file data
    * object. File headers are cached to save accessign the physical
    * file without needing to re-allocate memory. Return value is in bytes.
    */
   int maxMemoryRequired()
   {
      this.refresh();
      // Example: 1024 bytes of overhead plus the length of a file below the cache limit, so a
      // 500-byte file counts as 1524 and a file over the limit as 1024.
      int memory = 1024;
      if (length() < Settings.MAX_FILE_SIZE_TO_CACHE)
         memory += length();
      return memory;
   }

   private void refresh()
   {
      if (System.currentTimeMillis() > expires)
      {
         canonicalPath = null;
         exists = file.exists();
         directory = file.isDirectory();
         if (exists)
         {
            length = file.length();
            // Cached bytes are dropped only when the timestamp moves past the stored one.
            if (file.lastModified() > modified)
            {
               cached = false;
               data = null;
               modified = file.lastModified();
            }
            expires = System.currentTimeMillis() + maxAgeInMillis;
         }
         else
         {
            length = 0;
            modified = 0;
            cached = false;
            data = null;
            // For a missing file the expiry is set to now, so the next call after the clock moves
            // checks the disk again.
            expires = System.currentTimeMillis();
         }
      }
   }

   public String getName()
   {
      return file.getName();
   }

   public void delete()
   {
      // refresh rereads the disk only once the metadata has expired, so exists may still report
      // true until then.
      file.delete();
      this.refresh();
   }

   public String getPath()
   {
      return file.getPath();
   }

   public boolean isCached()
   {
      return cached;
   }

   public String getContentType()
   {
      // The content type is looked up once and kept; refresh does not clear it.
      String contentType;
      if (this.contentType != null)
      {
         contentType = this.contentType;
      }
      else
      {
         if (this.exists())
         {
            this.contentType = Mime.getContentTypeFromFile(file.getName(), file);
         }
         else
         {
            this.contentType = Mime.getContentTypeFromPath(this.getPath());
         }
         contentType = this.contentType;
      }
      return contentType;
   }
}
