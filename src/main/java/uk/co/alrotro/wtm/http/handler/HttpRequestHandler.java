package uk.co.alrotro.wtm.http.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import uk.co.alrotro.wtm.http.HttpRequest;

/**
 * Reads HTTP Requests and writes HTTP Responses.
 */
public interface HttpRequestHandler
        extends Serializable {
    /**
     * Implement this method to handle an HttpRequest.
     */
    public void handleRequest(HttpRequest request, InputStream in, OutputStream out)
            throws Exception;

}
