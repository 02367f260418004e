/*
 * Turns a string into a raw-data response by encoding it as UTF-8. The type is text/html when the
 * text holds both < and >, otherwise text/plain, with a UTF-8 charset added. A Content-Type
 * already in the headers is kept.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.UnsupportedEncodingException;

import uk.co.alrotro.wtm.common.Headers;

/**
 * Serves static text from a string.
 */
public class HttpStaticText
        extends HttpRawData {
    private static final long serialVersionUID = 1L;

    public HttpStaticText(String text)
            throws UnsupportedEncodingException {
        this(200, text);
    }

    public HttpStaticText(int code, String text)
            throws UnsupportedEncodingException {
        this(code, text, new Headers());
    }

    public HttpStaticText(int code, String text, Headers headers)
            throws UnsupportedEncodingException {
        super(code, text.getBytes("UTF8"), headers);
        String type = "text/plain";
        // Any text holding both characters counts as HTML, e.g. a < b > c.
        if (text.contains("<") && text.contains(">")) {
            type = "text/html";
        }
        if (headers == null || !headers.containsKey("Content-Type")) {
            String contentType = type + "; charset=UTF-8";
            headers.set("Content-Type", contentType);
        }
    }
}
