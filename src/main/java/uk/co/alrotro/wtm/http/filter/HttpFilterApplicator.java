/*
 * Runs the HTTP hooks of a Filters collection, in iteration order, at each stage of an exchange.
 * Only filters that are enabled and are HttpFilter instances take part; a null collection makes
 * every method a no-op that returns its input or false. Stream methods chain wrappers, and the
 * length checks report whether any participating filter changes the body length.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

import uk.co.alrotro.wtm.common.Filter;
import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;

public class HttpFilterApplicator {
    public final Filters filters;

    public HttpFilterApplicator(Filters filters) {
        this.filters = filters;
    }

    public void applyConnectionFilters(Socket client)
            throws IOException {
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                // filterConnection is declared on Filter; the instanceof check limits it to HTTP
                // filters.
                if (filter.enabled && filter instanceof HttpFilter)
                    filter.filterConnection(client);
            }
        }
    }

    public void applyRequestHeaderFilters(HttpRequest request)
            throws Exception {
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                // An exception from any filter propagates and ends the loop, so later filters
                // never see the request.
                if (filter.enabled && filter instanceof HttpFilter)
                    ((HttpFilter) filter).filterRequestHeader(request);
            }
        }
    }

    public boolean isRequestStreamLengthModified(HttpRequest req) {
        boolean modified = false;
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                if (filter.enabled && filter instanceof HttpFilter) {
                    // Stops at the first filter that reports a change, since one true answer
                    // decides the result.
                    if (((HttpFilter) filter).isRequestStreamLengthModified(req)) {
                        modified = true;
                        break;
                    }
                }
            }
        }
        return modified;
    }

    public OutputStream applyRequestStreamFilters(HttpRequest request, OutputStream out) {
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                if (filter.enabled && filter instanceof HttpFilter)
                    out = ((HttpFilter) filter).filterRequestStream(request, out);
            }
        }
        return out;
    }

    public void applyResponseHeaderFilters(HttpRequest req, HttpResponse res) {
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                if (filter.enabled && filter instanceof HttpFilter)
                    ((HttpFilter) filter).filterResponseHeader(req, res);
            }
        }
    }

    public InputStream applyResponseStreamFilters(HttpRequest req, HttpResponse res, InputStream in) {
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                if (filter.enabled && filter instanceof HttpFilter)
                    in = ((HttpFilter) filter).filterResponseStream(req, res, in);
            }
        }
        return in;
    }

    public boolean isResponseStreamLengthModified(HttpRequest req, HttpResponse res) {
        boolean modified = false;
        if (filters != null) {
            for (Iterator<Filter> i = filters.iterator(); i.hasNext(); ) {
                Filter filter = i.next();
                if (filter.enabled && filter instanceof HttpFilter) {
                    // Same short-circuit as the request check; filters here may inspect the
                    // response headers to decide.
                    if (((HttpFilter) filter).isResponseStreamLengthModified(req, res)) {
                        modified = true;
                        break;
                    }
                }
            }
        }
        return modified;
    }
}
