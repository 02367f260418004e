package uk.co.alrotro.wtm.net;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.TcpProtocolLoader;
import uk.co.alrotro.wtm.TcpTrafficManager;
import uk.co.alrotro.wtm.common.RunningState;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;

/**
 * ServerSocketListener is responsible for listening for incoming connections to
 * a given port. Once received, relevant connection handler is generated and made
 * to handle the connection.
 *
 */
public class ServerSocketListener extends TrafficListener implements Serializable, Runnable
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ServerSocketListener.class.getName());

    private final transient ServerSocket socket;
    private Set<ConnectionHandler> handlers;

    public ServerSocketListener(TcpTrafficManager manager, ServerSocket socket)
    {
        super(manager);
        this.socket = socket;
        this.handlers = Collections.newSetFromMap(new ConcurrentHashMap<ConnectionHandler, Boolean>());
    }

    /**
     * Accepts client connections until stopped, handing each one to a newly
     * created connection handler which is run by the executor pool.
     */
    @Override
    public void run()
    {
        Thread.currentThread().setName(generateThreadName());

        while (getState() != RunningState.STOPPING)
        {
            try
            {
                setState(RunningState.WAITING);
                Socket client = socket.accept();

                setState(RunningState.RUNNING);
                log.fine("Connection accepted on port " + socket.getLocalPort());

                final ConnectionHandler connHandler = ((TcpProtocolLoader)getTrafficManager().getProtocolLoader()).createConnectionHandler(this, client);
                // Added before execute, so a handler that stops quickly cannot remove itself
                // before it is added.
                this.handlers.add(connHandler);

                Stats.FRONTEND_NUM_CONNECTIONS.getAndIncrement();
                execute(connHandler);

                //Prevent too many connections, clients must wait until connections are closed.
                if (handlers.size() >= Settings.MAX_HANDLERS)
                {
                    log.warning("Maximum connection handlers reached!");
                    // Stops accepting new connections, polling every millisecond, until enough
                    // handlers have stopped.
                    while (handlers.size() >= Settings.MAX_HANDLERS)
                        Thread.sleep(1);
                }
            }
            catch (Exception ex)
            {
                // Any failure, including accept failing on a closed socket, is logged and the loop
                // carries on. It exits only when STOPPING is seen at the loop test.
                log.log(Level.WARNING, "Failed handle TCP connection", ex);
            }
        }

        setState(RunningState.STOPPED);
    }

    /**
     * Used by a ConnectionHandler to notify that the processing of the earlier passed
     * connection has finished.
     *
     * @param handler : The connection-handler which has finished processing
     */
    public void notifyHandlerStopped(ConnectionHandler handler)
    {
        this.handlers.remove(handler);
    }

    public List<ConnectionHandler> getConnectionHandlers()
    {
        // A snapshot copy; later changes to the live set do not show in it.
        return new LinkedList<ConnectionHandler>(handlers);
    }

    public int getNumActiveHandlers()
    {
        return handlers.size();
    }

    @Override
    public void stopListening()
    {
        super.stopListening();
        try
        {
            // A blocked accept fails once the socket is closed, which lets the loop reach its
            // STOPPING test.
            socket.close(); //stops the listener from spawning.
        }
        catch (IOException ex)
        {
        }
    }
}
