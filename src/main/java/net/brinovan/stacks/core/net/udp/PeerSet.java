package net.brinovan.stacks.core.net.udp;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.Peer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Tracks the status of known peers.
 * 
 * Uses {@link Peer}.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PeerSet implements Serializable {

    /**
     * Time before we assume a peer is offline.
     */
    public static final long ASSUME_PEER_OFFLINE_DELAY = 1000 * 70;

    private static final long serialVersionUID = 1L;

    private transient Configuration config;

    private Map<String, Peer> peers = new HashMap<String, Peer>();

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Get a peer by MAC address.
     * 
     * @param mac
     *            String containing a MAC address.
     * @return The peer or null if not known.
     */
    public Peer getPeer(String mac) {
        return peers.get(mac);
    }
    
    /**
     * Get a peer by URL.
     */
    public Peer getPeer(URL u) {
        return getPeer(u.getHost(), u.getPort());
    }

    /**
     * Get a peer by host and port.
     * @return a peer or null if not known
     */
    public Peer getPeer(String host, int port) {
        synchronized (peers) {
            for (Peer peer : peers.values()) {
                if (host.equals(peer.host) && port == peer.port) {
                    return peer;
                }
            }
        }

        return null;
    }

    /**
     * Get a list of known peers.
     * 
     * Will only return peers that have been active in the last 70 seconds.
     * 
     * @return A list of peers.
     */
    public List<Peer> getPeers() {
        return getPeers(ASSUME_PEER_OFFLINE_DELAY);
    }

    /**
     * Get a list of known peers.
     * 
     * Will only list peers that have been active within the given number of
     * milliseconds.
     * 
     * @param since
     *            Some time between now and the activity time.
     * 
     * @return A list of peers sorted by MAC address.
     */
    private List<Peer> getPeers(long since) {
        List<Peer> activePeers = new ArrayList<Peer>(peers.size());
        long time = config.getTime();

        synchronized (peers) {
            for (Peer peer : peers.values()) {
                if (peer != null && peer.mac != null && peer.lastSyncTime > time - since) {
                    activePeers.add(peer);
                }
            }
        }

        // Sort peers (but try to do this outside of the lock)
        Collections.sort(activePeers, new Comparator<Peer>() {
            @Override
            public int compare(Peer p1, Peer p2) {
                return p1.mac.compareTo(p2.mac);
            }
        });

        return activePeers;
    }

    /**
     * Get last seen peer.
     * @return The last peer or null.
     */
    public Peer getLast() {
        Peer last = null;
        synchronized (peers) {
            for (Peer peer : peers.values()) {
                if (peer != null && peer.mac != null
                        && (last == null || peer.lastSyncTime > last.lastSyncTime)) {
                    last = peer;
                }
            }
        }
        return last;
    }

    /**
     * Add a new peer or update an existing peer with the given information.
     * 
     * @param peer
     *            Template for the values of the peer.
     * @return The updated or new peer status.
     */
    public Peer updatePeer(Peer peer) {
        Peer storedPeer;
        synchronized (peers) {
            storedPeer = peers.get(peer.mac);
            if(storedPeer == null) {
                storedPeer = peer;
                storedPeer.lastSyncTime = 0L;
                peers.put(peer.mac, storedPeer);
            }
        }
        storedPeer.host = peer.host;
        storedPeer.port = peer.port;
        storedPeer.label = peer.label;

        return storedPeer;
    }

    /**
     * Set sync time.
     * @param source   The peer whose sync time we will set
     * @param time     The time to set.
     */
    public void setPeerSyncTime(Peer source, long time) {
        updatePeer(source).lastSyncTime = time;
    }

    /** 
     * Make an independent, serialisable copy of this object.
     */
    public PeerSet copy() {
        PeerSet clone = new PeerSet();
        clone.setConfig(config);
        synchronized (peers) {
            for (Peer p : peers.values()) {
                clone.peers.put(p.mac, p.copy());
            }
        }

        return clone;
    }
}
