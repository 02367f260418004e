/*
 * Serves one accepted client socket as a loop of HTTP requests. Each pass reads a request,
 * rate-checks the connecting address, bounds the body by Content-Length, applies header filters
 * and hands the request to the HTTP router, then keeps the connection for another pass or ends it.
 * Failures while reading a request answer 400 and stop the loop. Failures while routing become
 * 404, 504 or 500 replies, and the connection may still be kept. Errors that escape the loop get a
 * final reply, then the streams and socket are closed and the handler is marked stopped.
 */
package uk.co.alrotro.wtm.http;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;

import uk.co.alrotro.wtm.TcpTrafficManager;
import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.common.RouteNotFoundException;
import uk.co.alrotro.wtm.common.Router;
import uk.co.alrotro.wtm.common.RunningState;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.http.filter.HttpFilterApplicator;
import uk.co.alrotro.wtm.http.handler.HttpError;
import uk.co.alrotro.wtm.io.LengthRestrictedInputStream;
import uk.co.alrotro.wtm.io.MonitoredInputStream;
import uk.co.alrotro.wtm.io.MonitoredOutputStream;
import uk.co.alrotro.wtm.net.ServerSocketListener;
import uk.co.alrotro.wtm.velocity.VelocityController;
import uk.co.alrotro.wtm.velocity.VelocityExceededException;

public class ConnectionHandler extends uk.co.alrotro.wtm.net.ConnectionHandler
{

    private static final Logger log = Logger.getLogger(ConnectionHandler.class.getName());
    /**
     * Static and mutable, so it is shared by every handler thread; each connection on a non-TLS
     * server socket overwrites it at the start of run.
     */
    public static String ACTIVE_LOCAL_SERVER = "http://localhost:9080";
    /**
     * Set to null at the start of each pass, so it stays null when reading fails and writeError
     * then receives a null request.
     */
    private HttpRequest activeRequest;
    private final transient HttpFilterApplicator filterApplicator;

    public ConnectionHandler(ServerSocketListener listener, Socket socket, Router router, Filters filters)
    {
        super(listener, socket, router, filters);
        this.filterApplicator = new HttpFilterApplicator(filters);
    }

    public HttpRequest getCurrentRequest()
    {
        return this.activeRequest;
    }

    public HttpFilterApplicator getFilterApplicator()
    {
        return this.filterApplicator;
    }

    @Override
    public void run()
    {
        ServerSocket serverSocket = ((TcpTrafficManager) this.getListener().getTrafficManager()).getServerSocket();
        if (!(serverSocket instanceof SSLServerSocket))
        {
            if (serverSocket.getInetAddress() != null)
            {
                String hostAddress = serverSocket.getInetAddress().getHostAddress();
                if (hostAddress.equals("0.0.0.0"))
                {
                    hostAddress = "127.0.0.1";
                }
                ACTIVE_LOCAL_SERVER = "http://" + hostAddress + ":" + serverSocket.getLocalPort();
            }
            else
            {
                ACTIVE_LOCAL_SERVER = "http://localhost:" + serverSocket.getLocalPort();
            }
        }
        ClassLoader loader = this.getListener().getTrafficManager().getLoader().getClassLoader();
        // Lets handler code loaded by the traffic manager's loader be resolved on this thread.
        Thread.currentThread().setContextClassLoader(loader);
        Socket socket = this.getSocket();
        String client = socket.getInetAddress().getHostAddress();
        // Compared with the loader's reload time after each routed request, to drop connections
        // that began before new code was loaded.
        long startTime = System.currentTimeMillis();
        int count = 0;
        Thread.currentThread().setName(this.generateThreadName(socket.getInetAddress().getHostAddress()));
        InputStream raw = null;
        MonitoredOutputStream out = null;
        try
        {
            socket.setReuseAddress(Settings.CLIENT_REUSE_ADDRESS);
            socket.setKeepAlive(Settings.CLIENT_KEEP_ALIVE);
            if (Settings.FRONTEND_SEND_BUFFER_SIZE > 0)
            {
                socket.setSendBufferSize(Settings.FRONTEND_SEND_BUFFER_SIZE);
            }
            log.finer("Using send buffer size of " + socket.getSendBufferSize());
            if (Settings.FRONTEND_RECEIVE_BUFFER_SIZE > 0)
            {
                socket.setReceiveBufferSize(Settings.FRONTEND_RECEIVE_BUFFER_SIZE);
            }
            log.finer("Using receive buffer size of " + socket.getReceiveBufferSize());
            // Linger is enabled only for a setting of 0 or more, so -1 turns it off.
            socket.setSoLinger(Settings.FRONTEND_SOCKET_LINGER > -1, Settings.FRONTEND_SOCKET_LINGER);
            socket.setTcpNoDelay(Settings.FRONTENT_TCP_NO_DELAY_ENABLED);
            // This read timeout covers waiting for the first request; after a kept request the
            // keep-alive period replaces it, and it is set again before routing.
            socket.setSoTimeout(Settings.FRONTEND_READ_WRITE_TIMEOUT);
            this.filterApplicator.applyConnectionFilters(socket);

            raw = new BufferedInputStream(new MonitoredInputStream(socket.getInputStream(), Stats.FRONTEND_NUM_BYTES_READ));
            out = new MonitoredOutputStream(socket.getOutputStream(), Stats.FRONTEND_NUM_BYTES_WRITTEN);

            // Checked once per connection and outside the inner try, so a refusal reaches the
            // outer catch, which sends 429 with no request and then closes.
            VelocityController.getInstance().getConnectionRateEnforcer().checkVelocity(client);
            InputStream body = raw;

            while (true)
            {
                if (this.getState() == RunningState.STOPPING)
                {
                    break;
                }
                out.setCanRelayError(true);
                this.activeRequest = null;
                body = raw; // a request without Content-Length does not read the last one's limited body
                try
                {
                    this.setState(RunningState.WAITING);
                    // State is WAITING while this blocks for the next request and RUNNING once one
                    // has been parsed.
                    this.activeRequest = HttpRequest.readRequest(this, raw);
                    this.setState(RunningState.RUNNING);
                    String xForwardedFor = this.activeRequest.headers.getFirst("X-Forwarded-For");
                    if (xForwardedFor != null)
                    {
                        // The connecting address is appended to the header's chain, so "A" from
                        // socket address B becomes "A, B"; the header is set to this value below,
                        // before routing.
                        client = xForwardedFor + ", " + socket.getInetAddress().getHostAddress();
                        Thread.currentThread().setName(this.generateThreadName(client.replace(" ", "")));
                    }
                    // Holds the position of this request on the connection: 0 for the first, 1 for
                    // the next kept request, and so on.
                    this.activeRequest.keepAlive = count;
                    count++;
                    // Matches the text anywhere in the URI, query string included.
                    if (!this.activeRequest.uri.contains("wtm=disablelogging"))
                    {
                        log.info(this.activeRequest.method + " " + this.activeRequest.uri);
                    }
                    if (log.isLoggable(Level.FINEST))
                    {
                        log.finest("Request:\r\n" + this.activeRequest);
                    }
                    // counted by the connecting address: X-Forwarded-For is whatever the client sends
                    VelocityController.getInstance().getActionRateEnforcer().checkVelocity(socket.getInetAddress().getHostAddress());
                    this.activeRequest.headers.set("X-Forwarded-For", client);
                    // If the Content-Length has been specified in the request, use it to limit the input stream
                    String contentLengthStr = this.activeRequest.headers.getFirst("Content-Length");
                    if (contentLengthStr != null)
                    {
                        // A non-numeric value throws NumberFormatException, which the generic
                        // catch turns into 400 Bad Request before ending the connection; a
                        // negative value leaves the body unbounded.
                        long contentLength = Long.parseLong(contentLengthStr);
                        if (contentLength >= 0)
                        {
                            body = new LengthRestrictedInputStream(raw, contentLength);
                        }
                    }
                }
                catch (IOException ex)
                {
                    // Read failures such as EOF or a timeout while waiting are rethrown to the
                    // outer handlers, so an idle client that goes away is logged quietly rather
                    // than answered with 400.
                    throw ex;
                }
                catch (VelocityExceededException ex)
                {
                    // Uses 400, while a refusal of the connection rate at the outer catch is
                    // answered with 429.
                    this.writeError(this.activeRequest, 400, "Velocity Exceeded", ex, out);
                    break;
                }
                catch (Exception ex)
                {
                    this.writeError(this.activeRequest, 400, "Bad Request", ex, out);
                    break;
                }

                try
                {
                    this.filterApplicator.applyRequestHeaderFilters(this.activeRequest);
                    // Restores the normal timeout, because the previous pass may have left the
                    // longer keep-alive period in place.
                    socket.setSoTimeout(Settings.FRONTEND_READ_WRITE_TIMEOUT);
                    ((uk.co.alrotro.wtm.http.router.Router) this.getRouter()).handleRequest(this.activeRequest, body, out);

                    long reloadTime = this.getListener().getTrafficManager().getLoader().getReloadTime();
                    // If code was reloaded after this connection began, the thrown EOFException is
                    // rethrown below and logged as a client leaving, so the client's next request
                    // arrives on a new connection.
                    if (reloadTime > startTime)
                    {
                        String msg = "New code has been loaded, closing connection";
                        log.info(msg);
                        throw new EOFException(msg);
                    }
                }
                catch (EOFException ex)
                {
                    throw ex;
                }
                catch (RouteNotFoundException ex)
                {
                    this.writeError(this.activeRequest, 404, "Route Not Found", ex, out);
                }
                catch (FileNotFoundException ex)
                {
                    this.writeError(this.activeRequest, 404, "File Not Found", ex, out);
                }
                catch (SocketTimeoutException ex)
                {
                    this.writeError(this.activeRequest, 504, "Gateway Timeout", ex, out);
                }
                catch (SocketException ex)
                {
                    this.writeError(this.activeRequest, 504, "Socket Exception", ex, out);
                }
                catch (Exception ex)
                {
                    log.log(Level.WARNING, "Internal Server Error", ex);
                    this.writeError(this.activeRequest, 500, "Internal Server Error", ex, out);
                }
                finally
                {
                    // Runs for every routed request; response is null when routing failed before
                    // one was created.
                    if (this.activeRequest.response != null)
                    {
                        this.activeRequest.response.endDate = new Date();
                    }
                }

                if (socket.isConnected())
                {
                    out.flush();
                    // Output is flushed before this decision, so the reply is sent whether or not
                    // the connection is kept.
                    if (this.doKeepAlive(this.activeRequest))
                    {
                        log.finer("Client can reuse HTTP connection");
                        socket.setSoTimeout(Settings.CLIENT_KEEP_ALIVE_PERIOD);
                        if (body != raw)
                        {
                            // Consumes any unread body bytes from the limited stream, so that the
                            // next readRequest starts after this body.
                            body.skip(Long.MAX_VALUE); // what the handler left of the body is not the next request
                        }
                        continue;
                    }
                }
                break;
            }
        }
        catch (EOFException ex)
        {
            log.log(Level.FINER, "Client no longer communicating", ex);
        }
        catch (SocketTimeoutException ex)
        {
            log.log(Level.FINER, "Client connection timeout", ex);
        }
        catch (SocketException ex)
        {
            log.log(Level.FINEST, "Client connection problem", ex);
        }
        catch (VelocityExceededException ex)
        {
            log.log(Level.FINEST, "Client velocity exceeded", ex);
            // out is already built when the connection rate is checked, so this reply can be
            // written; activeRequest is null in that case.
            this.writeError(this.activeRequest, 429, "Too Many Requests", ex, out);
        }
        catch (IOException ex)
        {
            log.log(Level.INFO, "Communication fault", ex);
            this.writeError(this.activeRequest, 502, "Communication Fault", ex, out);
        }
        catch (Throwable ex)
        {
            log.log(Level.WARNING, "Communication fault", ex);
            this.writeError(this.activeRequest, 500, "Serious Server Error", ex, out);
        }
        finally
        {
            // Each close has its own try, so a failure in one still lets the others run; if setup
            // failed before the streams were made, out and raw are null and the resulting
            // exception is swallowed the same way.
            try
            {
                out.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                raw.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
            }
            // Runs on every exit path, so the handler always reaches STOPPED.
            this.stopHandling();
            this.setState(RunningState.STOPPED);
            log.finer("Client connection closed");
        }
    }

    /**
     * HTTP/1.1 keeps the connection unless the client sent Connection: close, and HTTP/1.0 keeps
     * it only if the client sent Keep-Alive. CONNECT never keeps it, and a response header
     * Connection: close overrides all of these. For example, HTTP/1.0 with no Connection header
     * gives false.
     */
    private boolean doKeepAlive(HttpRequest request)
    {
        boolean keepAlive;
        String clientConnAction = request.headers.getFirst("Connection");
        if (!"close".equalsIgnoreCase(clientConnAction))
        {
            keepAlive = true;
        }
        else
        {
            keepAlive = false;
        }
        if (request.version.equals("HTTP/1.0"))
        {
            keepAlive = "Keep-Alive".equalsIgnoreCase(clientConnAction);
        }
        if (request.method.equalsIgnoreCase("CONNECT"))
        {
            keepAlive = false;
        }
        if (request.response != null)
        {
            String serverConnAction = request.response.headers.getFirst("Connection");
            if ("close".equalsIgnoreCase(serverConnAction))
            {
                keepAlive = false;
            }
        }
        return keepAlive;
    }

    /**
     * Never throws: any failure, including being unable to relay, is only logged, so it is safe to
     * call from catch blocks. If a response was already recorded, its record is rewritten to the
     * error, so a 200 OK that later failed with 500 becomes code 500 with info "Internal Server
     * Error (Sent 200 OK)" and the stack trace as debug.
     */
    private void writeError(HttpRequest request, int code, String info, Throwable t, MonitoredOutputStream out)
    {
        try
        {
            HttpError error = new HttpError(code, info, request, t);
            if (t != null && request != null && request.response != null)
            {
                String commited = request.response.code + " " + request.response.info;
                request.response.code = code;
                request.response.info = info + " (Sent " + commited + ")";
                request.response.debug = HttpError.prettyPrintStackTrace(t);
            }
            if (!out.canRelayError())
            {
                // Thrown here to reach the local catch, so the client gets nothing and the failure
                // is only logged.
                throw new SocketException("Can not relay error");
            }
            error.handleRequest(request, null, out);
            log.info(code + " " + info);
        }
        catch (Exception ex)
        {
            if (log.isLoggable(Level.FINER))
            {
                log.log(Level.FINER, "Failed to relay error to client: " + code + " " + info, ex);
            }
            log.info("Failed to relay error to client: " + code + " " + info);
        }
    }

}
