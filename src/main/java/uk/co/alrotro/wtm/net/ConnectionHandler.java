/*
 * Base for per-connection work on an accepted TCP socket. The accepting listener creates a
 * subclass through its protocol loader, registers it and runs it on its pool. The subclass reaches
 * the socket, router and filters through the getters here. Both socket addresses are taken once at
 * construction, so the getters return them without querying the socket again.
 */
package uk.co.alrotro.wtm.net;

import java.net.Socket;
import java.net.SocketAddress;

import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.common.Router;
import uk.co.alrotro.wtm.common.RunningState;

/**
 * ConnectionHandler is responsible for handling a specific TCP connection on
 * a connection-oriented protocol.
 *  
 */
public abstract class ConnectionHandler extends TrafficHandler implements Runnable
{
    private final transient Socket socket;
    private final transient Router router;
    private final transient Filters filters;
    private final SocketAddress localAddress;
    private final SocketAddress remoteAddress;

    public ConnectionHandler(ServerSocketListener listener, Socket socket, Router router, Filters filters)
    {
        super(listener);
        this.socket = socket;
        this.router = router;
        this.filters = filters;
        this.localAddress = socket.getLocalSocketAddress();
        this.remoteAddress = socket.getRemoteSocketAddress();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return remoteAddress;
    }

    public SocketAddress getLocalSocketAddress()
    {
        return localAddress;
    }

    public Router getRouter()
    {
        return router;
    }

    public Filters getFilters()
    {
        return filters;
    }

    public Socket getSocket()
    {
        return socket;
    }

    /**
     * The cast holds because the constructor accepts only a ServerSocketListener as the listener.
     */
    public ServerSocketListener getConnectionListener()
    {
        return (ServerSocketListener) getListener();
    }
    
    /**
     * Marks the handler as stopping and removes it from the listener's active set. This frees a
     * slot if the listener is waiting at its handler cap. The socket is not closed here.
     */
    @Override
    public void stopHandling()
    {
        setState(RunningState.STOPPING);
        getConnectionListener().notifyHandlerStopped(this);
    }
}
