/*
 * Answers every request with a redirect: a fixed HTML page served through an HttpStaticText that
 * carries a Location header, with status 302 by default. configure can change the status code,
 * which rebuilds the inner HttpStaticText with a new header set that holds only Location.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.http.HttpRequest;

public class HttpRedirect implements HttpRequestHandler, Configurable {
    private static final String PAGE = "<html><head><title>Moved</title></head><body><h1>Moved</h1><p>This object has moved, your browser will take you there...</p></body></html>";
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(HttpRedirect.class.getName());
    private int code = 302;
    private String location;
    private HttpStaticText redirect;

    /**
     * Adds Location to the caller's Headers object; HttpStaticText keeps that object and adds
     * Content-Type text/html; charset=UTF-8, because the page contains angle brackets.
     */
    public HttpRedirect(String location, Headers headers)
            throws UnsupportedEncodingException {
        this.location = location;
        headers.add("Location", location);
        redirect = new HttpStaticText(code, HttpRedirect.PAGE, headers);
    }

    public HttpRedirect(String location)
            throws UnsupportedEncodingException {
        this(location, new Headers());
    }

    public void handleRequest(HttpRequest request, InputStream in, OutputStream out)
            throws IOException {
        redirect.handleRequest(request, in, out);
    }

    public String toString() {
        return location;
    }

    public void configure(Map<String, String> options) {
        String codeString = options.get("code");
        if (codeString != null && codeString.length() > 0) {
            // set code
            code = Integer.parseInt(codeString);
            // Headers passed to the constructor are not carried over here; only Location is.
            Headers headers = new Headers();
            headers.add("Location", this.location);
            try {
                redirect = new HttpStaticText(code, HttpRedirect.PAGE, headers);
            } catch (UnsupportedEncodingException ex) {
                log.log(Level.WARNING, "Failed to configure HTTP redirect", ex);
            }
        }
    }

    public Map<String, String> getConfiguration() {
        // Reports only the status code.
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", String.valueOf(code));
        return map;
    }

}
