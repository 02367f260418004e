/*
 * Base class for HTTP filters with pass-through defaults for every hook: header hooks do nothing,
 * stream hooks return the stream unchanged and length checks return false. Subclasses override
 * only the hooks they need, and HttpFilterApplicator calls them.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.InputStream;
import java.io.OutputStream;

import uk.co.alrotro.wtm.common.Filter;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;

public abstract class HttpFilter
        extends Filter {
    private static final long serialVersionUID = 1L;

    public void filterRequestHeader(HttpRequest request)
            throws Exception {
    }

    public OutputStream filterRequestStream(HttpRequest request, OutputStream out) {
        return out;
    }

    public boolean isRequestStreamLengthModified(HttpRequest req) {
        return false;
    }

    public void filterResponseHeader(HttpRequest req, HttpResponse res) {
    }

    public InputStream filterResponseStream(HttpRequest req, HttpResponse res, InputStream in) {
        return in;
    }

    public boolean isResponseStreamLengthModified(HttpRequest req, HttpResponse res) {
        return false;
    }
}
