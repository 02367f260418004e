package net.brinovan.stacks.core.net.udp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.udp.DataSourceAvailableMessage;
import net.brinovan.stacks.core.shared.dto.udp.DataSourceRequestMessage;
import net.brinovan.stacks.core.shared.dto.udp.UdpMessage;

/**
 * Implements logic for peers to find media on each other.
 */
public class P2PMediaFinder implements UdpHandler {

    private static final int MAX_WAIT = 500;

    private static final Logger log = Logger.getLogger(P2PMediaFinder.class
            .getName());

    private Configuration config;

    private UdpSender sender;

    /**
     * Make a new media finder.
     */
    public P2PMediaFinder(Configuration config, UdpSender sender) {
        this.config = config;
        this.sender = sender;
    }

    /**
     * Send out a request to find media on other peers.
     * 
     * @throws IOException
     */
    public void searchLocalPeers(DataSource ds) throws IOException {
        long startTime = config.getTime();

        // Request other peers tell us about this data source.
        DataSourceRequestMessage request = new DataSourceRequestMessage();
        request.uri = ds.uri;
        log.info("Querying peers for: " + ds.uri);
        sender.send(request);

        // Wait for a few milliseconds for a peer to respond
        try {
            while (config.getTime() <= startTime + MAX_WAIT) {
                Thread.sleep(10);
                if(config.getDataAccess().getDataSourceDao().isAvailable(ds)) {
                    log.info(ds.uri + " is available at " + ds.localUri);
                    return;
                }
            } 
        } catch (InterruptedException e) {
            // Okay
        }
        
        log.info("No peers responded with: " + ds.uri + " within " + MAX_WAIT + "ms");
    }

    /**
     * Answer data source requests from peers and record their announcements.
     */
    @Override
    public synchronized void handle(UdpMessage msg, boolean isMe) {
        if (isMe) return;

        if (msg instanceof DataSourceRequestMessage) {
            DataSourceRequestMessage req = (DataSourceRequestMessage) msg;

            DataSource ds = config.getDataAccess().getDataSourceDao().get(req.uri);
            if (ds != null) {
                ds = ds.copy();
                boolean isLocal = config.getDataAccess().getDataSourceDao().isLocal(ds);
                boolean isDownloading = config.getDataAccess().getDataSourceDao().isDownloading(ds);
                boolean isExpired = config.getDataAccess().getDataSourceDao().isExpired(ds);
                if ((isLocal && !isExpired) || isDownloading) {
                    notifyMediaAvailable(ds);
                }
            }
        } else if (msg instanceof DataSourceAvailableMessage) {
            DataSourceAvailableMessage res = (DataSourceAvailableMessage) msg;
            DataSource ds = config.getDataAccess().getDataSourceDao().getOrAddDataSource(res.ds.uri);

            boolean isLocal = config.getDataAccess().getDataSourceDao().isLocal(ds);
            boolean isDownloading = config.getDataAccess().getDataSourceDao().isDownloading(ds);
            
            if(!isLocal && !isDownloading) {
                // Update our data source with what we have been told
                ds.localUri = res.ds.localUri;
                if(res.ds.modified != null) ds.modified = res.ds.modified;
                if(res.ds.expiry != null) ds.expiry = res.ds.expiry;
                if(res.ds.contentType != null) ds.contentType = res.ds.contentType;
                if(res.ds.length > 0) ds.length = res.ds.length;
            }
        }
    }

    /**
     * Let peers know that this media is now available on local peer.
     * 
     * @param ds Data source to broadcast as now being available.
     */
    public void notifyMediaAvailable(DataSource ds) {
        try {
            // Notify everyone that the media is now local
            DataSourceAvailableMessage res = new DataSourceAvailableMessage();
            res.ds = ds.copy();
            res.ds.localUri = config.getDataAccess().getDataSourceDao()
                    .networkVisibleUrl(ds);
            log.info("Letting all peers know " + res.ds.uri + " is available at " + res.ds.localUri);
            sender.send(res);
        } catch (IOException e) {
            log.log(Level.WARNING, "Failed to send data source available message", e);
        }
    }
}
