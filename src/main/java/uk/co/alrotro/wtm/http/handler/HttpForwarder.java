package uk.co.alrotro.wtm.http.handler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.cache.EndPointCache;
import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.io.ChunkedInputStream;
import uk.co.alrotro.wtm.io.ChunkedOutputStream;
import uk.co.alrotro.wtm.io.LengthRestrictedInputStream;
import uk.co.alrotro.wtm.io.MonitoredInputStream;
import uk.co.alrotro.wtm.io.MonitoredOutputStream;

/**
 * A HTTP request handler that is used as a simple forwarder.
 * Provides HTTP keep-alives with the node on the client's behalf.
 * Supports unchunking with the client.
 * Supports persistent connections with the node.
 */
public class HttpForwarder implements HttpRequestHandler, Configurable {


	/**
	 * Default serial version ID.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * The class logger.
	 */
	private static final Logger log = Logger.getLogger(HttpForwarder.class.getName());


	/**
	 * The internal thread-safe random.
	 */
	private static final Random random = new Random();


	/**
	 * The list of nodes.
	 */
	private final List<EndPoint> nodes;


	/**
	 * The custom user-agent to use (if any).
	 */
	private String userAgent;


	/**
	 * The connection cache to use.
	 */
	private EndPointCache nodeConnCache = EndPointCache.getInstance();


	/**
	 * Constructs a forwarder.
	 * @param node the node to forward to
	 */
	public HttpForwarder(EndPoint node) {
		this.nodes = new LinkedList<EndPoint>();
		this.nodes.add(node);
	}


	/**
	 * Constructs a forwarder.
	 * @param nodes the nodes to forward to
	 */
	public HttpForwarder(List<EndPoint> nodes) {
		// The given list itself is kept, so later changes to it affect which nodes are chosen.
		this.nodes = nodes;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleRequest(HttpRequest request, InputStream clientIn, OutputStream clientOut)
			throws IOException {

		// Client-side connection
		boolean doClientClose = false;
		boolean doServerClose = false;
		String clientConnAction = request.headers.getFirst("Connection");
		if( "close".equalsIgnoreCase(clientConnAction) )
			doClientClose = true;

		// Support client chunking (HTTP/1.1)
		boolean clientSupportsChunking = !request.version.equals("HTTP/1.0");

		// Property initialisation
		boolean forceClientClose = false;

		// Our next job is to open keep-alive connections to the node
		// and forward all client chunks directly and transparently to the server
		Headers requestHeaders = request.headers;
		// The node connection is always requested as keep-alive so it can be cached. The client's
		// own choice was read above, before this overwrite.
		requestHeaders.set("Connection", "Keep-Alive");

		// Connect to a server node (and retry on failure)
		EndPoint node = null;
		Socket nodeSocket = null;
		HttpResponse nodeResponse = null;
		OutputStream nodeOut = null;
		InputStream nodeIn = null;

		try {

			int attempt = 0;
			int maxAttempts = 1;
			// Only GET is retried, because a request body is read from clientIn during the first
			// attempt and cannot be sent again.
			if( "GET".equalsIgnoreCase(request.method) ) // Only GET requests are retried
				maxAttempts = Settings.NODES_MAX_RETRYS;
			// NODES_MAX_RETRYS must be at least 1 for any attempt to be made.
			while( attempt < maxAttempts ) {
				attempt++;

				Exception attemptError;
				try {

					// Reformat the URL for the destination node
					String clientHost = requestHeaders.getFirst("Host");
					String clientReferer = requestHeaders.getFirst("Referer");

					// Choose a random node
					node = nodes.get(random.nextInt(nodes.size()));

					boolean ssl = "https".equalsIgnoreCase(node.getProtocol());
					String nodeProtocol = node.getProtocol().toLowerCase() + "://";
					String nodeHost = node.address;

					// Support overriding Host address
					if( node.getOption("Host") != null ) {
						nodeHost = node.getOption("Host");
						requestHeaders.set("Host", nodeHost);
					}

					// Use the Server Host to edit Referer
					String scheme = request.connHandler.getListener().getTrafficManager().getProtocol().toLowerCase() + "://";
					if( clientReferer != null && clientReferer.contains( scheme + clientHost))
					{
						String referer = clientReferer.replace(scheme + clientHost, nodeProtocol + nodeHost);
						requestHeaders.set("Referer", referer);
					}

					// User-agent masking
					if( userAgent != null )
						requestHeaders.set("User-Agent", userAgent);

					// Log the action
					String msg = "Routing " + request.method + " " + request.uri + " to " + node;
					// A cached socket is reused when available. Only new connections are counted
					// in the stats.
					nodeSocket = nodeConnCache.getSocket(node);
					if( nodeSocket == null ) {
						if( ssl ) {
							nodeSocket = connectSecure(node);
						} else {
							nodeSocket = connectPlain(node);
						}
						Stats.NODES_NUM_CONNECTIONS.getAndIncrement();
					} else {
						msg += " (reusing " + nodeSocket.getLocalPort() + ")";
					}
					log.fine(msg);

					// Create the output stream to our node
					nodeOut = new MonitoredOutputStream(
							nodeSocket.getOutputStream(),
							Stats.NODES_NUM_BYTES_WRITTEN
					);

					// Send the modified request
					try {

						// Dump the request to the log
						log.fine("Sending request to " + node + ":\r\n" + request);
						nodeOut.write(request.toString().getBytes("US-ASCII"));

					} finally {
						// Update stats
						Stats.NODES_NUM_TCP_ACTIONS.incrementAndGet();
					}

					// Forward remaining data for POST (blocking)
					// Only write POST data if right type indicated
					if( requestHeaders.getFirst("Content-Length") != null ) {

						// Client filters
						nodeOut = request.connHandler.getFilterApplicator()
								.applyRequestStreamFilters(request, nodeOut);

						// Copy streams until empty
						byte[] buffer = new byte[Settings.NODES_POST_BUFFER_SIZE];
						for( int r = clientIn.read(buffer); r > 0; r = clientIn.read(buffer) )
							nodeOut.write(buffer, 0, r);
					}

					// Flush output
					nodeOut.flush();

					// Create our node-facing user instream
					nodeIn = new MonitoredInputStream(
							nodeSocket.getInputStream(),
							Stats.NODES_NUM_BYTES_READ
					);

					// Read the response head
					nodeResponse = HttpResponse.readResponse(request, nodeIn);
					log.fine("Response from " + node + ":\r\n" + nodeResponse);

					// Apply response filters at start
					request.connHandler.getFilterApplicator()
							.applyResponseHeaderFilters(request, nodeResponse);

					// Filter on bad status codes for error-handling
					if( nodeResponse.code/100 == 5 )
						throw new IOException(nodeResponse.info);

					// We are good to go
					break;

				} catch( Exception ex ) {
					attemptError = ex;
				}

				// Log the failed attempt
				if( !(attemptError instanceof EOFException) ) {
					if( attemptError instanceof SocketTimeoutException )
						log.warning("Connect timeout: " + node);
					else
						log.log(Level.WARNING, "Proxying failed", attemptError);
				}

				// Drop this connection and retry while attempts remain
				if( attempt < maxAttempts ) {
					// Each close is wrapped separately, so a stream that is still null or already
					// broken does not stop the others from closing.
					try {
						nodeIn.close();
					} catch( Exception ex ) {
						// Ignore
					}
					try {
						nodeOut.close();
					} catch( Exception ex ) {
						// Ignore
					}
					try {
						nodeSocket.close();
					} catch( Exception ex ) {
						// Ignore
					}
					continue;
				}

				// Forward the last node response if one was received
				if( nodeSocket != null && nodeSocket.isConnected() && nodeResponse != null )
					break;

				// If all connections failed then try something more generic
				String msg = "No suitable nodes are available to serve your request.";
				// attemptError is always set here, because the only way past the try without
				// breaking is its catch.
				HttpError error = new HttpError(500, msg, request, attemptError);
				error.handleRequest(request, clientIn, clientOut);
				return;
			}

			// Override the Server string (for clarity)
			nodeResponse.headers.add("Proxy-agent", Constants.HEADER_VALUE_SERVER);
			nodeResponse.headers.set("X-WTM", "Forwarded from " + node);

			// Treat an HTTP/1.0 response without Connection as a closing one
			if( "HTTP/1.0".equals(nodeResponse.version)
					&& nodeResponse.headers.getFirst("Connection") == null )
				nodeResponse.headers.set("Connection", "close");

			// Remember the status of the node connection
			String serverConnAction = nodeResponse.headers.getFirst("Connection");
			doServerClose = "close".equalsIgnoreCase(serverConnAction);

			// HEAD, 304 (Not Modified) and 204 (No Content) responses carry no body
			if( "HEAD".equalsIgnoreCase(request.method)
					|| nodeResponse.code==304
					|| nodeResponse.code==204 ) {
				log.fine("Returning response to " + request.connHandler.getSocket().getInetAddress()
						+ ":" + "\r\n" + nodeResponse);
				clientOut.write(nodeResponse.toString().getBytes("US-ASCII"));

			} else {

				// Determine whether we are unchunking the node
				String serverXferEnc = nodeResponse.headers.getFirst("Transfer-Encoding");
				boolean doServerUnchunking = "chunked".equalsIgnoreCase(serverXferEnc);

				// Determine whether content-length is known
				boolean doClientChunking = false;
				boolean serverLengthKnown = nodeResponse.headers.getFirst("Content-Length") != null;

				// We might be changing the length of the response
				boolean lengthAltered = request.connHandler.getFilterApplicator()
						.isResponseStreamLengthModified(request, nodeResponse);

				// Determine whether we will chunk the client
				if( doClientClose || (!lengthAltered && serverLengthKnown) ) {
					nodeResponse.headers.remove("Transfer-Encoding");
				} else if( clientSupportsChunking ) {
					doClientChunking = true;
					nodeResponse.headers.set("Transfer-Encoding", "chunked");
				} else {
					forceClientClose = true;
				}

				// If we need to close then inform the client
				if( doClientClose || forceClientClose ) {
					nodeResponse.headers.set("Connection", "close");
					nodeResponse.headers.remove("Keep-Alive");
				}

				// Retrieve the length if known
				long len = Long.MAX_VALUE;
				if( serverLengthKnown )
					len = Long.parseLong(nodeResponse.headers.getFirst("Content-Length"));

				// Don't send invalid length if filters have modified the stream
				if( lengthAltered )
					nodeResponse.headers.remove("Content-Length");

				// Write the headers back to the client
				log.fine("Returning response to " + request.connHandler.getSocket().getInetAddress()
						+ ":" + "\r\n" + nodeResponse);
				clientOut.write(nodeResponse.toString().getBytes("US-ASCII"));

				// Configure the IO streams depending on chunking
				if( doServerUnchunking )
					nodeIn = new ChunkedInputStream(nodeIn);
				if( doClientChunking )
					clientOut = new ChunkedOutputStream(clientOut);

				// Limit the stream to the declared length
				if( serverLengthKnown )
					nodeIn = new LengthRestrictedInputStream(nodeIn, len);

				// Write all response data
				try {

					// Response filters (at end once length is determined)
					nodeIn = request.connHandler.getFilterApplicator()
							.applyResponseStreamFilters(request, nodeResponse, nodeIn);

					// Begin streaming
					byte[] buffer = new byte[Settings.NODES_RESPONSE_BUFFER_SIZE];
					for( int r = nodeIn.read(buffer); r > 0; r = nodeIn.read(buffer) )
						clientOut.write(buffer, 0, r);

					// Write the chunking suffix to the client
					if( doClientChunking )
						((ChunkedOutputStream)clientOut).finish();

				} catch( SocketTimeoutException ex ) {
					log.warning("Read timeout: " + node);
					throw ex;
				}

			}

			// Release the server connection and retire
			if( !doServerClose ) {
				nodeConnCache.addSocket(node, nodeSocket, Settings.NODES_KEEP_ALIVE_PERIOD);
				nodeSocket = null; // the cache holds it now
			}

		} finally {

			// The client's own choice decides whether the client connection is kept
			requestHeaders.set("Connection", clientConnAction);

			// Close the server streams once finished, or failed, unless the cache holds the connection
			if( nodeSocket != null ) {

				// Keep the sockets clean where possible
				try {
					nodeIn.close();
				} catch( Exception ex ) {
					// Ignore
				}
				try {
					nodeOut.close();
				} catch( Exception ex ) {
					// Ignore
				}
				try {
					nodeSocket.close();
				} catch( Exception ex ) {
					// Ignore
				}

				if( nodeSocket != null )
					log.fine("Closed connection " + nodeSocket.getLocalPort() + " to " + node.address + ".");

			}
		}

	}


	/**
	 * Connects to the specified node using a plain connection.
	 * @param node the node to connect to
	 * @return the socket returned
	 * @throws UnknownHostException if the host is not resolvable
	 * @throws IOException if an error occurs during connection
	 */
	protected Socket connectPlain(EndPoint node)
			throws UnknownHostException, IOException {
		Socket sock = new Socket();
		InetSocketAddress address = new InetSocketAddress(node.address, node.port);
		log.fine("Connecting to " + node);
		sock.connect(address, Settings.NODES_CONNECT_TIMEOUT);
		sock.setKeepAlive(true);
		// Reads and writes that block longer than this throw SocketTimeoutException, which is
		// reported as a read or connect timeout.
		sock.setSoTimeout(Settings.NODES_READ_WRITE_TIMEOUT);
		return sock;
	}


	/**
	 * Connects to the specified node using a secure (SSL) connection.
	 * @param node the node to connect to
	 * @return the socket returned
	 * @throws UnknownHostException if the host is not resolvable
	 * @throws IOException if an error occurs during connection
	 */
	protected Socket connectSecure(EndPoint node)
			throws UnknownHostException, IOException {
		SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		// The socket is created unconnected so the connect timeout applies. The TLS handshake
		// starts on first I/O.
		SSLSocket sock = (SSLSocket)sslsocketfactory.createSocket();
		// The node's certificate must name the host it is reached by
		SSLParameters params = sock.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sock.setSSLParameters(params);
		InetSocketAddress address = new InetSocketAddress(node.address, node.port);
		log.fine("Connecting securely to " + node);
		sock.connect(address, Settings.NODES_CONNECT_TIMEOUT);
		sock.setKeepAlive(true);
		sock.setSoTimeout(Settings.NODES_READ_WRITE_TIMEOUT);
		return sock;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(Map<String, String> options) {
		// A missing key leaves the current user agent unchanged, and null options are ignored.
		if( options != null && options.containsKey("userAgent") )
			this.userAgent = options.get("userAgent");
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getConfiguration() {
		Map<String,String> map = new HashMap<String, String>();
		map.put("userAgent", userAgent);
		return map;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		String nodeList = nodes.toString();
		// This strips the list brackets, so "[a, b]" becomes "a, b".
		return nodeList.substring(1, nodeList.length()-1);
	}


}
