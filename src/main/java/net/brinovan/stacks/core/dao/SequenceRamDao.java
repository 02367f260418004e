/*
 * Stores Sequence objects on top of RamDao. get follows baseSequenceId to attach each base
 * sequence, and set clears the attached base so that only its id is stored. Removing a sequence
 * drops its RSS feed from the feed cache and clears it from screens showing it. removeMedia strips
 * a deleted media item from every sequence.
 */
package net.brinovan.stacks.core.dao;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.brinovan.stacks.core.engine.CoreEngine;
import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.SequenceMetadata;
import net.brinovan.stacks.core.shared.dto.Stack;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class SequenceRamDao extends RamDao<Sequence> {

    /**
     * Logs under the CoreEngine logger name, not this class's name.
     */
    private static final Logger log = Logger.getLogger(CoreEngine.class.getName());

    /**
     * Built from list, so the order is newest created first.
     */
    public List<SequenceMetadata> listMetadata() {
        List<SequenceMetadata> refs = new LinkedList<SequenceMetadata>();
        for (Sequence m : list()) {
            SequenceMetadata ref = new SequenceMetadata();
            ref.id = m.id;
            ref.label = m.label;
            ref.type = m.type;
            refs.add(ref);
        }
        return refs;
    }

    @Override
    public Sequence get(String id) throws ObjectNotFoundException {
        Sequence seq = super.get(id);
        if (seq.baseSequenceId != null) {
            // Recursive: every base in the chain is fetched as a fresh copy, and an unknown base
            // id throws ObjectNotFoundException.
            seq.base = get(seq.baseSequenceId);
        }
        return seq;
    }

    @Override
    public Sequence set(Sequence item) {
        // Clears base on the caller's object too, so the stored copy keeps only baseSequenceId.
        item.base = null;
        return super.set(item);
    }

    @Override
    void cleanup(Sequence seq) {
        if (seq.mediaRssSource != null) {
            config.getDataAccess().getRssDao().remove(seq.mediaRssSource);
        }
        // Called after the sequence has left the map, so screens stop displaying it.
        config.getDataAccess().getScreenDao().removeSequence(seq.id);
    }
    
    @Override
    public SequenceRamDao copy() {
        return (SequenceRamDao) copyTo(new SequenceRamDao());
    }

    void removeMedia(String mediaId) {
        // Loop through all the sequences
        List<Sequence> seqs = list();
        for (Sequence seq : seqs) {
            boolean mediaRemoved = false;

            // Works on copies from list; changes are kept only through the set below.
            Iterator<Stack> stackIterator = seq.getStacks().iterator();
            while (stackIterator.hasNext()) {
                Stack stack = stackIterator.next();
                Iterator<Item> itemIterator = stack.getItems().iterator();
                while (itemIterator.hasNext()) {
                    Item item = itemIterator.next();
                    if (mediaId.equals(item.displayId)) {
                        log.finer("Removing " + mediaId + " from " + seq.id);
                        mediaRemoved = true;
                        itemIterator.remove();
                    }
                }
                // Removes any stack left with no items, but the sequence is saved only if a
                // matching item was removed.
                if (stack.getItems().size() == 0) {
                    log.finer("Removing stack because it contains no items");
                    stackIterator.remove();
                }

            }

            // If it changed, save
            if (mediaRemoved) {
                set(seq);
            }
        }
    }
}
