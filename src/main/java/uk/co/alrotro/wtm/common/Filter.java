package uk.co.alrotro.wtm.common;

import java.io.IOException;
import java.net.Socket;

/**
 * Superclass for all Filter plugins. Generic filter allows pass-through of all
 * data.
 * 
 */
public class Filter extends Action
{
   private static final long serialVersionUID = 1L;

   /**
    * The default does nothing, letting every connection through; subclasses override this.
    */
   public void filterConnection(final Socket socket) throws IOException
   {
   }
}
