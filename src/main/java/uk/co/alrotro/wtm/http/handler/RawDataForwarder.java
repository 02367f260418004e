/*
 * Joins the client connection to a TCP socket on the given endpoint and relays bytes in both
 * directions. Once the socket is open it writes a 200 reply with a Proxy-agent header and flushes
 * it. It then pipes socket-to-client on a new thread and client-to-socket on the calling thread.
 * Both pipes count bytes in the shared Stats counters. When the client-side copy ends, the socket
 * is closed.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.io.MonitoredInputStream;
import uk.co.alrotro.wtm.io.MonitoredOutputStream;
import uk.co.alrotro.wtm.io.StreamConnector;

public class RawDataForwarder implements HttpRequestHandler {
	private static final long serialVersionUID = 1l;
	private static final Logger log = Logger.getLogger(RawDataForwarder.class.getName());

	private EndPoint node;

	public RawDataForwarder(EndPoint node) {
		this.node = node;
	}

	public void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		Socket sock = null;

		try {
			log.fine("Connecting to " + node);
			log.fine("Routing SSL to " + node);
			// If this connect fails, the exception propagates before any 200 is written, so the
			// client sees no success reply.
			sock = new Socket(node.address, node.port);

			Headers headers = new Headers();
			headers.add("Proxy-agent", Constants.HEADER_VALUE_SERVER);
			HttpResponse response = new HttpResponse(request, HttpURLConnection.HTTP_OK, headers);
			out.write(response.toString().getBytes("US-ASCII"));
			// The client must receive the 200 before tunnelled bytes, so it is flushed ahead of
			// starting either pipe.
			out.flush();

			Stats.NODES_NUM_CONNECTIONS.getAndIncrement();
			Stats.NODES_NUM_TCP_ACTIONS.getAndIncrement();

			StreamConnector to = new StreamConnector(in, new MonitoredOutputStream(sock.getOutputStream(), Stats.NODES_NUM_BYTES_WRITTEN), true);
			StreamConnector from = new StreamConnector(new MonitoredInputStream(sock.getInputStream(), Stats.NODES_NUM_BYTES_READ), out, true);
			// The return pipe runs on its own thread so this thread can block in to.run() copying
			// client bytes to the socket.
			new Thread(from).start();
			to.run();

		} finally {
			try {
				// Closing the socket also ends the return thread's blocked read on that socket.
				// Any failure in close is ignored so the log line still runs.
				sock.close();
			} catch (Exception e) {
			}
			log.fine("Closed connection to " + node.address);
		}
	}

	public String toString() {
		return this.getClass().getName();
	}
}
