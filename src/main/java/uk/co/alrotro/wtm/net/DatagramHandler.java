package uk.co.alrotro.wtm.net;

import java.net.DatagramPacket;

import uk.co.alrotro.wtm.common.RunningState;

/**
* DatagramHandler should be extended for dealing with when a valid datagram packet is
* received for a defined port for a protocol of type UDP.
*
 */
public abstract class DatagramHandler extends TrafficHandler implements Runnable
{
    private transient DatagramPacket packet;

    public DatagramHandler(DatagramSocketListener listener, DatagramPacket packet)
    {
        super(listener);
        this.packet = packet;
    }

    public DatagramSocketListener getDatagramListener()
    {
        return (DatagramSocketListener) getListener();
    }

    public DatagramPacket getDatagramPacket()
    {
        return packet;
    }

    @Override
    public void stopHandling()
    {
        setState(RunningState.STOPPING);
        getDatagramListener().notifyHandlerStopped(this);
        // Dropped so the packet's buffer can be reclaimed. From here on getDatagramPacket returns
        // null.
        packet = null;
    }
}
