/*
 * Records deleted ids with their deletion times so that removals can be passed between peers,
 * keeping the records in insertion order. RamDao adds a record on remove and clears it on set. A
 * removal from a peer is applied to the media, composite, sequence and screen stores in turn, and
 * is then logged. getUpdates supplies removals newer than a given time, and setInception prunes
 * records at or before the inception time.
 */
package net.brinovan.stacks.core.dao;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.RemovedStorable;

public class RemovalLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it has to be set again after deserialization; sync reaches the data stores
     * through it.
     */
    protected transient Configuration config;

    protected Map<String, RemovedStorable> removed = new LinkedHashMap<String, RemovedStorable>();

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * A non-null time replaces any earlier record for the id. Null means the id is live again, and
     * its record is dropped.
     */
    public void setRemoved(String id, Long time) {
        synchronized (removed) {
            if (time != null) {
                RemovedStorable zombie = new RemovedStorable();
                zombie.id = id;
                zombie.time = time;
                removed.put(id, zombie);
            } else {
                removed.remove(id);
            }
        }
    }

    /**
     * For synchronisation this will forcibly remove the entry because it assumes that the foreign system has checked if the 
     * storable should be removed
     */
    public void sync(RemovedStorable s, long timeOffset) {
        
        // Moves the peer's time onto the local clock and changes the passed object itself: time
        // 5000 with offset 200 becomes 5200.
        s.time += timeOffset;
        
        boolean gone = false;

        // Stops at the first store that actually held and removed the id; the result from the
        // screen store, asked last, is not needed.
        if (!gone) {
            gone = config.getDataAccess().getMediaDao().sync(s);
        }
        if (!gone) {
            gone = config.getDataAccess().getCompositeDao().sync(s);
        }
        if (!gone) {
            gone = config.getDataAccess().getSequenceDao().sync(s);
        }
        if (!gone) {
            config.getDataAccess().getScreenDao().sync(s);
        }


        // Recorded even when no store held the id, so the removal can still be handed on through
        // getUpdates.
        removed.put(s.id, s);
    }

    public List<RemovedStorable> getUpdates(long since) {
        List<RemovedStorable> changed = new LinkedList<RemovedStorable>();
        synchronized (removed) {
            for (RemovedStorable s : removed.values()) {
                // Strictly newer than since; callers get clones, not the logged records.
                if (s.time > since) {
                    changed.add(s.clone());
                }
            }
            return changed;
        }
    }

    public RemovalLog copy() {
        return copyTo(new RemovalLog());
    }

    protected RemovalLog copyTo(RemovalLog clone) {
        synchronized (removed) {
            for (Map.Entry<String, RemovedStorable> e : removed.entrySet()) {
                clone.removed.put(e.getKey(), e.getValue().clone());
            }
            return clone;
        }
    }

    public void setInception(long inception) {
        synchronized (removed) {
            // Loops over a copy of the keys, so entries can be taken out of the map inside the
            // loop.
            Iterator<String> i = new LinkedList<String>(removed.keySet()).iterator();
            while (i.hasNext()) {
                RemovedStorable s = removed.get(i.next());
                // Inclusive: with inception 1000, a record at 1000 is dropped.
                if (s.time <= inception) {
                    removed.remove(s.id);
                }
            }

        }
    }

    public void clear() {
        removed.clear();
    }
}
