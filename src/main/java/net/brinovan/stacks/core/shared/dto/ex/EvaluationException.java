package net.brinovan.stacks.core.shared.dto.ex;

import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;

/**
 * Exception thrown if a sequence cannot be evaluated.
 * 
 */
public class EvaluationException extends Exception {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The last item reached while evaluating. */
   private EvaluatedItem item;


   /**
    * Create a new EvaluationException
    */
   public EvaluationException() {
   }


   /**
    * Create a new EvaluationException
    * 
    * @param message
    *            the explanation for the exception
    */
   public EvaluationException(String message) {
      // No constructor takes a cause, so the original exception is not chained.
      super(message);
   }


   /**
    * Set the item where this exception occurred
    * 
    * @param item
    *            the last item we were evaluating when this happened
    */
   public void setItem(EvaluatedItem item) {
      // No constructor sets the item, so it stays null until a caller sets it here.
      this.item = item;
   }


   /**
    * Get the last item we reached in the evaluation when the exception was thrown
    * 
    * @return EvaluatedItem the last item we reached in the evaluation when the exception was thrown
    */
   public EvaluatedItem getItem() {
      // May be null if setItem was never called.
      return this.item;
   }

}
