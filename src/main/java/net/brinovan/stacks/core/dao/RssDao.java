package net.brinovan.stacks.core.dao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.rss.RssReader;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;

import org.xml.sax.SAXException;

/**
 * Caches parsed RSS feeds by URL. The first request for a feed fetches it at once and queues
 * transfers of its images and media. Later requests return the cached copy and schedule a
 * background refresh on the slow executor. The refresh fetches the feed again only once its ttl,
 * in minutes, has run out since its updateTime. Callers always receive copies.
 */
public class RssDao {

    private static final Logger log = Logger.getLogger(RssDao.class.getName());

    protected Configuration config;
    /**
     * Feed URL to parsed feed; access is guarded by locking on the map.
     */
    protected Map<String, RssFeed> storage = new HashMap<String, RssFeed>();

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public List<RssFeed> list() {
        List<RssFeed> list = new LinkedList<RssFeed>();
        synchronized (storage) {
            for (RssFeed feed : storage.values()) {
                list.add(feed.copy());
            }
            return list;
        }
    }

    /**
     * On the first request an IOException from fetching reaches the caller, and nothing is cached.
     */
    public RssFeed get(final String url) throws IOException {
        RssFeed feed;
        synchronized (storage) {
            feed = storage.get(url);
        }

        // If this is the first time this feed is syncd, then we need to do it now as we need something to return
        if (feed == null) {
            log.info("Sync update " + url);
            feed = update(url);
            synchronized (storage) {
                storage.put(url, feed);
            }
            // Want to make sure the images are available
            if (feed.imageUrl != null) {
                // Transfers are queued only on this first fetch, not when a background refresh
                // replaces the feed.
                config.getDataSourceManager().asyncDoTransfer(feed.imageUrl);
            }
            for (RssItem item : feed.getItems()) {
                if (item.media != null && item.media.url != null) {
                    config.getDataSourceManager().asyncDoTransfer(item.media.url);
                }
            }
        } else {
            // Schedule an async update
            asyncUpdate(url);
        }
        return feed.copy();
    }

    public void remove(String url) {
        synchronized (storage) {
            storage.remove(url);
        }
    }

    public void asyncUpdate(final String url) {
        config.getSlowExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("rss-update");
                    RssFeed feed;
                    synchronized (storage) {
                        feed = storage.get(url);
                    }

                    // Converts the ttl from minutes to milliseconds: ttl 30 gives 1,800,000, so
                    // the feed is fetched again only after 30 minutes; a ttl of 0 fetches on every
                    // request.
                    long millis = feed.ttl * 60 * 1000;

                    if (config.getTime() > feed.updateTime + millis) {
                        log.info("Async update " + url);
                        feed = update(url);
                        synchronized (storage) {
                            storage.put(url, feed);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure is logged, and the cached feed stays as it was.
                    log.log(Level.WARNING, "Failed to update " + url, ex);
                }
            }
        });
    }

    /**
     * Fetches and parses the feed and stamps updateTime with the configured time, without touching
     * the cache; parser errors come out as IOException.
     */
    public RssFeed update(String urlString) throws IOException {
        URL url = new URL(urlString);
        InputStream in = null;
        RssFeed feed;
        try {
            in = url.openStream();
            RssReader reader = new RssReader(in);
            feed = reader.read();
            feed.updateTime = config.getTime();
            log.finer("RSS TTL:" + feed.ttl);
        } catch (SAXException e) {
            throw new IOException(e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return feed;
    }
    
    public RssDao copy() {
        // The clone gets copies of the feeds but no configuration.
        RssDao clone = new RssDao();
        synchronized (storage) {
            for (Map.Entry<String, RssFeed> entry : storage.entrySet()) {
                clone.storage.put(entry.getKey(), entry.getValue().copy());
            }
            return clone;
        }
    }

}
