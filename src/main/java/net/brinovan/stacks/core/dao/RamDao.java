/*
 * Keeps Storable objects in memory, keyed by id, and copies them both ways: reads return copies
 * and writes store copies, so callers never hold the stored instances. Local writes through set
 * and remove stamp metadata, raise versions, update the removal log and lastUpdateTime, then
 * notify monitors. The sync methods import remote state as given, without touching metadata.
 * setConfiguration must be called before set, remove or any event is fired, because all of them
 * use config. Subclasses hook in through the two cleanup methods.
 */
package net.brinovan.stacks.core.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.RemovedStorable;
import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class RamDao<T extends Storable> implements Dao<T> {

    /**
     * Transient, so serialization skips it; it has to be supplied again through setConfiguration
     * before use.
     */
    protected transient Configuration config;
    /**
     * Time of the newest change this store knows of: set and remove write the current time, and
     * sync only ever raises it to an imported modified or removal time.
     */
    protected long lastUpdateTime;
    /**
     * Id to stored copy; every access in this class locks on the map itself.
     */
    protected Map<String, T> storage = new HashMap<String, T>();

    /**
     * A synchronized set, but fireUpdateEvents still locks it explicitly, because iterating needs
     * the lock held for the whole loop.
     */
    private transient Set<UpdateMonitor> monitors = Collections.synchronizedSet(new HashSet<UpdateMonitor>());

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Set<UpdateMonitor> getUpdateMonitors() {
        return monitors;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns a list of copies
     */
    @Override
    public List<T> list() {
        // Copies are taken under the lock, but the sort runs outside it on the private list.
        List<T> list = new ArrayList<T>();
        synchronized (storage) {
            for (Map.Entry<String, T> entry : storage.entrySet()) {
                T s = (T) entry.getValue().copy();
                list.add(s);
            }
        }
        
        try {
            // Orders newest created first: items created at 100 and 200 come out as 200, 100.
            Collections.sort(list, new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    return Long.compare(o2.created, o1.created);
                }
            });
        } catch (IllegalArgumentException ex) {
            // If sorting fails, the error is printed and the list is returned in map order.
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * returns a copy
     */
    @Override
    public T get(String id) throws ObjectNotFoundException {
        synchronized (storage) {
            T item = storage.get(id);
            if (item != null) {
                return (T) item.copy();
            }
        }
        throw new ObjectNotFoundException(id);
    }

    /**
     * Stores a copy
     */
    @Override
    public T set(T item) {
        // Fills in id and created for new items and refreshes modified on the caller's object
        // before it is copied, so the stored copy carries the same metadata.
        configureMetaData(item);
        T clone = (T) item.copy();
        synchronized (storage) {
            // For a new id the caller's version is kept; replacing one bumps it, e.g. stored
            // version 3 makes both the stored copy and the returned item version 4.
            T previous = storage.put(clone.id, clone);
            if (previous != null) {
                clone.version = previous.version + 1;
                item.version = clone.version;
            }
        }
        lastUpdateTime = config.getTime();

        // A null time deletes any removal record, so an id that is written again no longer counts
        // as deleted.
        config.getDataAccess().getRemovalLog().setRemoved(item.id, null);

        // The event carries the caller's item, not the stored copy.
        fireUpdateEvents(new UpdateEvent(item, UpdateEvent.UpdateType.UPDATE));

        return item;
    }

    public T remove(String id) throws ObjectNotFoundException {
        T removed;
        synchronized (storage) {
            removed = storage.remove(id);
        }
        // An unknown id throws before any cleanup, time update or event.
        if (removed == null) {
            throw new ObjectNotFoundException(id);
        }
        // Runs after the entry has left the map; here it does nothing, and subclasses override it.
        cleanup(removed);
        lastUpdateTime = config.getTime();

        // Logs the removal time so getUpdates on the removal log can hand the deletion to peers.
        config.getDataAccess().getRemovalLog().setRemoved(id, config.getTime());

        fireUpdateEvents(new UpdateEvent(removed, UpdateEvent.UpdateType.REMOVED));

        return removed;
    }

    void cleanup(T m) {
    }
    
    /**
     * Bulk hook called by setInception with everything it dropped; does nothing here.
     */
    void cleanup(List<T> list, boolean removeReferences) {
        
    }

    /**
     * Sync means the object is imported as is without updating the metadata
     */
    T sync(T item) {
        // An import wins if the id is new or its version is at least the stored one: with stored
        // version 5, version 5 overwrites and version 4 is ignored.
        boolean synced = false;
        synchronized (storage) {
            T stored = storage.get(item.id);
            if (stored == null || item.version >= stored.version) {
                storage.put(item.id, (T) item.copy());
                
                // Check if this update is newer
                if (item.modified > lastUpdateTime) {
                    lastUpdateTime = item.modified;
                }
                
                synced = true;
            }
        }
        // SYNCED is fired only when the item was stored, and it carries the caller's object.
        if (synced) {
            fireUpdateEvents(new UpdateEvent(item, UpdateEvent.UpdateType.SYNCED));
        }
        return item;
    }

    boolean sync(RemovedStorable removed) {
        try {
            // get throws for an unknown id, which lands in the catch and returns false.
            T stored = get(removed.id);

            // A removal wins if it is no older than the last change: removal time 1000 against
            // modified 1000 deletes the item.
            if (removed.time >= stored.modified) {
                synchronized (storage) {
                    T item = storage.remove(removed.id);
                    cleanup(item);
                    if (removed.time > lastUpdateTime) {
                        lastUpdateTime = removed.time;
                    }
                    if (item != null) {
                        // True tells RemovalLog that this store held the id, so it stops asking
                        // the other stores. No event is fired for a synced removal.
                        return true;
                    }
                }
            }
        } catch (ObjectNotFoundException ex) {
            // It's not here already
        }
        return false;
    }

    /**
     * Keeps the copies of items whose updatedSince test passes for the given time.
     */
    List<T> getUpdates(long since) {
        List<T> changed = new LinkedList<T>();
        synchronized (storage) {
            for (T s : storage.values()) {
                if (s.updatedSince(since)) {
                    changed.add((T) s.copy());
                }
            }
            return changed;
        }
    }

    /**
     * A new item gets an id made of the class prefix and a random UUID, e.g. "screen-" plus a
     * UUID, and its created time; modified is refreshed on every call.
     */
    protected void configureMetaData(T item) {
        if (item.id == null) {
            String prefix = getIdPrefix(item.getClass());
            item.id = prefix + "-" + UUID.randomUUID();
            item.created = config.getTime();
        }
        item.modified = config.getTime();
    }

    protected String getIdPrefix(Class<? extends Storable> clazz) {
        return clazz.getSimpleName().toLowerCase();
    }

    public void setInception(long inception) {
        // Works on a snapshot of the values, so removing from storage does not disturb the loop.
        List<T> list = new LinkedList<T>();
        synchronized (storage) {
            list.addAll(storage.values());
        }
        
        List<T> removed = new LinkedList<T>();
        for(T s : list) {
            // Drops items last modified strictly before the inception time; lastUpdateTime and the
            // removal log are left as they are.
            if (s.modified < inception) {
                synchronized (storage) {
                    storage.remove(s.id);
                }
                removed.add(s);
            }
        }
        
        cleanup(removed, false);
    }



    RamDao<T> copy() {
        // Copies only the stored items; the new store has no configuration, no monitors and a
        // lastUpdateTime of zero.
        return copyTo(new RamDao<T>());
    }

    RamDao<T> copyTo(RamDao<T> clone) {
        synchronized (storage) {
            for (Map.Entry<String, T> e : storage.entrySet()) {
                clone.storage.put(e.getKey(), (T) e.getValue().copy());
            }
            return clone;
        }
    }



    /**
     * Each monitor gets its own task on the concurrent executor, so the writer never waits for a
     * monitor. The lock on the set is held only while the tasks are submitted.
     */
    protected void fireUpdateEvents(final UpdateEvent event) {
        synchronized (monitors) {
            for (final UpdateMonitor monitor : monitors) {
                config.getConcurrentExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        monitor.update(event);
                    }
                });
            }
        }
    }

}
