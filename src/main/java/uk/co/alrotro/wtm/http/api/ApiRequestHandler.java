/*
 * Answers status API calls with JSON: the process state, a listing of this program's threads with
 * their stack traces (optionally interrupting one), or the recent HTTP requests kept by the HTTP
 * router. handleRequest picks the action from the URI path and builds a plain object. It
 * serializes that object with a shared Jackson mapper and hands the text to HttpStaticText to
 * write as a 200 response. Any failure while building the object, including bad paths and
 * unparsable numbers, becomes an ErrorResponse that is sent the same way.
 */
package uk.co.alrotro.wtm.http.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import uk.co.alrotro.wtm.Reloader;
import uk.co.alrotro.wtm.Standard;
import uk.co.alrotro.wtm.TcpProtocolLoader;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;
import uk.co.alrotro.wtm.http.handler.HttpStaticText;
import uk.co.alrotro.wtm.http.router.Router;

public class ApiRequestHandler implements HttpRequestHandler {

    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(ApiRequestHandler.class.getName());
    /**
     * Shared by all requests and configured once in the static block before first use.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    
    static {
        jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // This second call replaces the NON_NULL setting; NON_EMPTY leaves out nulls as well as
        // empty strings and collections.
        jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
        jsonMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        // socket addresses keep their fields in transient holders, so they have no properties
        jsonMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        // the fields of StackTraceElement are closed to reflection since Java 9, its getters are not
        jsonMapper.getSerializationConfig().addMixInAnnotations(StackTraceElement.class, ByGetters.class);
        // Serializes objects through their fields of any visibility and ignores getters, setters
        // and creators, so the public fields of ErrorResponse and ThreadInfo are written as they
        // are.
        jsonMapper.setVisibilityChecker(
                jsonMapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
            );
    }
    
    /**
     * Mix-in that reverses the field-only rule for the class it is attached to, so that class is
     * written through its public getters.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, isGetterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    private static abstract class ByGetters {
    }
    
    public ApiRequestHandler() {
        
    }
    
    @Override
    public void handleRequest(HttpRequest req, InputStream in, OutputStream out) throws Exception {

        Object o = null;
        try {
            
            // The action is the fourth segment after splitting on /, and a leading / makes the
            // first segment empty: "/a/b/thread/wtm-1/interrupt" gives segments[3] "thread", [4]
            // "wtm-1" and [5] "interrupt".
            String[] segments = req.uri.split("/");
            
            if(segments.length < 4) {
                throw new IllegalArgumentException("Invalid Request");
            }
            
            if(segments[3].equals("state")) {
                //return State
                o = Standard.get();            
            } else if(segments[3].equals("thread")) {
                //return Threads
                if(segments.length > 4) {
                    String threadName = URLDecoder.decode(segments[4], "utf8");
                    // Interrupts only when there are exactly six segments and the last one is
                    // interrupt.
                    o = getThreads(threadName, segments.length == 6 && segments[5].equals("interrupt"));
                } else {
                    o = getThreads(null, false);
                }
            } else if(segments[3].equals("request")) {
                //return recent HTTP requests
                if(segments.length <= 4 || !segments[4].equals("http")) {
                    throw new IllegalArgumentException("Invalid Request");
                }
                
                // -1 means no start number, so every stored request passes the action-number
                // filter and the last limit entries are returned.
                long httpActionNum = -1;
                if(segments.length > 5 && segments[5].length() > 0) {
                    httpActionNum = Long.parseLong(segments[5]);
                }
                
                int limit = 50;
                if(segments.length > 6 && segments[6].length() > 0) {
                    limit = Integer.parseInt(segments[6]);
                }
                                
                // Finds the router through the live connection chain, so this needs a request that
                // arrived on a connection handler.
                Reloader reloader = req.connHandler.getConnectionListener().getTrafficManager().getLoader();
                TcpProtocolLoader httpProtocolLoader = (TcpProtocolLoader) reloader.getProtocolLoader("http");
                Router router = (Router) httpProtocolLoader.getRouter();
                
                o = getRequests(router, httpActionNum, limit);
            }
            
        } catch(Throwable t) {
            // Catches Throwable so that even errors produce a JSON answer; the status stays 200
            // and the client reads the error from the body.
            o = new ErrorResponse(t);
        }
        
        StringWriter w = new StringWriter();
        jsonMapper.writeValue(w, o);
        
        Headers headers = new Headers();
        headers.add("Content-Type", "application/json");
        headers.add("X-Millis", String.valueOf(System.currentTimeMillis()));
        
        // only a page of this server's own origin may read the answer
        String origin = req.headers.getFirst("Origin");
        if(origin != null && origin.endsWith("://" + req.headers.getFirst("Host"))) {
            headers.put("Access-Control-Allow-Origin",  req.headers.get("Origin")); 
        }
        
        HttpStaticText delegate = new HttpStaticText(200, w.toString(), headers);
        delegate.handleRequest(req, in, out);
    }
    
    /**
     * Walks up to the root thread group, then enumerates all live threads, doubling the array
     * while enumerate fills it completely, since a full array may mean that threads were left out.
     * Only threads whose names start with wtm are considered. With interrupt set, a thread is
     * interrupted when the given name begins with that thread's name, and a thread is listed when
     * its name begins with the given prefix or the prefix is null.
     */
    public List<ThreadInfo> getThreads(String threadNamePrefix, boolean interrupt) {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parentGroup;
        while ( (parentGroup = rootGroup.getParent()) != null ) {
            rootGroup = parentGroup;
        }
        Thread[] threads = new Thread[rootGroup.activeCount()];
        while ( rootGroup.enumerate( threads, true ) == threads.length ) {
            threads = new Thread[ threads.length * 2 ];
        }
        
        List<ThreadInfo> list = new LinkedList<ThreadInfo>();
        ThreadInfo i;
        for(Thread t : threads) {
            if(t != null && t.getName().startsWith("wtm")) {
                if(interrupt && threadNamePrefix.startsWith(t.getName())) {
                    log.warning("Interrupting thread " + t.getName());
                    t.interrupt();
                }
                if(threadNamePrefix == null || t.getName().startsWith(threadNamePrefix)) {
                    i = new ThreadInfo();
                    i.threadName = t.getName();
                    i.stackTrace = t.getStackTrace();
                    i.state = t.getState();
                    list.add(i);
                }
            }
        }
        
        return list;
    }
    
    /**
     * Returns up to limit clones with cookies removed, in the queue's iteration order. Without a
     * start number and with more entries than limit, the first size minus limit entries are
     * skipped, so 120 stored with limit 50 skips 70 and returns the last 50. With a start number
     * only requests whose actionNum is at least that value are taken, stopping at limit.
     */
    private List<HttpRequest> getRequests(Router router, long startActionNum, int limit) {
        
        if(router == null) return null;
        
        Queue<HttpRequest> snapshot = router.getRecentRequests();
        
        int start = 0;
        if((startActionNum == -1) && (snapshot.size() > limit)) {
            start = snapshot.size() - limit;
        }
        
        List<HttpRequest> recentRequests = new LinkedList<HttpRequest>();
        int p = 0;
        Iterator<HttpRequest> i = snapshot.iterator();
        while(i.hasNext()) {
            HttpRequest r = i.next();
            if(start > p) {
                p++; continue;
            }
            if(r.actionNum >= startActionNum) {
                // Clones with sanitise set, so Cookie and Set-Cookie headers do not reach the JSON
                // output.
                recentRequests.add(r.clone(true));
                if(recentRequests.size() >= limit) {
                    return recentRequests;
                }
            }
            p++;
        }
        
        return recentRequests;
    }
}
