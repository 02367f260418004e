/*
 * Serves a classpath resource, found with Class.getResource relative to TcpTrafficManager, through
 * the URL-streaming forwarder; toString shows the path as given.
 */
package uk.co.alrotro.wtm.http.handler;

import java.net.MalformedURLException;

import uk.co.alrotro.wtm.TcpTrafficManager;

public class HttpResourceForwarder
        extends HttpURLStreamForwarder {
    private static final long serialVersionUID = 1L;
    private final String path;

    public HttpResourceForwarder(String path)
            throws MalformedURLException {
        super(path, TcpTrafficManager.class.getResource(path));
        this.path = path;
    }

    @Override
    public String toString() {
        return String.valueOf(path);
    }
}
