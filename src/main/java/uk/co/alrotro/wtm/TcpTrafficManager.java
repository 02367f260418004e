/*
 * Binds a TCP server socket from a colon-separated socket configuration and runs a fixed number of
 * ServerSocketListener tasks against it on the pool that TrafficManager creates. The constructor
 * picks either a plain ServerSocket or one from WtmSslSocketFactory, so the socket is bound before
 * startAccepting is ever called. stopListening relies on startAccepting having filled the listener
 * array. updateIfRequired asks the Reloader to reload when the protocol's routes or filters file
 * in the config directory was modified at or after the last reload time.
 */
package uk.co.alrotro.wtm;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.net.ServerSocketListener;
import uk.co.alrotro.wtm.ssl.WtmSslSocketFactory;

public class TcpTrafficManager extends TrafficManager {
    private static final Logger log = Logger.getLogger(TcpTrafficManager.class.getName());

    private ServerSocketListener[] listeners;
    private final InetSocketAddress localSocketAddress;
    private final transient ServerSocket serverSocket;

    public TcpTrafficManager(final String protocol, final String socketConfig, final int backlog, final Reloader loader) throws IOException, KeyManagementException, GeneralSecurityException {
        super(protocol, socketConfig, backlog, loader);

        // Accepted forms: "8080" gives port 8080 with no address; "8443:sni" gives port 8443 with
        // the "sni" alias; "host:8080" binds to host; ":8080" splits into an empty first field, so
        // the address stays null; a third field, as in "host:8443:alias", always becomes the
        // certificate alias.
        String[] config = socketConfig.split(":");
        int port = 0;
        InetAddress addr = null;
        String certAlias = null;

        if (config.length == 1) {
            port = Integer.parseInt(config[0]);
        }
        if (config.length > 1) {
            if (config[1].equalsIgnoreCase("sni")) {
                port = Integer.parseInt(config[0]);
                certAlias = "sni";
            } else {
                if (config[0].length() > 0) {
                    addr = InetAddress.getByName(config[0]);
                }
                port = Integer.parseInt(config[1]);
            }
        }
        if (config.length > 2) {
            certAlias = config[2];
        }

        // A null address makes InetSocketAddress use the wildcard address, so the socket listens
        // on every local interface.
        localSocketAddress = new InetSocketAddress(addr, port);

        // Any certificate alias, "sni" included, sends the socket through the SSL factory even
        // when the protocol is not https.
        if ("https".equalsIgnoreCase(protocol) || certAlias != null) {
            serverSocket = WtmSslSocketFactory.createServerSocket(certAlias, port, backlog, addr);
        } else {
            log.info("Binding to " + localSocketAddress);
            serverSocket = new ServerSocket();
            // Address reuse only takes effect if it is set before bind.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(localSocketAddress, backlog);
        }

        if (Settings.FRONTEND_RECEIVE_BUFFER_SIZE > 0) {
            serverSocket.setReceiveBufferSize(Settings.FRONTEND_RECEIVE_BUFFER_SIZE);
        }
        log.finer("Default receive buffer size is " + serverSocket.getReceiveBufferSize());
    }

    @Override
    public void startAccepting(final int numListeners) {
        // The superclass creates the thread pool, so this call has to come before execute is used
        // below.
        super.startAccepting(numListeners);

        listeners = new ServerSocketListener[numListeners];

        for (int i = 0; i < listeners.length; i++) {
            // Every listener shares the one server socket, each accepting connections on its own
            // pool thread.
            listeners[i] = new ServerSocketListener(this, serverSocket);
            execute(listeners[i]);
        }
    }

    @Override
    public void stopListening() {
        for (int i = 0; i < listeners.length; i++) {
            // Listeners are told to stop before the superclass shuts the pool down.
            listeners[i].stopListening();
        }
        super.stopListening();
    }

    public ServerSocketListener[] getListeners() {
        return listeners;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    @Override
    public String toString() {
        // rather than returning the ServerSocket toString
        // return localInetAddress and port
        return serverSocket.getLocalSocketAddress()
                + "<" + getProtocol() + ">";
    }

    /**
     * Reload if the routes or filters file has been
     * modified since the last reload.
     */
    @Override
    public void updateIfRequired(final URL[] classPaths) throws ClassNotFoundException {
        File routesFile = new File(Settings.getConfigDir(), getProtocol().toLowerCase() + "_routes.txt");
        File filtersFile = new File(Settings.getConfigDir(), getProtocol().toLowerCase() + "_filters.txt");

        // File.lastModified returns 0 for a missing file, so an absent file is compared as time 0.
        boolean routesModified = routesFile.lastModified() >= getLoader().getReloadTime();
        boolean filtersModified = filtersFile.lastModified() >= getLoader().getReloadTime();

        if (routesModified || filtersModified) {
            getLoader().reload();
        }
    }

}
