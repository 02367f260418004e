package net.brinovan.stacks.core.engine;

import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;

/**
 * Multiple implementations (i.e. Stacks, MediaRSS) share this execute method with the 
 * assumption that each implementation does the same thing, retrieve a media item
 * based on the player state.
 *
 */
public interface Engine {

    /**
     * The point has already been popped off the state. The returned state holds the next item to
     * play.
     */
    PlayerState execute(PlayerState state, Sequence sequence, SequencePoint point, EngineMonitor monitor) throws Exception;

}
