/*
 * Holds what every traffic handler shares: the listener that created it, a volatile running state
 * that other threads can read, and the time it was created. Subclasses define stopHandling to end
 * their work.
 */
package uk.co.alrotro.wtm.net;

import java.util.Date;

import uk.co.alrotro.wtm.common.RunningState;

/**
 * TrafficHandler should be extended for dealing with specific traffic received
 * by a TrafficListener.
 * 
 */
public abstract class TrafficHandler
{
    private String threadName;
    private volatile RunningState state = RunningState.STARTING;
    private final transient TrafficListener listener;
    private Date startDate;

    public TrafficHandler(TrafficListener listener)
    {
        this.listener = listener;
        startDate = new Date();
    }

    public TrafficListener getListener()
    {
        return listener;
    }

    public RunningState getState()
    {
        return state;
    }

    public void setState(RunningState state)
    {
        this.state = state;
    }

    /**
     * Builds a name from the manager's protocol, both hash codes as zero-padded 8-digit hex, and
     * the identifier; a listener hash of 0x1a2b becomes 00001a2b. The name is also kept in
     * threadName.
     */
    protected String generateThreadName(String identifier)
    {
        String lcode = Integer.toHexString(listener.hashCode());
        while (lcode.length() < 8)
            lcode = "0" + lcode;

        String hcode = Integer.toHexString(this.hashCode());
        while (hcode.length() < 8)
            hcode = "0" + hcode;

        threadName = "wtm-" + listener.getTrafficManager().getProtocol() + "-" + lcode + "-" + identifier + "-" + hcode; 
        return threadName;
    }
    
    protected abstract void stopHandling();   
}
