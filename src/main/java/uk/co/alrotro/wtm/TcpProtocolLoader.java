package uk.co.alrotro.wtm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.common.Multiception;
import uk.co.alrotro.wtm.common.Router;
import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.net.ConnectionHandler;
import uk.co.alrotro.wtm.net.ServerSocketListener;

/**
 * Loads one protocol's ConnectionHandler class and Router through the supplied class loader. Its
 * classes must follow a fixed package layout under the qualified protocol name.
 */
public class TcpProtocolLoader extends ProtocolLoader implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(TcpProtocolLoader.class.getName());

    private Class<ConnectionHandler> handlerClass;
    private Router router;
    private Filters filters;

    @SuppressWarnings("unchecked")
    public TcpProtocolLoader(final String protocol, final ClassLoader loader) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(protocol, loader);

        // https is handled by the http protocol classes
        if ("https".equals(getProtocol())) {
            // https uses the same handler and router package as http.
            setProtocol("http");
        }

        final String qualifiedProtocol;
        // A protocol containing a dot is used as a package name as it stands. For "x", the classes
        // are uk.co.alrotro.wtm.x.ConnectionHandler and uk.co.alrotro.wtm.x.router.Router. For "a.b",
        // they are a.b.ConnectionHandler and a.b.router.Router.
        if (getProtocol().contains(".")) {
            // the protocol is already a fully qualified package name
            qualifiedProtocol = getProtocol();
        } else {
            // we have a simple protocol name
            qualifiedProtocol = "uk.co.alrotro.wtm." + getProtocol();
        }

        String handlerClassName = qualifiedProtocol + ".ConnectionHandler";
        String routerClassName = qualifiedProtocol + ".router.Router";

        // The cast is unchecked, so a class of this name that is not a ConnectionHandler is not
        // rejected here.
        handlerClass = (Class<ConnectionHandler>) loader.loadClass(handlerClassName);
        // The Router needs an accessible no-argument constructor. Any failure to load either class
        // ends construction with an exception.
        router = (Router) loader.loadClass(routerClassName).newInstance();
        // Filters start empty until importFilters fills them.
        filters = new Filters();
    }


    /**
     * Get the Router for this ProtocolLoader
     *
     * @return Router
     */
    public Router getRouter() {
        return router;
    }

    /**
     * Load the supplied routes file into the Router for this ProtocolLoader
     *
     * @param routesFile the File to read from
     */
    public void importRoutesFromFile(final File routesFile) {
        // Failures are logged, not thrown, so the caller cannot tell whether any routes were
        // loaded. Errors while closing are ignored.
        Reader reader = null;
        try {
            reader = new FileReader(routesFile);
            log.info("Loading routes for " + getProtocol() + "...");
            importRoutes(reader);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to import Routes from " + routesFile.getAbsolutePath(), e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Load the routes from the supplied Reader into the Router
     * for this ProtocolLoader
     *
     * @param reader to read routes from
     * @throws Multiception included Exceptions
     * @throws IOException  if something went wrong
     */
    public void importRoutes(final Reader reader) throws Multiception, IOException {
        // Route classes are resolved through this loader's class loader, the same one that loaded
        // the handler and router.
        router.getRoutes().importRoutes(reader, getClassLoader());
    }

    /**
     * Parse the routes file, throwing exceptions if there's a problem
     *
     * @param reader to read routes from
     * @throws Multiception include Exceptions
     * @throws IOException  if something went wrong
     */
    public void checkRoutes(final Reader reader) throws Multiception, IOException {
        // This uses the same class loader as importRoutes, so a check resolves classes the way an
        // import would.
        router.getRoutes().checkRoutes(reader, getClassLoader());
    }

    /**
     * If a Router is associated with this ProtocolLoader
     * return its Routes, otherwise return null
     *
     * @return Routes
     */
    public Routes getRoutes() {
        return router != null ? router.getRoutes() : null;
    }

    /**
     * Load the supplied Filters file into the Filters for this ProtocolLoader
     *
     * @param filtersFile the File to read from
     */
    public void importFiltersFromFile(final File filtersFile) {
        // Failures are logged, not thrown, so the caller cannot tell whether any filters were
        // loaded. Errors while closing are ignored.
        Reader reader = null;
        try {
            reader = new FileReader(filtersFile);
            log.info("Loading filters for " + getProtocol() + "...");
            importFilters(reader);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to load filters from " + filtersFile.getAbsolutePath(), e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Load the filters from the supplied Reader into the Filters
     * for this ProtocolLoader
     *
     * @param reader to read filters from
     * @throws Multiception included Exceptions
     * @throws IOException  if something went wrong
     */
    public void importFilters(final Reader reader) throws Multiception, IOException {
        filters.importFilters(reader, getClassLoader());
    }

    /**
     * Parse the filters file, throwing exceptions if there's a problem
     *
     * @param reader to read filters from
     * @throws Multiception include Exceptions
     * @throws IOException  if something went wrong
     */
    public void checkFilters(final Reader reader) throws Multiception, IOException {
        filters.checkFilters(reader, getClassLoader());
    }

    /**
     * return the current Filters
     *
     * @return the current Filters
     */
    public Filters getFilters() {
        return filters;
    }

    /**
     * Create a ConnectionHandler for the supplied ServerSocketListener and
     * Socket
     *
     * @param listener ServerSocketListener that 'listened' for the incoming
     *                 Socket connection
     * @param socket   the Socket that was accepted by the ServerSocketListener
     * @return new ConnectionHandler
     */
    public ConnectionHandler createConnectionHandler(final ServerSocketListener listener, final Socket socket)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // getConstructor matches parameter types exactly. The handler therefore needs a public
        // constructor whose first parameter is the listener's runtime class, not a supertype;
        // otherwise NoSuchMethodException is thrown. The lookup runs for every connection.
        final Constructor<ConnectionHandler> constructor = handlerClass.getConstructor(
                listener.getClass(),
                Socket.class,
                Router.class,
                Filters.class);

        // Every handler created here shares the same Router and Filters instances.
        return constructor.newInstance(listener, socket, router, filters);
    }
}
