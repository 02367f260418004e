/*
 * Limits per client key through one shared instance that holds two enforcers, one for connections
 * and one for actions. Each checkVelocity call first finds or creates the client's counter while
 * holding the map's lock. Then, holding that counter's lock, it refuses the call during a penalty,
 * starts a new count once the period has run out, and sets a penalty when the count passes max().
 * cleanup drops counters whose last check is older than the validity period. Nothing in this class
 * calls cleanup, so callers must run it for counters to be dropped.
 */
package uk.co.alrotro.wtm.velocity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * Limits how fast each client may connect and act. A client that goes past its
 * limit within {@link Settings#VELOCITY_PERIOD} is refused for
 * {@link Settings#VELOCITY_PENALTY_PERIOD}.
 */
public class VelocityController {
    private static final Logger log = Logger.getLogger(VelocityController.class.getName());
    private static final VelocityController instance = new VelocityController();

    /**
     * The anonymous subclass fixes the name used in messages and takes its limit from the
     * connections-per-IP setting each time max() is called.
     */
    private final RateEnforcer connectionRateEnforcer = new RateEnforcer("connections") {
        @Override
        int max() {
            return Settings.VELOCITY_MAX_CONNECTIONS_PER_IP;
        }
    };
    private final RateEnforcer actionRateEnforcer = new RateEnforcer("actions") {
        @Override
        int max() {
            return Settings.VELOCITY_MAX_ACTIONS_PER_IP;
        }
    };

    private VelocityController() {
    }

    public static VelocityController getInstance() {
        return instance;
    }

    public RateEnforcer getConnectionRateEnforcer() {
        return connectionRateEnforcer;
    }

    public RateEnforcer getActionRateEnforcer() {
        return actionRateEnforcer;
    }

    /**
     * Forgets clients not seen for {@link Settings#VELOCITY_DATA_VALIDITY_PERIOD}.
     */
    public void cleanup() {
        connectionRateEnforcer.cleanup();
        actionRateEnforcer.cleanup();
    }

    /**
     * Counts one kind of event per client in fixed periods.
     */
    public abstract static class RateEnforcer {
        private final String name;
        private final Map<String, Velocity> clients = new ConcurrentHashMap<String, Velocity>();

        private RateEnforcer(String name) {
            this.name = name;
        }

        /** The most events a client may have in one period. */
        abstract int max();

        /**
         * Counts one event for the client.
         *
         * @throws VelocityExceededException if the client is past its limit or still serving a penalty
         */
        public void checkVelocity(String client) throws VelocityExceededException {
            Velocity velocity;
            // The map lock makes the get-then-put one step, so two first checks from the same
            // client share one Velocity rather than each putting its own.
            synchronized (clients) {
                velocity = clients.get(client);
                if (velocity == null) {
                    velocity = new Velocity();
                    clients.put(client, velocity);
                }
            }
            long now = System.currentTimeMillis();
            // Locking the client's own counter lets checks for different clients run in parallel,
            // while two checks from one client see each other's count.
            synchronized (velocity) {
                // lastSeen moves even on refused checks, so a client that keeps trying during its
                // penalty stays in the map through cleanup.
                velocity.lastSeen = now;
                // During a penalty the event is refused without being counted.
                if (now < velocity.penaltyEnd) {
                    throw new VelocityExceededException("Too many " + name + " from " + client + ", wait " + (velocity.penaltyEnd - now) + "ms");
                }
                // A new Velocity has periodStart 0, so its first check opens a period at now. With
                // a 1000 ms period, checks at 0, 500 and 999 ms share one count, and a check at
                // 1000 ms starts a fresh count of 1.
                if (now - velocity.periodStart >= Settings.VELOCITY_PERIOD) {
                    velocity.periodStart = now;
                    velocity.count = 0;
                }
                velocity.count++;
                // Only counts above max() trigger: with max 3, the third event in a period passes,
                // and the fourth sets penaltyEnd and throws.
                if (velocity.count > max()) {
                    velocity.penaltyEnd = now + Settings.VELOCITY_PENALTY_PERIOD;
                    log.warning("Velocity exceeded: " + velocity.count + " " + name + " from " + client);
                    throw new VelocityExceededException("Too many " + name + " from " + client);
                }
            }
        }

        private void cleanup() {
            // Counters whose last check came before now minus the validity period are removed
            // through the iterator of the ConcurrentHashMap's values view, which allows removal
            // while other threads put.
            long expired = System.currentTimeMillis() - Settings.VELOCITY_DATA_VALIDITY_PERIOD;
            Iterator<Velocity> i = clients.values().iterator();
            while (i.hasNext()) {
                if (i.next().lastSeen < expired) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Per-client state guarded by its own monitor in checkVelocity; zero fields mean that no
     * period has been opened and no penalty has been set.
     */
    private static class Velocity {
        long periodStart;
        long penaltyEnd;
        long lastSeen;
        int count;
    }
}
