/*
 * Rewrites the src attributes in uncompressed HTML responses to embed fetched images, by wrapping
 * the body in an HtmlSrcInputStreamModifier. The request-header hook asks the server for identity
 * encoding so the body can be scanned as text, and the response length is reported as modified
 * whenever wrapping happens.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.InputStream;

import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;

public class EmbedSrcDataInHtmlFilter
        extends HttpFilter {
    private static final long serialVersionUID = 1L;

    @Override
    public void filterRequestHeader(HttpRequest request) {
        request.headers.set("Accept-Encoding", "identity");
    }

    @Override
    public boolean isResponseStreamLengthModified(HttpRequest request, HttpResponse response) {
        return doFilter(response);
    }

    @Override
    public InputStream filterResponseStream(HttpRequest request, HttpResponse response, InputStream in) {
        if (doFilter(response)) {
            String baseHref = "http://" + request.headers.getFirst("Host") + request.uri;
            int idx = baseHref.indexOf("?");
            if (idx != -1)
                baseHref = baseHref.substring(0, idx);
            baseHref = baseHref.substring(0, baseHref.lastIndexOf("/") + 1);
            in = new HtmlSrcInputStreamModifier(in, baseHref);
        }
        return in;
    }

    protected boolean doFilter(HttpResponse response) {
        return response.headers.getFirst("Content-Type") != null
                && response.headers.getFirst("Content-Type").startsWith("text/html")
                && response.headers.getFirst("Content-Encoding") == null;
    }
}
