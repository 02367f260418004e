package uk.co.alrotro.wtm.http.api;

public class ThreadInfo {

    public String threadName;
    public Thread.State state;
    //Classname, filename, method, linenumber
    public StackTraceElement[] stackTrace;
    
}
