/*
 * Supplies HttpRouteReader as the parser for these routes, so each configured entry is built into
 * an HTTP route using the given class loader.
 */
package uk.co.alrotro.wtm.http.router;

import java.io.Reader;

import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.io.ActionReader;

/**
 * HTTP routes, read by {@link HttpRouteReader}.
 */
public class HttpRoutes extends Routes {
	private static final long serialVersionUID = 1L;

	@Override
	protected ActionReader getReader(Reader in, ClassLoader classLoader) {
		return new HttpRouteReader(in, classLoader);
	}
}
