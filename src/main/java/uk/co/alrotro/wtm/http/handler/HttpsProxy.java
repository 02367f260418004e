/*
 * Handles a CONNECT request by opening a tunnel to the host and port named in the request URI. It
 * refuses unless the listener serves plain http. RawDataForwarder then sends the 200 reply and
 * relays raw bytes both ways until the tunnel closes.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.http.HttpRequest;

public class HttpsProxy implements HttpRequestHandler {
	private static final long serialVersionUID = 1l;

	public void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		if (!"CONNECT".equalsIgnoreCase(request.method)) {
			throw new IOException("CONNECT method expected!");
		}

		String protocol = request.connHandler.getListener().getTrafficManager().getProtocol();
		if (!"http".equalsIgnoreCase(protocol)) {
			throw new IOException("SSL forward proxy requires plain HTTP server");
		}

		String address = request.uri;
		int port = 443;
		// For a URI of host:8443, the address is host and the port is 8443. Without a colon, the
		// whole URI is the host and the port stays 443. A non-numeric port throws
		// NumberFormatException.
		int portStart = address.indexOf(":");
		if (portStart != -1) {
			address = request.uri.substring(0, portStart);
			port = Integer.parseInt(request.uri.substring(portStart + 1));
		}

		// The scheme and the final argument are passed to EndPoint as given; only address and port
		// are read by RawDataForwarder.
		EndPoint node = new EndPoint("https", address, port, 1);

		request.headers.set("X-Proxied", "true");

		RawDataForwarder fwd = new RawDataForwarder(node);
		fwd.handleRequest(request, in, out);
	}
}
