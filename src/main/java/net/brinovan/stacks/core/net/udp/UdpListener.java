/*
 * Receives UDP packets for the configured peer group on a background thread and passes each
 * accepted message to every registered handler. setup must be called first: it stops any earlier
 * thread and socket, binds a multicast or broadcast socket on the group port, and starts the
 * thread that executes run. A packet is accepted only if its first byte equals the protocol
 * version and the following bytes equal the local passphrase digest. The remainder is decoded with
 * the encrypted serialiser into a UdpMessage.
 */
package net.brinovan.stacks.core.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.Serialiser;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.udp.UdpMessage;

/**
 * Listens for UDP messages from anyone.
 */
public class UdpListener implements Runnable {

    /**
     * Size of the receive buffer; DatagramSocket.receive truncates any longer datagram to this
     * many bytes.
     */
    public static final int MAX_DATA_SIZE = 32768;

    private static final Logger log = Logger.getLogger(UdpListener.class
            .getName());

    private Thread listener;

    /**
     * Volatile so that a shutdown called from another thread is seen by the loop in run.
     */
    private volatile boolean running;

    private DatagramSocket socket;

    private Configuration config;

    private final Set<UdpHandler> handlers;

    /**
     * Make a UDP listener.
     */
    public UdpListener(Configuration config) {
        this.config = config;
        handlers = new HashSet<UdpHandler>();
    }

    /**
     * Apply configuration and start listening for this group.
     * 
     * @param group
     *            The peer group to listen for.
     * @throws IOException
     * @throws UnknownHostException
     */
    public void setup(PeerGroup group) throws UnknownHostException, IOException {
        // Stopping first lets setup be called again for a new group without leaving the old thread
        // or socket open.
        shutdown();

        if (group.multicastGroup != null) {
            log.info("Binding to " + group.multicastGroup + ":" + group.port + " for receiving multicast");
            InetAddress groupAddress = InetAddress.getByName(group.multicastGroup);
            socket = new MulticastSocket(group.port);
            ((MulticastSocket) socket).joinGroup(groupAddress);
        } else {
            log.info("Binding to " + group.port + " for receiving broadcast");
            // The socket is created unbound so that address reuse can be enabled before bind,
            // letting other sockets on this host share the port.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(group.port));
        }

        // Set before the thread starts so that its first loop check sees true.
        running = true;
        listener = new Thread(this, "udp-listener");
        listener.start();
    }

    /**
     * Stop listening.
     */
    public void shutdown() {
        running = false;
        if (listener != null) listener.interrupt();
        // Closing the socket makes a receive blocked in run throw. The catch there sees the closed
        // socket and ends the loop.
        if (socket != null) socket.close();
    }

    /**
     * Listen for messages.
     */
    @Override
    public void run() {
        while (running) {
            try {
                byte[] buf = new byte[MAX_DATA_SIZE];
                DatagramPacket pack = new DatagramPacket(buf, buf.length);
                socket.receive(pack);

                // First byte of the packet is the protocol version
                int version = buf[0];
                if(version != Configuration.UDP_COMMS_VERSION) {
                    log.finer("UDP packet ignored. Version mismatch.");
                    continue;
                }
                
                // Get SHA1 of group passphrase
                byte[] correctSha1 = config.getKeyManager().getPassphraseSha1();
                // The digest occupies bytes 1 to n of the packet, where n is the local digest
                // length, right after the version byte.
                byte[] sentSha1 = new byte[correctSha1.length];
                System.arraycopy(buf, 1, sentSha1, 0, sentSha1.length);
                
                // Check SHA1 matches the correct passphrase
                boolean sha1Match = Arrays.equals(correctSha1, sentSha1);
                if (!sha1Match) {
                    log.finer("UDP packet ignored. Passphrase sha1 mismatch.");
                    continue;
                }
                
                String packetHost = pack.getAddress().getHostAddress();
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Received message from: " + packetHost);
                    log.finest("Message: "
                            + new String(pack.getData(), 2, pack.getLength() - 2));
                }

                long time = config.getTime();
                Serialiser serialiser = config.getEncryptedSerialiser();
                // The payload follows the version byte and digest. For example, a 20-byte digest
                // in a 300-byte packet gives start 21 and len 279.
                int start = correctSha1.length + 1;
                int len = pack.getLength() - start;
                UdpMessage msg = serialiser.fromBytes(pack.getData(),
                        start, len, UdpMessage.class);
                msg.recieveTime = time;
                
                // Only needed to indicate that handler should ignore this
                // message
                boolean isMe = msg.sender.mac.equals(config.getLocalScreen().getMe().mac);
                
                // Ensure correct host
                if(!packetHost.equals(msg.sender.host)) {
                    log.warning("Sender host " + msg.sender.host + " does not match packet host " + packetHost);
                    // The sender field is replaced with the address the packet really came from,
                    // so handlers see the actual source host.
                    msg.sender.host = packetHost;
                }

                log.finer("Received " + msg.getClass().getSimpleName() + " (" + pack.getLength() + " bytes) from: "
                        + msg.sender);

                // Handlers run one after another on this listener thread, so a slow handler delays
                // receipt of the next packet.
                synchronized (handlers) {
                    for (UdpHandler hdlr : handlers) {
                        hdlr.handle(msg, isMe);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a decoding error, lands here and only this packet is
                // dropped.
                log.log(Level.WARNING, "Failed to handle UDP packet. Is encryption passphrase correct?",
                        ex);
                
                // Don't die
                if(!socket.isClosed()) {
                    // Pause for a second
                    try { Thread.sleep(1000); } catch(Exception e2) {}
                } else {
                    // A closed socket means shutdown was called or the socket failed, so the
                    // thread exits instead of retrying after a pause.
                    running = false;
                }
            }
        }
    }

    /**
     * Add handler for UDP messages.
     * 
     * @param hdlr
     *            Callback when final UDP message is received.
     */
    public void addHandler(UdpHandler hdlr) {
        handlers.add(hdlr);
    }

    /**
     * Remove handler for UDP messages.
     * 
     * @param hdlr
     *            Callback to stop receiving messages.
     */
    public void removeHandler(UdpHandler hdlr) {
        handlers.remove(hdlr);
    }
}
