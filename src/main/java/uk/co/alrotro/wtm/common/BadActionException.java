package uk.co.alrotro.wtm.common;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Holds an IOException and a trigger that was being processsed when error
 * occurred.
 * 
 */
public class BadActionException extends IOException
{
   private static final long serialVersionUID = 1L;
   /**
    * Null unless the code handling the failure assigns it.
    */
   public Pattern trigger;

   public BadActionException(final String message)
   {
      super(message);
   }

   public BadActionException(final String message, final Throwable cause)
   {
      // The cause is attached after construction, since IOException(String) takes no cause.
      super(message);
      this.initCause(cause);
   }
}
