/*
 * Writes a fixed response: a status code, default Server, Content-Length, Connection and Date
 * headers with the stored headers laid over them, then the stored bytes unless the request is
 * HEAD. The last response built is kept for getResponse, and subclasses can attach debug text by
 * overriding getDebug. The size option replaces the body with that many zero bytes.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;

public class HttpRawData implements HttpRequestHandler, Configurable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(HttpRawData.class.getName());
    private HttpResponse response;
    private int code;
    /**
     * Body bytes; transient, so they are not part of the serialized form.
     */
    private transient byte[] data;
    /**
     * Headers applied after the defaults, so they override them.
     */
    private final Headers headers;

    public HttpRawData() {
        this(new byte[0], "application/octet-stream");
    }

    public HttpRawData(byte[] data) {
        this(data, "application/octet-stream");
    }

    public HttpRawData(byte[] data, String contentType) {
        // Status 200, with the given Content-Type as the only stored header.
        this(200, data, new Headers().set("Content-Type", contentType));
    }

    public HttpRawData(int code, byte[] data, Headers headers) {
        this.code = code;
        this.data = data;
        this.headers = headers;
    }

    @Override
    public void handleRequest(HttpRequest request, InputStream in, OutputStream out)
            throws IOException {
        String connection = "close";
        if (request != null) {
            connection = request.headers.getFirst("Connection");
        }
        Headers responseHeaders = new Headers();
        responseHeaders.set("Server", Constants.HEADER_VALUE_SERVER);
        // An empty body gets no Content-Length unless the stored headers supply one.
        if (data.length > 0) {
            responseHeaders.set("Content-Length", "" + data.length);
        }
        responseHeaders.set("Connection", connection);
        responseHeaders.setDate("Date", System.currentTimeMillis());
        // Applied last so stored values win over the defaults, e.g. a stored Connection replaces
        // the echoed one.
        responseHeaders.setAll(headers);
        response = new HttpResponse(request, code, responseHeaders);
        response.debug = getDebug();
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Response:\r\n" + response);
        }
        out.write(response.toString().getBytes("US-ASCII"));
        // With a null request the body is still written.
        if ((request == null || !"HEAD".equals(request.method)) && data.length > 0) {
            out.write(data);
        }
    }

    /**
     * Returns null here, so there is no debug text unless a subclass overrides it.
     */
    protected String getDebug() {
        return null;
    }

    @Override
    public void configure(Map<String, String> options) {
        String sizeString = options.get("size");
        if (sizeString != null && sizeString.length() > 0) {
            // A zero-filled body of that many bytes, e.g. size=1024 serves 1024 zero bytes.
            int size = Integer.parseInt(sizeString);
            data = new byte[size];
        }
    }

    @Override
    public Map<String, String> getConfiguration() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("size", String.valueOf(data.length));
        return map;
    }

    /**
     * Null until the first handleRequest; after that, the response from the latest call.
     */
    public HttpResponse getResponse() {
        return response;
    }
}
