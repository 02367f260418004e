/*
 * Walks the stacks of a sequence from a saved SequencePoint and tests each item's condition
 * against data merged from the sequence, the item's target and the player state. The first item
 * that passes and names a media either records that media as the current display and returns, or,
 * when it names a sequence, pushes a branch point and hands control to the CoreEngine. When the
 * stacks run out, control returns through the CoreEngine if a point is still on the state's stack.
 * Otherwise the next loop starts, and only one wrap back to stack zero is allowed. Before either
 * hand-off, the resume point is pushed onto the PlayerState.
 */
package net.brinovan.stacks.core.engine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.engine.support.Time;
import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class StacksEngine implements Engine {
    private static final Logger log = Logger.getLogger(StacksEngine.class.getName());
    private CoreEngine coreEngine;
    private ConditionEvaluator evaluator;

    public StacksEngine(CoreEngine coreEngine, ConditionEvaluator evaluator) {
        this.coreEngine = coreEngine;
        this.evaluator = evaluator;
    }

    private Configuration getConfig() {
        return coreEngine.getConfig();
    }

    @Override
    public PlayerState execute(PlayerState state, Sequence sequence, SequencePoint point, EngineMonitor monitor) throws Exception {
        int stackCount = sequence.getStackCount();
        int stackNum = point.stackNum;

        // allows one restart from the first stack before giving up
        boolean fullCycle = false;

        // Trace with 3 stacks, a start at stack 2 and no passing item. Stack 2 runs out and loop 1
        // begins at stack 0 with fullCycle set. Stacks 0 to 2 then run out again, so the loop
        // number rises a second time and the state returns with no current item or media.
        while (true) {
            if (stackNum >= stackCount) {
                log.finer(point.sequenceId + " completed, stackNum: " + stackNum);
                // The point is only peeked, not popped, so it stays on the stack for the
                // CoreEngine to read.
                SequencePoint returnPoint = state.peekPoint();
                if (returnPoint != null) {
                    state = coreEngine.execute(state, monitor);
                    return state;
                }

                log.finer("Starting next loop");
                // Clearing the current item and media means a return from this branch does not
                // report the media from the previous loop.
                ++state.currentLoopNum;
                stackNum = 0;
                state.currentItem = null;
                state.currentMedia = null;

                if (fullCycle)
                    return state;
                fullCycle = true;
            }

            // The sequence's own items come first and then the base items, and itemNum counts
            // through both lists together.
            List<Item> fullStackItems = new LinkedList<Item>();
            fullStackItems.addAll(sequence.getStackItems(stackNum));
            fullStackItems.addAll(sequence.getBaseStackItems(stackNum));

            int itemNum = 0;
            for ( Item item : fullStackItems ) {
                EvaluatedItem ev = new EvaluatedItem();
                ev.sequenceId = sequence.id;
                ev.stackNum = stackNum;
                ev.itemNum = itemNum;
                ev.item = item;

                Media resultMedia = null;
                Sequence resultSequence = null;
                EvaluationException exception = null;

                if (monitor != null)
                    monitor.started(state, ev);

                try {
                    // Later putAll calls overwrite earlier keys. Player state wins over the
                    // target's data, which wins over sequence data, then base data, then the
                    // loopNum string.
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("loopNum", String.valueOf(state.currentLoopNum));
                    data.putAll(sequence.getBaseData());
                    data.putAll(sequence.getData());

                    // The prefix of displayId chooses which DAO is queried. Any other prefix
                    // leaves both results null, so even a passing item has nothing to show or
                    // branch to and the loop moves on.
                    if (item.displayId.startsWith("media-")) {
                        resultMedia = getConfig().getDataAccess().getMediaDao().get(item.displayId);
                        data.putAll(resultMedia.getData());
                    } else if (item.displayId.startsWith("sequence-")) {
                        resultSequence = getConfig().getDataAccess().getSequenceDao().get(item.displayId);
                        data.putAll(resultSequence.getData());
                    }
                    data.putAll(state.getData());

                    ev.result = evaluate(ev, data);

                } catch ( ObjectNotFoundException e ) {
                    // A missing target is only logged. evaluate is never reached, so this call
                    // leaves ev.result unset and no exception is raised.
                    log.warning(item.displayId + " not found");
                } catch ( EvaluationException ex ) {
                    exception = ex;
                }

                // finished is called before any rethrow, so the monitor sees every item it was
                // told had started.
                if (monitor != null)
                    monitor.finished(state, ev);

                if (exception != null) {
                    exception.setItem(ev);
                    throw exception;
                }

                if (ev.result) {
                    // The caller's point is changed so that resuming continues at the next stack,
                    // not the one that just matched.
                    point.stackNum = stackNum+1;
                    state.pushPoint(point);

                    if (resultMedia != null) {
                        log.finer("Display media: " + item.displayId);
                        state.currentSequence = sequence;
                        state.currentItem = item;
                        state.currentMedia = resultMedia;
                        return state;
                    }

                    if (resultSequence != null) {
                        log.finer("Branch to: " + item.displayId);

                        // The branch point is pushed after the resume point, so it sits above it
                        // on the state's stack.
                        SequencePoint branchPoint = new SequencePoint();
                        branchPoint.sequenceId = item.displayId;
                        branchPoint.stackNum = 0;
                        state.pushPoint(branchPoint);

                        state = coreEngine.execute(state, monitor);
                        return state;
                    }
                }

                ++itemNum;
            }

            ++stackNum;
        }
    }

    /**
     * An item with no condition always passes, and the evaluator is called only for a non-null
     * condition.
     */
    private boolean evaluate(EvaluatedItem ev, Map<String, Object> data) throws EvaluationException {
        boolean result;
        if (ev.item.condition == null)
            result = true;
        else {
            // A Time built from the merged data is stored under "time" and replaces any "time"
            // value that came from the data maps.
            data.put("time", new Time(data));
            result = evaluator.evaluate(ev.item.condition, data);
        }
        return result;
    }
}
