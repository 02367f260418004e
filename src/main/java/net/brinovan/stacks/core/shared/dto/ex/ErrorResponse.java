package net.brinovan.stacks.core.shared.dto.ex;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An error message describing a thrown exception
 * 
 */
public class ErrorResponse implements Serializable {
   /** The serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The time the error occurred */
   public long time;

   /** The message describing the error */
   public String message;

   /** The type of exception that was thrown */
   public String exceptionType;

   /** The stack-trace of the thrown exception */
   public String stackTrace;


   /**
    * Create a new empty ErrorResponse
    */
   public ErrorResponse() {
   }


   /**
    * Create a new ErrorResponse from an exception
    * 
    * @param throwable
    *            the error
    */
   public ErrorResponse(Throwable throwable) {
      // Throws NullPointerException if throwable is null, since its message and class are read
      // below.
      super();
      this.time = System.currentTimeMillis();
      // Can be null when the exception was built without a message.
      this.message = throwable.getMessage();
      // Fully qualified class name, for example "java.lang.IllegalStateException".
      this.exceptionType = throwable.getClass().getName();
      this.stackTrace = getStackTraceString(throwable);
   }


   /**
    * Convert the given exception stack-trace into a text string
    * 
    * @param throwable
    *            the exception giving the stacktrace
    * @return String the stack-trace as a multiline string
    */
   public static String getStackTraceString(Throwable throwable) {
      Writer writer = new StringWriter();
      PrintWriter printWriter = new PrintWriter(writer);
      // Captures the same text printed to stderr, including any causes. PrintWriter writes
      // straight through to the StringWriter, so no flush is needed before reading it.
      throwable.printStackTrace(printWriter);
      return writer.toString();
   }

}
