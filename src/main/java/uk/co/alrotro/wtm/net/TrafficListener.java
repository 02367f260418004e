package uk.co.alrotro.wtm.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.alrotro.wtm.TrafficManager;
import uk.co.alrotro.wtm.common.RunningState;

/**
 * TrafficListener is responsible for running a main listening thread. Once a
 * connection starts a connection handler is started in a separate thread.
 * 
 */
public class TrafficListener
{
    private String threadName;
    private volatile RunningState state = RunningState.STARTING;
    private final transient TrafficManager manager;
    private transient ExecutorService executorPool;

    public TrafficListener(TrafficManager manager)
    {
        this.manager = manager;
        // A cached pool has no thread limit of its own. The bound comes from the MAX_HANDLERS wait
        // in the subclasses' loops.
        this.executorPool = Executors.newCachedThreadPool();
    }

    public void execute(Runnable runnable)
    {
        this.executorPool.execute(runnable);
    }

    public RunningState getState()
    {
        return state;
    }

    /**
     * Once stopping, only STOPPED is taken, so a listener's loop cannot overwrite a stop request.
     */
    public synchronized void setState(RunningState state)
    {
        if (this.state != RunningState.STOPPING || state == RunningState.STOPPED)
            this.state = state;
    }

    public TrafficManager getTrafficManager()
    {
        return manager;
    }

    /**
     * The hash is zero-padded to 8 hex digits, giving names such as "wtm-<protocol>-00001a2b".
     */
    public String generateThreadName()
    {
        String code = Integer.toHexString(this.hashCode());
        while (code.length() < 8) code = "0" + code;

        threadName = "wtm-" + manager.getProtocol() + "-" + code;
        return threadName;
    }
    
    public void stopListening()
    {
        // shutdown lets running handlers finish but rejects any later execute call.
        this.executorPool.shutdown();
        setState(RunningState.STOPPING);
    }
}
