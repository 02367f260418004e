/*
 * Passes store changes between peers. As an UpdateMonitor it multicasts each local UPDATE as the
 * whole storable and each REMOVED as an id with a removal time; SYNCED events send nothing, so
 * imported changes are not broadcast again. receiveUpdate applies a multicast message from a peer.
 * asyncCatchUp pulls changes from a peer over HTTP, and importUpdates applies them with their
 * times shifted onto the local clock. Both record the time of the peer's last sync in the peer
 * set.
 */
package net.brinovan.stacks.core.dao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.StreamUtil;
import net.brinovan.stacks.core.security.EncryptedGzippedJsonSerialiser;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.RemovedStorable;
import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.dto.Updates;
import net.brinovan.stacks.core.shared.dto.udp.UpdateMessage;

public class Synchroniser implements UpdateMonitor {

    /**
     * Ten minutes, 600,000 ms: a catch-up since 1,000,000 asks from 400,000, and one since 300,000
     * asks from 0.
     */
    private static final long BACKTRACK = 1000L * 60L * 10L;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    
    private static final Logger log = Logger.getLogger(Synchroniser.class.getName());

    private final Configuration config;

    public Synchroniser(Configuration config) {
        this.config = config;
    }

    @Override
    public void update(UpdateEvent evt) {
        try {
            if (evt.getType() == UpdateEvent.UpdateType.UPDATE) {
                UpdateMessage update = new UpdateMessage();
                update.update = evt.getStorable();
                config.getMulticastSender().send(update);

            } else if (evt.getType() == UpdateEvent.UpdateType.REMOVED) {
                RemovedStorable obj = new RemovedStorable();
                obj.id = evt.getStorable().id;
                // The removal is stamped with the time this event is handled, on the executor
                // thread.
                obj.time = config.getTime();

                UpdateMessage update = new UpdateMessage();
                update.remove = obj;

                config.getMulticastSender().send(update);
            }
        } catch (Exception e) {
            // Runs on the executor, so failures are only logged.
            log.log(Level.WARNING, "Failed to process update", e);
        }
    }

    public void receiveUpdate(Peer remote, UpdateMessage remoteUpdate, long timeOffset) {

        if (remoteUpdate.update != null) {
            config.getDataAccess().sync(remoteUpdate.update, timeOffset);
            if (remoteUpdate.update instanceof Media) {
                // Received media is also queued for download so its content becomes available
                // locally.
                config.getDataSourceManager().queueDownload((Media) remoteUpdate.update);
            }
        }

        if (remoteUpdate.remove != null) {
            config.getDataAccess().getRemovalLog().sync(remoteUpdate.remove, timeOffset);
        }
        
        // Recorded even if the message held neither an update nor a removal.
        config.getDataAccess().getPeerSet().setPeerSyncTime(remote, config.getTime());
    }

    public void asyncCatchUp(final Peer remote, final long since) {
        config.getConcurrentExecutor().execute(new Runnable() {
            
            @Override
            public void run() {
                Thread.currentThread().setName("sync-catch-up");
                
                try {
                    // Only IOException is caught here, so a clock error from importUpdates escapes
                    // to the executor.
                    Updates u = getUpdates(remote, since);
                    importUpdates(u);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Failed to catch up with " + remote, e);
                }

            }
        });
    }

    private Updates getUpdates(Peer remote, long since) throws IOException {
        long start = since - BACKTRACK;
        if (start < 0) {
            start = 0;
        }

        InputStream in = null;
        Updates remoteUpdates;
        try {
            log.info("Getting updates since " + start + " from " + remote);
            URL url = new URL("http://" + remote.host + ":" + remote.port + "/api/updates/" + start);
            log.info("Connecting to " + url);
            URLConnection conn = url.openConnection();

            // Asks for the encrypted gzipped form only when the local serialiser is of that type,
            // so the response can be decoded by it.
            if (config.getSerialiser() instanceof EncryptedGzippedJsonSerialiser) {
                log.finer("Requesting encrypted gzipped response");
                conn.setRequestProperty("Accept", "application/targetr-egj");
            }

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            in = conn.getInputStream();
            byte[] response = StreamUtil.readAll(in);
            // Reads the whole body into memory before decoding it.
            remoteUpdates = config.getSerialiser().fromBytes(response, Updates.class);
            log.fine("Received " + remoteUpdates.getUpdates().size() + " storables from " + remote);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return remoteUpdates;
    }

    public void importUpdates(Updates updates) throws IOException {

        long time = config.getTime();
        // The offset is local time minus the server's time: local 10,000 against server 9,500
        // gives 500, which is added to remote times. If the clocks differ by more than a day, the
        // import stops before anything is applied.
        long timeOffset = time - updates.serverTime;
        final long DAY = 1000L * 60L * 60L * 24L;
        if (Math.abs(timeOffset) > DAY) {
            throw new IllegalStateException("System clock is not set correctly");
        }

        // The inception is applied before the imports, so pruning does not remove items that
        // arrive in this batch.
        config.getDataAccess().setInception(updates.inception, timeOffset);
        
        List<Media> media = new LinkedList<Media>();
        for (Storable s : updates.getUpdates()) {
            config.getDataAccess().sync(s, timeOffset);
            if (s instanceof Media) {
                media.add((Media) s);
            }
        }
        // Removals are applied after every storable, so a removal in the batch still wins over an
        // update in the same batch.
        for (RemovedStorable s : updates.getRemovals()) {
            config.getDataAccess().sync(s, timeOffset);
        }

        // Need to record the time the server updates us
        config.getDataAccess().getPeerSet().setPeerSyncTime(updates.source, time);
        
        log.info("Update imported from " + updates.source);

        // Finally, queue the media download
        config.getDataSourceManager().queueDownloads(media);
    }

}
