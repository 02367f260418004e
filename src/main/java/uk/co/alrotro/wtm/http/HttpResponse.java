/*
 * Holds one HTTP response head: status code, reason phrase, headers, version and timing. Every
 * constructor ends in the four-argument one, which takes the version from the request and stores
 * itself as that request's response, so building a response for a request also attaches it.
 * Responses come either from a code, with the phrase looked up in HttpCodes, or from parsing the
 * raw head read from a stream, and clone can drop Set-Cookie.
 */
package uk.co.alrotro.wtm.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.common.MetadataReader;

public class HttpResponse implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public final Headers headers;
    public final String version;
    public int code;
    public String info;
    public Date startDate;
    public Date endDate;
    public String debug;
    
    public HttpResponse(HttpRequest request) {
        this(request, 200);
    }
    
    public HttpResponse(HttpRequest request, int code) {
        this(request, code, HttpCodes.getInfoForCode(code), new Headers());
    }
    
    public HttpResponse(HttpRequest request, int code, Headers headers) {
        this(request, code, HttpCodes.getInfoForCode(code), headers);
    }
    
    /**
     * A null request gives version HTTP/1.0 and no link back; null headers become an empty set.
     */
    public HttpResponse(HttpRequest request, int code, String info, Headers headers) {
        this.code = code;
        this.info = info;
        this.headers = headers == null ? new Headers() : headers;
        version = request == null ? "HTTP/1.0" : request.version;
        startDate = new Date();
        if(request != null) {
            request.response = this;
        }
    }
    
    public static HttpResponse readResponse(HttpRequest request, InputStream in) throws IOException {
        return parseResponse(request, MetadataReader.readMeta(in));
    }
    
    /**
     * Parses the status line: "HTTP/1.1 404 Not Found" gives code 404 and info "Not Found",
     * "HTTP/1.1 204" gives code 204 and empty info, and a line with no space keeps code 200 with
     * null info. The phrase is taken from the text, not from HttpCodes.
     */
    public static HttpResponse parseResponse(HttpRequest request, String raw) {
        
        if(raw == null) {
            return null;
        }
        
        int headEnd = raw.indexOf("\r\n");
        String responseLine = raw.substring(0, headEnd);
        
        int versionEnd = responseLine.indexOf(" ");
        int codeEnd;
        int code = 200;
        String info = null;
        if(versionEnd != -1) {
            codeEnd = responseLine.indexOf(" ", versionEnd + 1);
            if(codeEnd == -1) {
                // a status line without a reason phrase
                code = Integer.parseInt(responseLine.substring(versionEnd + 1));
                info = "";
            } else {
                code = Integer.parseInt(raw.substring(versionEnd + 1, codeEnd));
                if(headEnd != -1) {
                    info = raw.substring(codeEnd + 1, headEnd);
                }
            }
        }
        
        Headers headers = Headers.parseHeaders(raw);
        
        return new HttpResponse(
                request,
                code,
                info,
                headers
            );    
    }
    
    @Override
    public HttpResponse clone() {
        return clone(null, false);
    }
    
    /**
     * The copy takes its version from clonedRequest, so the no-argument clone, which passes null,
     * reports HTTP/1.0. Headers are copied into a new set before Set-Cookie is removed, so this
     * response keeps its own.
     */
    public HttpResponse clone(HttpRequest clonedRequest, boolean sanitise) {
        
        Headers clonedHeaders = new Headers();
        clonedHeaders.setAll(headers);
        
        if(sanitise && clonedHeaders.containsKey("Set-Cookie")) {
            clonedHeaders.remove("set-cookie");
        }
        
        HttpResponse clone = new HttpResponse(
                clonedRequest,
                code, 
                info,
                clonedHeaders
            );
        
        // Restores the original dates in place of the one the constructor just set.
        clone.startDate = startDate;
        clone.endDate = endDate;
        clone.debug = debug;

        return clone;
    }
    
    @Override
    public String toString() {
        // Writes the status line, the headers and the blank line that ends the head, each ended by
        // CRLF.
        StringBuilder raw = new StringBuilder();
        
        raw.append(version);
        raw.append(" ");
        raw.append(code);
        raw.append(" ");
        raw.append(info);
        raw.append("\r\n");
        
        if(headers != null) {
            raw.append(headers.toString());
        }
        
        raw.append("\r\n");
        
        return raw.toString();
    }
}
