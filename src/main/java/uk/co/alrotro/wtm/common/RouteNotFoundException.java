/*
 * IOException whose message is the path given to its constructor.
 */
package uk.co.alrotro.wtm.common;

import java.io.IOException;

public class RouteNotFoundException extends IOException {
	private static final long serialVersionUID = 1L;

	public RouteNotFoundException(String path) {
		super(path);
	}
}
