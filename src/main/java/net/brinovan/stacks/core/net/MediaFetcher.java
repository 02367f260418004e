package net.brinovan.stacks.core.net;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.dao.DataSourceDao;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;

/**
 * Resolves usable paths for media, transferring it locally where required.
 * 
 * Uses {@link Configuration}.
 */
public class MediaFetcher {

    private static final Logger log = Logger.getLogger(MediaFetcher.class
            .getName());

    private Configuration config;

    /**
     * Make a new media fetcher.
     */
    public MediaFetcher(Configuration config) {
        this.config = config;
    }

    /**
     * Get a path to the thumbnail.
     */
    public String getThumbPath(Media media) {
        return getPath(media.thumbUrl, true);
    }

    /**
     * Get a path to the full resolution image.
     */
    public String getImagePath(Media media) {
        return getPath(media.imageUrl, true);
    }

    /**
     * Get a path to the media data.
     */
    public String getDataPath(Media media) {
        return getPath(media.dataUrl, false);
    }

    /**
     * Get a usable path to the URI.
     * 
     * @param download true if the actual network resource should be fetched now.
     */
    public String getPath(String uri, boolean download) {
        DataSourceDao dsdao = config.getDataAccess().getDataSourceDao();

        // Get the data source
        DataSource ds = config.getDataAccess().getDataSourceDao()
                .getOrAddDataSource(uri);

        // If the URI is an assets URI then convert to full path
        if (uri.startsWith("/assets/")) {
            // Use local assets path
            String path = uri.substring("/assets/".length());
            File file = new File(config.getAssetsDir(), path);
            uri = file.getPath();
        } else if (dsdao.isLocal(ds)) {
            // Media with an expiry gets a background transfer to refresh it
            if (ds.expiry != null) config.getDataSourceManager().asyncDoTransfer(uri);

            // Use the absolute path to the local media
            uri = ds.localFilePath;
        } else {
            try {
                if(!download) {
                    // Start the transfer in the background
                    config.getDataSourceManager().asyncDoTransfer(uri);

                    // Try to wait up to 500 ms for it to become available
                    boolean exit = false;
                    long startTime = config.getTime();
                    while (!exit) {
                        if (config.getTime() > startTime + 500) {
                            exit = true;
                            uri = dsdao.networkVisibleUrl(ds);
                        } else {
                            if (ds.localUri != null) {
                                exit = true;
                                uri = dsdao.networkVisibleUrl(ds);
                            }
                        }
                    }
                } else {
                    // Transfer required now!
                    config.getDataSourceManager().doTransfer(ds);
                    uri = ds.localFilePath;
                }
            } catch (Exception e) {
                log.log(Level.WARNING,
                        "Failed to get required media path",
                        e);
            }
        }

        return uri;
    }
}
