package uk.co.alrotro.wtm.http.router;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.common.RouteNotFoundException;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.http.HttpRequest;

/**
 * Routes each HTTP request to the first enabled route whose trigger is found in the
 * request path, and remembers the most recent requests.
 */
public class Router extends uk.co.alrotro.wtm.common.Router {
    private static final Logger log = Logger.getLogger(Router.class.getName());

    private final Queue<HttpRequest> recentRequests = new ConcurrentLinkedQueue<HttpRequest>();

    public Router() {
        super(new HttpRoutes());
    }

    /**
     * The trigger is matched against the request URI without its query string; the part of the
     * path after the match is passed on to the route.
     *
     * @throws RouteNotFoundException if no enabled route matches
     */
    public void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws Exception {
        recentRequests.add(request);
        while (recentRequests.size() > Settings.RECENT_REQUEST_LIST_SIZE) {
            recentRequests.poll();
        }

        String path = request.uri;
        int idx = path.indexOf('?');
        if (idx != -1) {
            path = path.substring(0, idx);
        }

        // A copy, so routes applied meanwhile from the config page do not disturb the search.
        for (Route route : getRoutes().toArray(new Route[0])) {
            if (route.enabled && route.trigger != null) {
                Matcher matcher = route.trigger.matcher(path);
                if (matcher.find()) {
                    log.finer("Route " + route + " matches " + path);
                    ((HttpRouteToRequestHandler) route).handleRequest(request, path.substring(matcher.end()), in, out);
                    return;
                }
            }
        }
        throw new RouteNotFoundException(path);
    }

    /**
     * @return the latest requests, oldest first, at most {@link Settings#RECENT_REQUEST_LIST_SIZE}
     */
    public Queue<HttpRequest> getRecentRequests() {
        return recentRequests;
    }
}
