package uk.co.alrotro.wtm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.common.Multiception;
import uk.co.alrotro.wtm.common.Router;
import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.net.ConnectionHandler;
import uk.co.alrotro.wtm.net.DatagramHandler;
import uk.co.alrotro.wtm.net.DatagramSocketListener;
import uk.co.alrotro.wtm.net.ServerSocketListener;

/**
 * Contains details of the Router, Filters and handler classes for a protocol.
 */
public class ProtocolHandler {
    private static final Logger log = Logger.getLogger(ProtocolHandler.class.getName());

    private String protocol;
    private ClassLoader loader;
    private Class<ConnectionHandler> connHandlerClass;
    private Router router;
    private Filters filters;

    private Class<DatagramHandler> udpHandlerClass;
    private Queue<DatagramHandler> recentDatagramHandlers;

    /**
     * Creates a new instance of the handler for the specified protocol, requires the appropriate net handler classes
     * be available in the supplied loader.
     * @param protocol the new protocol
     * @param loader the loader to load protocol specific classes from
     * @throws ClassNotFoundException if the specified protocol does not have the expected public ConnectionHandler and
     * Router classes/sub-packages, nor a DatagramHandler class
     */
    public ProtocolHandler(String protocol, ClassLoader loader) throws ClassNotFoundException {
        this.protocol = protocol.toUpperCase();
        this.loader = loader;
        String pcol = protocol.toLowerCase();
        boolean https = "https".equals(pcol);
        try {
            if (https)
                pcol = "http";  // HTTPS is just a special case
            try {
                String pkg;
                if (pcol.contains("."))
                    pkg = pcol;
                else
                    pkg = "uk.co.alrotro.wtm." + pcol;
                String handlerClassName = pkg + ".ConnectionHandler";
                String routerClassName = pkg + ".router.Router";
                connHandlerClass = (Class<ConnectionHandler>) loader.loadClass(handlerClassName);
                router = (Router) loader.loadClass(routerClassName).newInstance();
                filters = new Filters();
            } catch (Exception e) {
                // no connection based classes, fall back to a datagram handler
                String handlerClassName = (pcol.contains(".") ? pcol : "uk.co.alrotro.wtm." + pcol) + ".DatagramHandler";
                udpHandlerClass = (Class<DatagramHandler>) loader.loadClass(handlerClassName);
                recentDatagramHandlers = new ConcurrentLinkedQueue<DatagramHandler>();
            }
        } catch (Exception e) {
            throw new ClassNotFoundException("Failed to load required classes for " + protocol, e);
        }
    }


    /**
     * Returns the protocol in use.
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * The Router in use for this protocol.
     *
     * @return the active Router, may return null for UDP protocols
     */
    public Router getRouter() {
        return router;
    }

    /**
     * Returns a list containing the most recent handlers, empty if no handlers have been created
     * @return the list of recent handlers, null for protocols without a DatagramHandler
     */
    public Queue<DatagramHandler> getRecentDatagramHandlers() {
        return recentDatagramHandlers;
    }

    /**
     * Imports the specified file into the active Routes, wraps importRoutes(Reader).
     * @param routesFile the file to import
     */
    public void importRoutesFromFile(File routesFile) {
        Reader reader = null;
        try {
            reader = new FileReader(routesFile);
            log.info("Loading routes for " + protocol + "...");
            importRoutes(reader);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Failed to import Routes from " + routesFile.getAbsolutePath(), ex);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Imports the supplied reader into this protocol's active Routes.
     * @param reader the reader to import from
     */
    public void importRoutes(Reader reader) throws Multiception, IOException {
        router.getRoutes().importRoutes(reader, loader);
    }


    /**
     * Checks the file to be imported for routes correctness before importing it.
     * @param reader the reader to check from
     */
    public void checkRoutes(Reader reader) throws Multiception, IOException {
        router.getRoutes().checkRoutes(reader, loader);
    }

    /**
     * The Routes in use by the active Router, for this protocol.
     * @return the active Routes, not available for UDP protocols
     */
    public Routes getRoutes() {
        return router.getRoutes();
    }


    /**
     * Imports the specified file into the active Filters, wraps importFilters(Reader).
     * @param filtersFile the file to import
     */
    public void importFiltersFromFile(File filtersFile) {
        Reader reader = null;
        try {
            reader = new FileReader(filtersFile);
            log.info("Loading filters for " + protocol + "...");
            importFilters(reader);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Failed to import filters", ex);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Imports the supplied reader into this protocol's active Filters.
     * @param reader the reader to import from
     */
    public void importFilters(Reader reader) throws Multiception, IOException {
        filters.importFilters(reader, loader);
    }


    /**
     * Checks the file to be imported for filters correctness before importing it.
     * @param reader the reader to check from
     */
    public void checkFilters(Reader reader) throws Multiception, IOException {
        filters.checkFilters(reader, loader);
    }

    /**
     * The Filters in use with this protocol.
     * @return the active Filters
     */
    public Filters getFilters() {
        return filters;
    }

    /**
     * Creates a new ConnectionHandler, using the active Router and Filters.
     *
     * @param listener the ServerSocketListener to pass to the handler
     * @param socket the accepted connection to pass to the handler
     * @return the created handler
     * @throws java.lang.SecurityException if the handler's constructors could not be accessed
     * @throws java.lang.NoSuchMethodException if the handler's constructors could not be found
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public ConnectionHandler createConnectionHandler(ServerSocketListener listener, Socket socket) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Constructor<ConnectionHandler> c = connHandlerClass.
                getConstructor(listener.getClass(), Socket.class, Router.class, Filters.class);
        return  c.newInstance(listener, socket, router, filters);
    }

    /**
     * Creates a new DatagramHandler.
     *
     * @param listener the DatagramSocketListener to pass to the handler
     * @param packet the datagram packet use
     * @return the created handler
     * @throws java.lang.SecurityException if the handler's constructors could not be accessed
     * @throws java.lang.NoSuchMethodException if the handler's constructors could not be found
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public DatagramHandler createDatagramHandler(DatagramSocketListener listener, DatagramPacket packet) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Constructor<DatagramHandler> c = udpHandlerClass.
                getConstructor(listener.getClass(), DatagramPacket.class);
        DatagramHandler datagramHandler = c.newInstance(listener, packet);
        if (recentDatagramHandlers.size() >= Settings.RECENT_REQUEST_LIST_SIZE)
            recentDatagramHandlers.poll();
        recentDatagramHandlers.add(datagramHandler);
        return datagramHandler;
    }

}
