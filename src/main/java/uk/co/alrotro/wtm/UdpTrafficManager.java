/*
 * Binds a UDP socket from the socket configuration in the constructor. Once startAccepting runs,
 * it submits a fixed number of DatagramSocketListener tasks that all read from that one socket.
 * stopListening stops each listener before the superclass shuts the pool down, and it expects
 * startAccepting to have run first.
 */
package uk.co.alrotro.wtm;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.net.DatagramSocketListener;

public class UdpTrafficManager extends TrafficManager {
    private static final Logger log = Logger.getLogger(UdpTrafficManager.class.getName());

    private DatagramSocketListener[] listeners;
    private final transient DatagramSocket datagramSocket;

    public UdpTrafficManager(final String protocol, final String socketConfig, final int backlog, final Reloader loader) throws IOException {
        super(protocol, socketConfig, backlog, loader);

        // The port comes first here, unlike the TCP form: "5000" binds port 5000 on the wildcard
        // address and "5000:host" binds to host. Fields after the second are never read.
        String[] config = socketConfig.split(":");
        int port = Integer.parseInt(config[0]);
        InetAddress addr = null;
        if (config.length > 1) {
            addr = InetAddress.getByName(config[1]);
        }
        InetSocketAddress datagramSocketAddr = new InetSocketAddress(addr, port);
        log.fine("Binding DatagramSocket to " + datagramSocketAddr);
        datagramSocket = new DatagramSocket(datagramSocketAddr);
    }

    @Override
    public void startAccepting(final int numListeners) {
        // Must run first so that the pool exists before execute is called.
        super.startAccepting(numListeners);

        listeners = new DatagramSocketListener[numListeners];

        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = new DatagramSocketListener(this, datagramSocket);
            execute(listeners[i]);
        }
    }

    @Override
    public void stopListening() {
        // Listeners are stopped before the pool is shut down.
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stopListening();
        }
        super.stopListening();
    }

    public DatagramSocketListener[] getListeners() {
        return listeners;
    }

    public DatagramSocket getDatagramSocket() {
        return datagramSocket;
    }

    @Override
    public String toString() {
        // rather than returning the DatagramSocket toString
        // return localInetAddress and port
        return datagramSocket.getLocalSocketAddress()
                + "<" + getProtocol() + ">";
    }
}
