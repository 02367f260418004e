/*
 * Stores Screen objects on top of RamDao. The list puts screens active most recently first and
 * moves the local screen to the top. set requires an id, fills in a missing created time, checks
 * the local screen's licence key and never lets lastActive go backwards, and sync applies the same
 * lastActive rule. updateWithoutVersionIncrement stores without raising the version, and
 * removeSequence clears a deleted sequence from every screen showing it.
 */
package net.brinovan.stacks.core.dao;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.brinovan.stacks.core.security.licence.KeyVerifier;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class ScreenRamDao extends RamDao<Screen> {

    @Override
    public List<Screen> list() {
        List<Screen> list = super.list();
        Collections.sort(list, new Comparator<Screen>() {
            @Override
            public int compare(Screen s1, Screen s2) {
                // A null lastActive sorts first, then the most recent: null, 300 and 500 sort as
                // null, 500, 300.
                return s1.lastActive == null && s2.lastActive == null
                        ? 0
                        : (s1.lastActive == null && s2.lastActive != null
                                ? -1
                                : (s2.lastActive == null && s1.lastActive != null
                                        ? 1
                                        : s2.lastActive.compareTo(s1.lastActive)));
            }
        });

        // Move local screen to the top
        if (config != null) {
            Screen localScreen = config.getLocalScreen();
            if (localScreen != null) {
                // remove first if found
                Iterator<Screen> i = list.iterator();
                while (i.hasNext()) {
                    // Drops the stored entry with the local id, so the screen appears only once,
                    // at index 0.
                    if (i.next().id.equals(localScreen.id)) {
                        i.remove();
                    }
                }
                list.add(0, localScreen);
            }
        }
        return list;
    }

    @Override
    public Screen set(Screen s) {

        if (s.id == null) {
            // Screens must arrive with an id, so RamDao never generates one for them.
            throw new IllegalArgumentException("A screen ID is required");
        }

        // A created time of 1,000,000 or less counts as unset, so 0 is replaced by the current
        // time.
        if (s.created <= 1000000) {
            s.created = config.getTime();
        }

        // Verify the licence key of the local screen
        if (s.licenceKey != null && s.licenceKey.trim().length() > 0 && s.id.equals(config.getLocalScreen().id)) {
            try {
                KeyVerifier keyVerify = new KeyVerifier();
                keyVerify.verify(s.id, s.licenceKey);
            } catch (Exception e) {
                // stop trying to propogate an invalid licence
                s.licenceKey = null;
            }
        }

        // Don't allow last active times to decrease
        try {
            Screen storedScreen = get(s.id);
            // Keeps the larger lastActive: stored 900 and incoming 800 give 900, and an incoming
            // null takes the stored value.
            if (s.lastActive == null || storedScreen.lastActive != null && storedScreen.lastActive > s.lastActive) {
                s.lastActive = storedScreen.lastActive;
            }
        } catch (ObjectNotFoundException e) {
        }

        return super.set(s);
    }
    
    /**
     * Stores a copy directly: the version stays the same, and lastUpdateTime and the removal log
     * are left alone. It still fires UPDATE, so monitors see the change.
     */
    public Screen updateWithoutVersionIncrement(Screen s) {

        if (s.id == null) {
            throw new IllegalArgumentException("A screen ID is required");
        }

        if (s.created <= 1000000) {
            s.created = config.getTime();
        }

        configureMetaData(s);

        synchronized (storage) {
            storage.put(s.id, s.copy());
        }

        fireUpdateEvents(new UpdateEvent(s, UpdateEvent.UpdateType.UPDATE));

        return s;
    }

    @Override
    Screen sync(Screen s) {
        // Don't allow last active times to decrease
        try {
            Screen storedScreen = get(s.id);
            // The same never-backwards rule as in set, applied before a peer's screen is imported.
            if (s.lastActive == null || storedScreen.lastActive != null && storedScreen.lastActive > s.lastActive) {
                s.lastActive = storedScreen.lastActive;
            }
        } catch (ObjectNotFoundException e) {
        }
        return super.sync(s);
    }

    @Override
    public ScreenRamDao copy() {
        return (ScreenRamDao) copyTo(new ScreenRamDao());
    }

    /**
     * Clears the sequence from any screen that is set to display it.
     */
    void removeSequence(String sequenceId) {
        // Works on copies from list and saves each changed screen through set, which raises its
        // version and fires events.
        List<Screen> screens = list();

        for (Screen screen : screens) {
            // Was this sequence set to be played?
            if (screen.displayId != null && screen.displayId.equals(sequenceId)) {
                screen.displayId = null;
                set(screen);
            }
        }
    }

    public void clearCommands() {
        // Changes the stored objects in place without taking the storage lock, with no version
        // change, no event and no new lastUpdateTime.
        Iterator<Screen> i = storage.values().iterator();
        while(i.hasNext()) {
            Screen s = i.next();
            s.command = null;
        }
    }
}
