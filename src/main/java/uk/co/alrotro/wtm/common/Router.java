/*
 * Abstract holder of one Routes list, fixed at construction.
 */
package uk.co.alrotro.wtm.common;

public abstract class Router {
	private final Routes routes;

	public Router(Routes routes) {
		this.routes = routes;
	}

	public Routes getRoutes() {
		return routes;
	}
}
