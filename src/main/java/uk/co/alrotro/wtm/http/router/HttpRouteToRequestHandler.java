package uk.co.alrotro.wtm.http.router;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;

/**
 * A route that hands the request to one request handler. A Configurable handler is
 * configured with the route's options, when there are any.
 */
public class HttpRouteToRequestHandler extends Route {
	private static final long serialVersionUID = 1L;

	private final transient HttpRequestHandler handler;

	public HttpRouteToRequestHandler(boolean enabled, Pattern trigger, String action, HttpRequestHandler handler, Map<String, String> options, String comment) {
		super(enabled, trigger, action, options, comment);
		this.handler = handler;
		if (handler instanceof Configurable && options != null) {
			((Configurable) handler).configure(options);
		}
	}

	/**
	 * @param rest the part of the request path after the trigger's match
	 */
	public void handleRequest(HttpRequest request, String rest, InputStream in, OutputStream out) throws Exception {
		handler.handleRequest(request, in, out);
	}
}
