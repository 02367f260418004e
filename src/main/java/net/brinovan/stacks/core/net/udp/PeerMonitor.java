package net.brinovan.stacks.core.net.udp;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.udp.QueryGroupRequestMessage;
import net.brinovan.stacks.core.shared.dto.udp.QueryGroupResponseMessage;
import net.brinovan.stacks.core.shared.dto.udp.UdpMessage;
import net.brinovan.stacks.core.shared.dto.udp.UpdateMessage;

/**
 * Tracks the status of all peers in the peer group.
 * 
 * Uses {@link PeerSet}, {@link PeerGroup} and {@link Configuration}.
 */
public class PeerMonitor implements UdpHandler {

    private static final Logger log = Logger.getLogger(PeerMonitor.class
            .getName());

    private Configuration config;

    private UdpSender sender;

    /**
     * Make a new peer monitor.
     */
    public PeerMonitor(Configuration config, UdpSender sender) {
        this.config = config;
        this.sender = sender;
    }

    /**
     * Send out a request to join the peer group.
     * 
     * @param peerGroup
     *            Peer group to join.
     * @throws Exception
     */
    public void setupPeerGroup(PeerGroup peerGroup) throws Exception {
        QueryGroupRequestMessage req = new QueryGroupRequestMessage();
        req.peerGroup = peerGroup;
        sender.send(req);
        if (peerGroup.newPassphrase != null) {
            // The group heard the new passphrase under the old one: use it here too from now on
            config.putProperty("passphrase", peerGroup.newPassphrase);
        }
    }

    /**
     * Track the sending peer and process group requests and updates.
     */
    @Override
    public synchronized void handle(UdpMessage msg, boolean isMe) {
        if (isMe) return;
        PeerSet peers = config.getDataAccess().getPeerSet();
        Peer peer = peers.updatePeer(msg.sender);
        log.finer("Last sync from " + peer + " was at " + new Date(peer.lastSyncTime));
        
        // Calculate an approximate drift for the clock of the sender based
        // on the immediate reception of the packet.
        long timeOffset = config.getTime() - msg.serverTime;
        if(Math.abs(timeOffset) > 1000 * 3600) {
            log.warning("System clock mismatch." );
            timeOffset = 0;
        }

        if (msg instanceof QueryGroupRequestMessage) {
            config.getDataAccess().updatePeerGroup(msg.peerGroup);
            config.getDataAccess().setInception(msg.peerGroup.inception, timeOffset);
            if(msg.peerGroup.newPassphrase != null) {
                log.warning("Setting new passphrase");
                config.putProperty("passphrase", msg.peerGroup.newPassphrase);
            }
            
            log.finer("New peer joined group: "
                    + msg.sender);
            try {
                sender.send(new QueryGroupResponseMessage());
            } catch (IOException e) {
                log.log(Level.WARNING, "Failed to send group response message", e);
            }
        }

        // If the last time we heard from this peer was over 70 seconds, get
        // them to send us a sync of updates
        if (config.getTime() > peer.lastSyncTime + PeerSet.ASSUME_PEER_OFFLINE_DELAY) {
            log.finer("Need to resync from: " + msg.sender);
            config.getSynchroniser().asyncCatchUp(msg.sender, peer.lastSyncTime);
        } else if (msg instanceof UpdateMessage) {
            log.finer("Adding update from: " + msg.sender);
            // Peer is healthy. Queue an incremental update.
            UpdateMessage u = (UpdateMessage) msg;
            config.getSynchroniser().receiveUpdate(peer, u, timeOffset);
        }
    } 
}
