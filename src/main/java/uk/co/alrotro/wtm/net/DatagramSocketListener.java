package uk.co.alrotro.wtm.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.UdpProtocolLoader;
import uk.co.alrotro.wtm.UdpTrafficManager;
import uk.co.alrotro.wtm.common.RunningState;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;

/**
 * DatagramSocketListener is responsible for listening for incoming datagrams to
 * a given port. Once received, relevant TrafficHandler is generated and made
 * to handle the data.
 *
 */
public class DatagramSocketListener extends TrafficListener implements Runnable
{
    private static final Logger log = Logger.getLogger(DatagramSocketListener.class.getName());

    private final transient DatagramSocket socket;
    /**
     * A concurrent set, because handlers remove themselves from pool threads while this loop adds
     * and counts.
     */
    private Set<DatagramHandler> handlers;

    public DatagramSocket getSocket()
    {
        return socket;
    }

    public DatagramSocketListener(UdpTrafficManager manager, DatagramSocket socket)
    {
        super(manager);
        this.socket = socket;
        this.handlers = Collections.newSetFromMap(new ConcurrentHashMap<DatagramHandler, Boolean>());
    }

    /**
     * Receives datagrams until stopped, handing each one to a newly created
     * handler which is run by the executor pool.
     */
    @Override
    public void run()
    {
        Thread.currentThread().setName(generateThreadName());

        while (getState() != RunningState.STOPPING)
        {
            try
            {
                // A fresh buffer for each datagram, since the handler keeps the packet and runs
                // concurrently; reusing it would overwrite data still being handled. Longer
                // datagrams are truncated to 32 KiB.
                byte[] data = new byte[32 * 1024];
                final DatagramPacket receivePacket = new DatagramPacket(data, data.length);

                setState(RunningState.WAITING);
                socket.receive(receivePacket);

                setState(RunningState.RUNNING);
                log.finer("Datagram received on port " + socket.getLocalPort());

                final DatagramHandler udpHandler = ((UdpProtocolLoader)getTrafficManager().getProtocolLoader()).createDatagramHandler(this, receivePacket);
                // Added before execute, so the handler's own removal can never run before the add.
                this.handlers.add(udpHandler);

                Stats.FRONTEND_NUM_UDP_ACTIONS.getAndIncrement();
                execute(udpHandler);

                //Prevent too many data flooding, clients must wait until handlers have stopped.
                if (handlers.size() >= Settings.MAX_HANDLERS)
                {
                    log.warning("Maximum datagram handlers reached!");
                    // Blocks further receives, polling every millisecond, until enough handlers
                    // have stopped.
                    while (handlers.size() >= Settings.MAX_HANDLERS)
                    {
                        Thread.sleep(1);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, including the socket closing or the pool rejecting work after
                // shutdown, is logged and the loop carries on. It exits only when STOPPING is seen
                // at the loop test.
                log.log(Level.WARNING, "Failed handle datagram", ex);
            }
        }

        setState(RunningState.STOPPED);
    }

    /**
     * Used by a DatagramHandler to notify that the processing of the earlier passed
     * datagram has finished.
     *
     * @param handler : The datagram-handler which has finished processing
     */
    public void notifyHandlerStopped(DatagramHandler handler)
    {
        this.handlers.remove(handler);
    }

    public List<DatagramHandler> getDatagramHandlers()
    {
        // A snapshot copy; later changes to the live set do not show in it.
        return new LinkedList<DatagramHandler>(handlers);
    }

    public int getNumActiveHandlers()
    {
        return handlers.size();
    }

    @Override
    public void stopListening()
    {
        // STOPPING is set before the socket closes, so the receive that then fails is followed by
        // the loop test seeing STOPPING.
        super.stopListening();
        socket.close();
    }
}
