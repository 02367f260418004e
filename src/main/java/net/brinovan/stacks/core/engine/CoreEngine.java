/*
 * Advances playback by one step. It pops the current sequence point, loads that point's sequence,
 * and detects when play has come back round to the first sequence. In that case it counts a new
 * loop and restarts. It then hands the step to MediaRssEngine or StacksEngine according to the
 * sequence type, passing itself so that an engine can call execute again to continue an enclosing
 * sequence. Evaluation and not-found errors pass through unchanged, and any other exception is
 * logged and wrapped.
 */
package net.brinovan.stacks.core.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

/**
 * Hands the execution of a sequence to the engine matching its type
 * (i.e. Stacks, MediaRSS).
 *
 */
public class CoreEngine {

   private final static Logger log = Logger.getLogger(CoreEngine.class.getName());

   private Configuration config;
   private ConditionEvaluator evaluator;

   public CoreEngine(Configuration config, ConditionEvaluator evaluator) {
       this.config = config;
       this.evaluator = evaluator;
   }
    
   /** Deterministically move through a sequence to the next item to play.
     */
    public PlayerState execute(PlayerState state) throws EvaluationException, ObjectNotFoundException {
        // Same step with no monitor, so no started or finished callbacks are made.
        return execute(state, null);
    }

    
    public PlayerState execute(PlayerState state, EngineMonitor monitor) throws EvaluationException, ObjectNotFoundException {
       try {
           // The state must hold at least one point; the popped point is pushed back by the engine
           // (MediaRssEngine pushes it with stackNum advanced).
           SequencePoint point = state.popPoint();
           log.finest("Sequence point: " + point);
           Sequence sequence = config.getDataAccess().getSequenceDao().get(point.sequenceId);

           // If the first remaining point names the popped sequence, play has returned to it. The
           // loop number goes up, every point is cleared and the popped point restarts at stack 0.
           // Callers such as Simulator stop once currentLoopNum leaves 0.
           if ( state.getPoints().size() > 0 ) {
           		SequencePoint first = state.getPoints().get(0);
           		if ( first.sequenceId.equals(point.sequenceId) ) {
           			// another loop!
           			log.finest("Returned to first sequence.");
           			state.currentLoopNum++;
           			state.getPoints().clear();
           			point.stackNum = 0;
           		}
           }
           PlayerState nextState;

           // Only the MEDIA_RSS type goes to MediaRssEngine; every other type, null included, goes
           // to StacksEngine.
           if ( Sequence.SEQUENCE_TYPE_MEDIA_RSS.equals(sequence.type) ) {
        	   MediaRssEngine mediaRssEngine = new MediaRssEngine(this);
        	   nextState = mediaRssEngine.execute(state, sequence, point, monitor);
           } else {
        	   StacksEngine stacksEngine = new StacksEngine(this, evaluator);
        	   nextState = stacksEngine.execute(state, sequence, point, monitor);
           }
           return nextState;
       } catch ( EvaluationException ex ) {
    	 throw ex;
       } catch (ObjectNotFoundException ex) {
           throw ex;
       } catch ( Exception ex ) {
    	  log.log(Level.WARNING, "Exception during core engine execution", ex);
          throw new EvaluationException(ex.getMessage());
       }
    }

    public Configuration getConfig() {
        return config;
    }

}
