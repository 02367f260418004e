/*
 * Captures an exception as plain public fields for JSON output: the time it was built, the
 * message, the class name and the printed stack trace.
 */
package uk.co.alrotro.wtm.http.api;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public long time;
    public String message;
    public String exceptionType;
    public String stackTrace;
    
    public ErrorResponse() {
        super();
    }
    
    public ErrorResponse(Throwable t) {
        time = System.currentTimeMillis();
        message = t.getMessage();
        exceptionType = t.getClass().getName();
        stackTrace = getStackTraceString(t);
    }
    
    /**
     * Returns the text that printStackTrace would print, including any cause chain, by writing it
     * into a StringWriter.
     */
    public static String getStackTraceString(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }
    
}
