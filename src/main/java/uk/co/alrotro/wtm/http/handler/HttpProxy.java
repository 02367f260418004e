/*
 * Acts as a forward proxy: it splits an absolute request URI into host, port and path, rewrites
 * the request to carry only the path plus an X-Proxied header, and hands it to a new HttpForwarder
 * aimed at that host. Options given to configure are passed on to each forwarder.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.http.HttpRequest;

/**
 * Forwards requests to the host named in an absolute request URI over plain
 * HTTP. Request headers are passed on unchanged. Only available when this
 * server itself runs plain HTTP.
 */
public class HttpProxy implements HttpRequestHandler, Configurable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> configuration;

    public HttpProxy() {
    }

    public void handleRequest(HttpRequest request, InputStream in, OutputStream out)
            throws IOException {
        // The request is refused unless the server's own protocol is plain http.
        String protocol = request.connHandler.getListener().getTrafficManager().getProtocol();
        if (!"http".equalsIgnoreCase(protocol)) {
            throw new IOException("HTTP forward proxy requires plain HTTP server");
        }
        int hostStart = request.uri.indexOf("://") + 3;
        int hostEnd = request.uri.indexOf("/", hostStart);
        if (hostEnd == -1) {
            request.uri += "/";
            hostEnd = request.uri.length() - 1;
        }
        String host = request.uri.substring(hostStart, hostEnd);
        String address = host;
        int port = 80;
        int portStart = host.indexOf(":");
        if (portStart != -1) {
            address = host.substring(0, portStart);
            port = Integer.parseInt(host.substring(portStart + 1));
        }
        String path = request.uri.substring(hostEnd);
        // A new EndPoint for each request; the host:port text from the URI is kept as its Host
        // option.
        EndPoint node = new EndPoint("http", address, port, 1);
        node.putOption("Host", host);
        request.uri = path;
        request.headers.set("X-Proxied", "true");

        HttpForwarder fwd = new HttpForwarder(node);
        if (configuration != null) {
            // use configurations from HttpForwarder context to influence default node behaviour
            fwd.configure(configuration);
        }
        fwd.handleRequest(request, in, out);
    }

    public void configure(Map<String, String> options) {
        configuration = options;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
