/*
 * Holds one parsed HTTP request: the request line, headers, a sequence number from a shared
 * counter, and the response that HttpResponse's constructor later binds to it. Requests are built
 * by parsing the raw head text that MetadataReader reads from the connection stream. They can be
 * copied with clone, optionally without cookies, and toString writes the head back out in wire
 * form.
 */
package uk.co.alrotro.wtm.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.common.MetadataReader;
import uk.co.alrotro.wtm.conf.Stats;

public class HttpRequest implements Serializable {
    
    private static final long serialVersionUID = 2L;
    
    /**
     * Transient, so a serialized copy carries no connection handler.
     */
    public transient ConnectionHandler connHandler;
    public String source;
    public int keepAlive;
    
    public final Headers headers;
    public String method;
    public String uri;
    /**
     * Taken from Stats.FRONTEND_NUM_TCP_ACTIONS at parse time; the API handler filters recent
     * requests by this number.
     */
    public final long actionNum;
    public String version;
    public Date startDate;
    public String debug;
	public HttpResponse response;
    
    public HttpRequest(ConnectionHandler connHandler, long actionNum, String method, String uri, String version, Headers headers) {
        this.actionNum = actionNum;
        this.connHandler = connHandler;
        // The source address is read from the handler's socket, so the handler must already hold a
        // socket; clones recompute it the same way.
        this.source = connHandler.getSocket().getInetAddress().getHostAddress();
        this.method = method;
        this.uri = uri;
        this.version = version;
        this.headers = headers;
        this.startDate = new Date();
    }
    
    public static HttpRequest readRequest(ConnectionHandler connHandler, InputStream in) throws IOException {
        return parseRequest(connHandler, MetadataReader.readMeta(in));
    }
    
    /**
     * Splits the first line at its first two spaces: "GET /a?b=1 HTTP/1.1" gives method GET, uri
     * /a?b=1 and version HTTP/1.1. Returns null for null input; otherwise the raw text is expected
     * to contain a CRLF after the request line.
     */
    public static HttpRequest parseRequest(ConnectionHandler connHandler, String raw) {
        
        if(raw == null) {
            return null;
        }
        
        int headEnd = raw.indexOf("\r\n");
        String requestLine = raw.substring(0, headEnd);
        
        int methodEnd = requestLine.indexOf(" ");
        int uriEnd = requestLine.indexOf(" ", methodEnd + 1);
        if(uriEnd == -1) {
            uriEnd = headEnd; // a request line without a version is taken as HTTP/1.0
        }
        
        String method = raw.substring(0, methodEnd);
        String uri = raw.substring(methodEnd + 1, uriEnd);
        String version = uriEnd < headEnd ? raw.substring(uriEnd + 1, headEnd) : "HTTP/1.0";
        
        Headers headers = Headers.parseHeaders(raw);
        
        // Fills in the connection mode when the client sent none: HTTP/1.0 defaults to close and
        // any other version to Keep-Alive, so later code can read the header instead of checking
        // the version.
        if(!headers.containsKey("connection")) {
            if(version.equals("HTTP/1.0")) {
                headers.set("Connection", "close");
            } else {
                headers.set("Connection", "Keep-Alive");
            }
        }
        
        long actionNum = Stats.FRONTEND_NUM_TCP_ACTIONS.incrementAndGet();
        return new HttpRequest(connHandler, actionNum, method, uri, version, headers);
    }
    
    @Override
    public HttpRequest clone() {
        return clone(false);
    }
    
    /**
     * Copies the headers into a fresh Headers, so removing Cookie from the copy leaves this
     * request untouched. Any response is cloned with the copy as its request, which links the two
     * copies both ways.
     */
    public HttpRequest clone(boolean sanitise) {
        
        Headers clonedHeaders = new Headers();
        clonedHeaders.setAll(headers);
        
        if(sanitise && clonedHeaders.containsKey("Cookie")) {
            clonedHeaders.remove("Cookie");
        }
        
        HttpRequest clone = new HttpRequest(
                connHandler,
                actionNum,
                method,
                uri,
                version,
                clonedHeaders
            );
        
        clone.keepAlive = keepAlive;
        // Replaces the new date the constructor just set, so the copy keeps the original timing.
        clone.startDate = startDate;
        clone.debug = debug;
        if(response != null) {
            clone.response = response.clone(clone, sanitise);
        }
        
        return clone;
    }
    
    @Override
    public String toString() {
        StringBuilder raw = new StringBuilder();
        
        raw.append(method);
        raw.append(" ");
        raw.append(uri);
        raw.append(" ");
        raw.append(version);
        raw.append("\r\n");
        
        if(headers != null) {
            raw.append(headers.toString());
        }
        
        raw.append("\r\n");
        
        return raw.toString();
    }
    
}
