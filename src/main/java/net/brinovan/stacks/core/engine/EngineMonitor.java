package net.brinovan.stacks.core.engine;

import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;

/**
 * Called around the evaluation of each item. The Simulator records finished items only during the
 * first loop.
 */
public interface EngineMonitor {

    /** Engine evaluation has finished on media item..
     *
     * @param state the PlayerState object
     * @param item the evaluated item object
     */
    void finished(PlayerState state, EvaluatedItem item);

    /** Engine has begun an evaluation on a media item.
     *
     * @param state the PlayerState object
     * @param item the evaluated item object
     */
    void started(PlayerState state, EvaluatedItem item);

}
