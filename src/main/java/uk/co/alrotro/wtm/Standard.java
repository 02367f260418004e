/*
 * Runs the traffic manager as one process-wide instance: main hands the command-line options to
 * start, which builds one TCP or UDP manager per protocol option, all sharing one Reloader. start
 * loads classes through the Reloader, runs the maintenance task once on the calling thread, starts
 * the listeners, then schedules the same task on a single-thread executor with a five-second delay
 * between runs. Each maintenance run rereads settings, lets managers update, and logs handler
 * counts and load rates worked out from the change in statistics totals since the previous run.
 * shutdown stops the listeners and the schedule.
 */
package uk.co.alrotro.wtm;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.cache.EndPointCache;
import uk.co.alrotro.wtm.conf.InitialSetup;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.SettingsFile;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.net.ConnectionHandler;
import uk.co.alrotro.wtm.net.DatagramHandler;
import uk.co.alrotro.wtm.net.DatagramSocketListener;
import uk.co.alrotro.wtm.net.ServerSocketListener;
import uk.co.alrotro.wtm.velocity.VelocityController;

public class Standard implements Serializable {

    /**
     * Milliseconds between maintenance runs; showLoad also divides it into whole seconds, 5.
     */
    private static final int MAINTENANCE_PERIOD = 5000;

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(Standard.class.getName());

    /**
     * Created eagerly when the class loads; the constructor is private, so get returns the only
     * instance.
     */
    private static final Standard instance = new Standard();

    /**
     * Statistics totals seen by the previous showLoad call; static because each rate is the
     * difference between two calls.
     */
    private static final AtomicLong STATS_CLIENT_LAST_NUM_CONNECTIONS = new AtomicLong();
    private static final AtomicLong STATS_CLIENT_LAST_NUM_REQUESTS = new AtomicLong();
    private static final AtomicLong STATS_CLIENT_LAST_NUM_BYTES = new AtomicLong();
    private static final AtomicLong STATS_SERVER_LAST_NUM_CONNECTIONS = new AtomicLong();
    private static final AtomicLong STATS_SERVER_LAST_NUM_REQUESTS = new AtomicLong();
    private static final AtomicLong STATS_SERVER_LAST_NUM_BYTES = new AtomicLong();

    /**
     * One thread, so scheduled maintenance runs never overlap.
     */
    private static final ScheduledThreadPoolExecutor MAINTENANCE_EXECUTER = new ScheduledThreadPoolExecutor(1);

    /**
     * Passed unchanged to each manager's updateIfRequired on every maintenance run.
     */
    private URL reloadableClassPaths[];
    /**
     * Shared by every manager built in start and by the FileUpdater.
     */
    private Reloader reloader = new Reloader();
    /**
     * Filled by start in command-line order; getTrafficManagers returns this list itself, not a
     * copy.
     */
    private List<TrafficManager> managers = new LinkedList<>();

    private Standard() {

    }

    /**
     * There is only one instance of the Standard version of WTM.
     *
     * @return The singular instance of WTM
     */
    public static Standard get() {
        return instance;
    }

    /**
     * Return the traffic managers of the protocols that WTM manages.
     *
     * @return A list of the protocol traffic managers
     */
    public List<TrafficManager> getTrafficManagers() {
        return managers;
    }

    public Reloader getReloader() {
        return reloader;
    }

    /**
     * With no arguments, prints usage and exits with status 1.
     */
    public static void main(String args[]) {
        Thread.currentThread().setName("wtm");

        if (args.length == 0) {
            System.out.println("Usage: java -jar wtm-core.jar [-options]");
            System.out.println();
            System.out.println("Where options include:");
            System.out.println("    -http            <port> Listen for HTTP connections on a port.");
            System.out.println("    -https           <port> Listen for HTTPS connections on a port.");
            System.out.println("    -smtp            <port> Listen for SMTP connections on a port.");
            System.out.println("    -<protocol>      <port> Listen for <protocol> connections on a port.");
            System.out.println("    -udp<protocol>   <port> Listen for <protocol> datagram packets on a port.");
            System.out.println();
            System.out.println("    -cp <classpath>  Path(s) to reloadable classes.");
            System.out.println("                     To reload, touch routes or filters files.");
            System.out.println();
            System.out.println("Example: java -jar wtm-core.jar -cp .:lib -http 9080 -smtp 9025");
            System.out.println();
            System.exit(1);
        } else {
            instance.start(args);
        }
    }

    /**
     * Reads arguments in pairs; any exception during parsing or startup is logged and start
     * returns, leaving the managers built so far in the list.
     */
    public void start(String args[]) {

        long startTime = System.currentTimeMillis();
        log.info("Web Traffic Manager starting...");

        InitialSetup.setup();

        int index = 0;
        try {
            // parse the command line options
            while (index < args.length) {
                if ("-cp".equals(args[index])) {
                    // Splits on the platform path separator, e.g. -cp .:lib on Unix adds . and
                    // lib; a final -cp with no value throws an index error that the outer catch
                    // logs.
                    String paths[] = args[index + 1].split(File.pathSeparator);
                    for (String classPath : paths) {
                        reloader.addClassPath(new File(classPath));
                    }
                    index += 2;
                } else {
                    if (args.length > index + 1) {
                        // strip any carriage return from the port argument for logging
                        String pcol = args[index].substring(1).trim().toLowerCase();
                        String socketConfig = args[index + 1].replace("\r", "");
                        log.info("Creating " + pcol + " server on " + socketConfig + "...");
                        if (pcol.contains("udp")) {
                            // The manager receives the raw value, carriage return included; only
                            // the logged copy is cleaned.
                            UdpTrafficManager udptm = new UdpTrafficManager(pcol, args[index + 1], Settings.FRONTEND_BACK_LOG, reloader);
                            managers.add(udptm);
                        } else {
                            TcpTrafficManager tcptm = new TcpTrafficManager(pcol, args[index + 1], Settings.FRONTEND_BACK_LOG, reloader);
                            managers.add(tcptm);
                        }
                        index += 2;
                    } else {
                        // An option with no value after it stops startup.
                        throw new RuntimeException("Port number required");
                    }
                }
            }

            if (managers.size() == 0) {
                throw new RuntimeException("No specified protocols supported");
            }

            // Created before the first reload so an update can be attempted if required classes
            // are missing.
            FileUpdater updater = new FileUpdater(reloader);
            try {
                // Loads the class path and protocol loaders before any listener starts.
                reloader.reload();
            } catch (ClassNotFoundException ex) {
                log.log(Level.SEVERE, "Failed to load required classes", ex);
                log.info("Attempting update...");
                updater.update(true);
            }

            // run the maintenance task once before accepting connections
            Runnable maintenanceTask = getMaintenaceTask(managers);
            // Runs on this thread, which the task renames to Maintenance; the next line restores
            // the name.
            maintenanceTask.run();
            Thread.currentThread().setName("wtm");

            // start listening now we have all our classes loaded
            for (TrafficManager mgr : managers) {
                // Managers start accepting only after the first maintenance run has finished.
                mgr.startAccepting(Settings.NUM_LISTENERS);
            }

            // create a thread to load classes and check conf files for changes
            int period = MAINTENANCE_PERIOD;
            // The first scheduled run comes one period after this call, and each later one a
            // period after the previous run ends, so run times drift by their own length.
            MAINTENANCE_EXECUTER.scheduleWithFixedDelay(maintenanceTask, period, period, TimeUnit.MILLISECONDS);

            // Keeps the updater from being started twice.
            if (!updater.hasStarted()) {
                // start the updater
                updater.start();
            }

            long startupTime = System.currentTimeMillis() - startTime;
            log.info("Startup completed in " + startupTime + "ms");

        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to start WTM", e);
        }
    }

    public void shutdown() {
        for (TrafficManager mgr : managers) {
            mgr.stopListening();
        }
        // Under the executor's default policy, a run in progress finishes and no later periodic
        // run starts.
        MAINTENANCE_EXECUTER.shutdown();
    }

    /**
     * One maintenance run rereads settings, updates each manager, logs status and load, and then
     * cleans the caches. A ClassNotFoundException for one manager is logged and the other managers
     * still run; any other runtime failure is logged and ends this run only.
     */
    private Runnable getMaintenaceTask(final List<TrafficManager> mgrs) {
        return new Runnable() {
            @Override
            public void run() {
                // Renames whichever thread runs the task, including the startup thread on the
                // first run.
                Thread.currentThread().setName("Maintenance");
                try {
                    SettingsFile.updateSettingsIfRequired();
                    for (TrafficManager mgr : mgrs) {
                        try {
                            // Caught per manager, so one manager's missing classes don't stop the
                            // others updating.
                            mgr.updateIfRequired(reloadableClassPaths);
                        } catch (ClassNotFoundException e) {
                            log.log(Level.SEVERE, "Failed to load classes required for " + mgr.getProtocol(), e);
                        }
                        // Status is logged even when this manager's update failed.
                        showStatus(mgr);
                    }
                    showLoad();
                    // Cache cleanup runs once per run, after all managers.
                    EndPointCache.getInstance().cleanup();
                    VelocityController.getInstance().cleanup();
                } catch (RuntimeException e) {
                    // Thrown out of a scheduled run, it would cancel all later runs.
                    log.log(Level.SEVERE, "Maintenance run failed", e);
                }
            }
        };
    }

    /**
     * Checks the two types independently; a manager of neither type logs nothing.
     */
    private static void showStatus(TrafficManager wtm) {
        if (wtm instanceof TcpTrafficManager) {
            showStatus((TcpTrafficManager) wtm);
        }
        if (wtm instanceof UdpTrafficManager) {
            showStatus((UdpTrafficManager) wtm);
        }
    }

    private static void showStatus(TcpTrafficManager wtm) {
        // Counts every handler of every listener; any state but RUNNING counts as waiting, and
        // nothing is logged when listeners is null or no handler exists.
        if (wtm.getListeners() != null) {
            int numRunning = 0;
            int numWaiting = 0;
            for (ServerSocketListener listener : wtm.getListeners()) {
                for (ConnectionHandler handler : listener.getConnectionHandlers()) {
                    switch (handler.getState()) {
                        case RUNNING:
                            ++numRunning;
                            break;
                        default:
                            ++numWaiting;
                            break;
                    }
                }
            }
            if (numRunning + numWaiting > 0) {
                log.finer("STATUS " + wtm + " " + numRunning + " running, " + numWaiting + " waiting");
            }
        }
    }

    private static void showStatus(UdpTrafficManager wtm) {
        // Same count as for TCP, over datagram handlers.
        if (wtm.getListeners() != null) {
            int numRunning = 0;
            int numWaiting = 0;
            for (DatagramSocketListener listener : wtm.getListeners()) {
                for (DatagramHandler handler : listener.getDatagramHandlers()) {
                    switch (handler.getState()) {
                        case RUNNING:
                            ++numRunning;
                            break;
                        default:
                            ++numWaiting;
                            break;
                    }
                }
            }
            if (numRunning + numWaiting > 0) {
                log.finer("STATUS " + wtm + " " + numRunning + " running, " + numWaiting + " waiting");
            }
        }
    }

    /**
     * Each rate uses the change in a total since the previous call and takes the interval to be
     * exactly MAINTENANCE_PERIOD.
     */
    private static void showLoad() {
        // seconds since last showLoad (used to get per min and per sec values)
        int period = MAINTENANCE_PERIOD / 1000;

        long numClientConnections = Stats.FRONTEND_NUM_CONNECTIONS.get();
        // e.g. 100 new connections: 100 * 60 = 6000, cast to int, then integer division by 5 gives
        // 1200 per minute.
        int numClientConnectionsPerMinute = (int) (((float) numClientConnections - STATS_CLIENT_LAST_NUM_CONNECTIONS.get()) * 60) / period;
        long numClientRequests = Stats.FRONTEND_NUM_TCP_ACTIONS.get();
        int numClientRequestsPerMinute = (int) (((float) numClientRequests - STATS_CLIENT_LAST_NUM_REQUESTS.get()) * 60) / period;
        long numClientBytes = Stats.FRONTEND_NUM_BYTES_READ.get() + Stats.FRONTEND_NUM_BYTES_WRITTEN.get();
        // Bytes read plus written; e.g. 10000 more bytes over 5 seconds gives 2000 bytes/sec.
        int numClientBytesPerSecond = (int) ((numClientBytes - STATS_CLIENT_LAST_NUM_BYTES.get()) / period);
        // Logged only when requests or bytes changed; new connections alone don't trigger it.
        if (numClientRequestsPerMinute > 0 || numClientBytesPerSecond > 0) {
            log.fine("CLIENT LOAD: " + niceNum(numClientConnectionsPerMinute) + " connections/min, " + niceNum(numClientRequestsPerMinute) + " requests/min, " + niceNum(numClientBytesPerSecond) + " bytes/sec");
        }
        // Snapshots are saved whether or not anything was logged, so each call measures only its
        // own interval.
        STATS_CLIENT_LAST_NUM_CONNECTIONS.set(numClientConnections);
        STATS_CLIENT_LAST_NUM_REQUESTS.set(numClientRequests);
        STATS_CLIENT_LAST_NUM_BYTES.set(numClientBytes);

        // Same computation for traffic to backend nodes.
        long numServerConnections = Stats.NODES_NUM_CONNECTIONS.get();
        int numServerConnectionsPerMinute = (int) (((float) numServerConnections - STATS_SERVER_LAST_NUM_CONNECTIONS.get()) * 60) / period;
        long numServerRequests = Stats.NODES_NUM_TCP_ACTIONS.get();
        int numServerRequestsPerMinute = (int) (((float) numServerRequests - STATS_SERVER_LAST_NUM_REQUESTS.get()) * 60) / period;
        long numServerBytes = Stats.NODES_NUM_BYTES_READ.get() + Stats.NODES_NUM_BYTES_WRITTEN.get();
        int numServerBytesPerSecond = (int) ((numServerBytes - STATS_SERVER_LAST_NUM_BYTES.get()) / period);
        if (numServerRequestsPerMinute > 0 || numServerBytesPerSecond > 0) {
            log.fine("SERVER LOAD: " + niceNum(numServerConnectionsPerMinute) + " connections/min, " + niceNum(numServerRequestsPerMinute) + " requests/min, " + niceNum(numServerBytesPerSecond) + " bytes/sec");
        }
        STATS_SERVER_LAST_NUM_CONNECTIONS.set(numServerConnections);
        STATS_SERVER_LAST_NUM_REQUESTS.set(numServerRequests);
        STATS_SERVER_LAST_NUM_BYTES.set(numServerBytes);
    }

    private static String niceNum(long num) {
        // Formats with the default locale's grouping, e.g. 1200 as 1,200 in an English locale.
        return NumberFormat.getInstance().format(num);
    }
}
