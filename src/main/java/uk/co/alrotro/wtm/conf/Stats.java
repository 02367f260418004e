/*
 * Holds process-wide runtime statistics as static constants. An identifier and a start time are
 * fixed when the class is initialised. AtomicLong counters for the front end, backend nodes and
 * file cache can be updated by any thread without locking.
 */
package uk.co.alrotro.wtm.conf;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Stats {

    /**
     * A random UUID, so each run of the process gets a different identifier.
     */
    public static final String INSTANCE_ID = UUID.randomUUID().toString();
    public static final Date START_TIME = new Date();

    public static final AtomicLong FRONTEND_NUM_CONNECTIONS = new AtomicLong();
    public static final AtomicLong FRONTEND_NUM_TCP_ACTIONS = new AtomicLong();
    public static final AtomicLong FRONTEND_NUM_UDP_ACTIONS = new AtomicLong();
    public static final AtomicLong FRONTEND_NUM_BYTES_READ = new AtomicLong();
    public static final AtomicLong FRONTEND_NUM_BYTES_WRITTEN = new AtomicLong();

    public static final AtomicLong NODES_NUM_CONNECTIONS = new AtomicLong();
    public static final AtomicLong NODES_NUM_TCP_ACTIONS = new AtomicLong();
    public static final AtomicLong NODES_NUM_UDP_ACTIONS = new AtomicLong();
    public static final AtomicLong NODES_NUM_BYTES_READ = new AtomicLong();
    public static final AtomicLong NODES_NUM_BYTES_WRITTEN = new AtomicLong();

    public static final AtomicLong FAST_FILE_CACHE_HITS = new AtomicLong();
    public static final AtomicLong FAST_FILE_CACHE_MISSES = new AtomicLong();

    private Stats() {}

}
