package net.brinovan.stacks.core.shared.dto.ex;

/**
 * Exception thrown when an object cannot be found.
 * 
 */
public class ObjectNotFoundException extends Exception {
   /** The serial version unique id */
   private static final long serialVersionUID = 1L;


   /**
    * Create a new ObjectNotFoundException with a null message
    */
   public ObjectNotFoundException() {
   }


   /**
    * Create a new ObjectNotFoundException with the given message
    * 
    * @param id
    *            the id of the object that was not found
    */
   public ObjectNotFoundException(String id) {
      // The id becomes the exception message, so getMessage returns the missing id.
      super(id);
   }

}
