/*
 * Base for the protocol traffic managers. It keeps the protocol name, the raw socket configuration
 * and the Reloader, and it owns the thread pool that listener tasks run on. Subclasses must call
 * startAccepting before execute, because the pool only exists after that call, and stopListening
 * shuts that pool down. The constructor registers the protocol with the Reloader, and
 * getProtocolLoader later looks the loader up by the same name.
 */
package uk.co.alrotro.wtm;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

public abstract class TrafficManager {
    private static final Logger log = Logger.getLogger(TrafficManager.class.getName());

    private final String protocol;
    private final String socketConfig;
    private final transient Reloader loader;
    private transient ExecutorService listenerExecuter;

    public TrafficManager(final String protocol, final String socketConfig, final int backlog, final Reloader loader) throws IOException {
        this.protocol = protocol;
        this.socketConfig = socketConfig;
        this.loader = loader;
        loader.addProtocol(protocol);
    }

    public Reloader getLoader() {
        return loader;
    }

    /**
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the socketConfig
     */
    public String getSocketConfig() {
        return socketConfig;
    }

    public ProtocolLoader getProtocolLoader() {
        return loader.getProtocolLoader(getProtocol());
    }

    public void startAccepting(final int numListeners) {
        log.info("Listening on " + toString());
        // One thread per listener, so every listener submitted through execute can run at the same
        // time.
        listenerExecuter = Executors.newFixedThreadPool(numListeners);
    }

    public void stopListening() {
        // shutdown refuses new tasks but does not interrupt the listeners that are already
        // running.
        listenerExecuter.shutdown();
        log.info("Stopping listening on " + toString());
    }

    public void execute(final Runnable runnable) {
        listenerExecuter.execute(runnable);
    }

    /**
     * Reload if the routes or filters file has been
     * modified since the last reload.
     */
    public void updateIfRequired(final URL[] classPaths) throws ClassNotFoundException {
        File routesFile = new File(Settings.getConfigDir(), getProtocol().toLowerCase() + "_routes.txt");
        File filtersFile = new File(Settings.getConfigDir(), getProtocol().toLowerCase() + "_filters.txt");

        // Using >= means a file changed in the same millisecond as the last reload still triggers
        // a reload.
        boolean routesModified = routesFile.lastModified() >= loader.getReloadTime();
        boolean filtersModified = filtersFile.lastModified() >= loader.getReloadTime();

        if (routesModified || filtersModified) {
            loader.reload();
        }
    }

}
