package net.brinovan.stacks.core.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.Serialiser;
import net.brinovan.stacks.core.security.DigestTool;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.udp.UdpMessage;

/**
 * Sends UDP messages to peers.
 */
public class UdpSender {

    public static final int MAX_DATA_SIZE = 32768;

    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private static final Logger log = Logger.getLogger(UdpSender.class.getName());

    private Configuration config;

    /**
     * Make an UDP sender.
     */
    public UdpSender(Configuration config) {
        this.config = config;
    }

    /**
     * Send the message as a UDP multicast or broadcast.
     * 
     * @param msg Message to be sent
     * @throws IOException 
     */
    public void send(UdpMessage msg) throws IOException {
        send(msg, null);
    }

    /**
     * Send the message as a UDP packet to a specific peer, or to the whole
     * group if no peer is given.
     * 
     * @param msg         Message to be sent.
     * @param directPeer  Peer to send to, or null for the whole group.
     * @throws IOException 
     */
    public void send(UdpMessage msg, Peer directPeer) throws IOException {
        PeerGroup peerGroup = config.getDataAccess().getPeerGroup();
        if (msg.peerGroup == null) msg.peerGroup = peerGroup;
        msg.sender = config.getLocalScreen().getMe();
        msg.serverTime = config.getTime();

        Serialiser serialiser = config.getSerialiser();

        byte[] group = config.getKeyManager().getPassphraseSha1();
        byte[] payload = serialiser.toBytes(msg);

        // Prefix the packet with a version byte and the sha1 group ID
        byte[] packet = new byte[group.length + 1 + payload.length];
        packet[0] = Configuration.UDP_COMMS_VERSION;
        System.arraycopy(group, 0, packet, 1, group.length);
        System.arraycopy(payload, 0, packet, group.length + 1, payload.length);

        // Check less than maximum length
        if (packet.length > MAX_DATA_SIZE) {
            throw new IOException("Message too large");
        }

        if (directPeer != null) {
            // Send as local unicast
            log.fine("Sending " + msg.getClass().getSimpleName() + " (" + packet.length + " bytes) to: "
                    + directPeer.host);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Message: " + new String(packet, 0, packet.length - 2));
            }
            InetSocketAddress unicast = new InetSocketAddress(directPeer.host, peerGroup.port);
            DatagramSocket socket = new DatagramSocket();
            DatagramPacket pack = new DatagramPacket(packet, packet.length, unicast);
            socket.send(pack); 
            socket.close();
        } else {
            // Send to whole group
            log.fine("Sending " + msg.getClass().getSimpleName() + " to group: "
                    + DigestTool.bytesToHexString(group));
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Message: " + new String(packet, 0, packet.length - 2));
            }

            if (peerGroup.multicastGroup != null) {
                // Send as multicast message
                InetAddress groupAddress = InetAddress.getByName(peerGroup.multicastGroup);
                MulticastSocket socket = new MulticastSocket();
                socket.setTimeToLive(peerGroup.multicastTtl);
                DatagramPacket pack = new DatagramPacket(packet, packet.length, groupAddress,
                        peerGroup.port);
                socket.send(pack); 
                socket.close();
            } else {
                // Send as broadcast message (the broadcastAddress setting, or the universal one)
                InetSocketAddress broadcast = new InetSocketAddress(config.getProperty("broadcastAddress", BROADCAST_ADDRESS), peerGroup.port);
                DatagramSocket socket = new DatagramSocket();
                DatagramPacket pack = new DatagramPacket(packet, packet.length, broadcast);
                socket.send(pack); 
                socket.close();
            }
        }
    }
}
