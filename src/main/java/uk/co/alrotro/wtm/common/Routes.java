/*
 * Ordered list of routes that fills itself from a character stream through an ActionReader
 * supplied by each subclass. loadRoutes reads all actions and returns them as routes. checkRoutes
 * does the same and discards the result, so only the exceptions it throws matter. importRoutes
 * replaces the current contents only when at least one route was read. toString writes each
 * route's full form on its own CRLF-terminated line.
 */
package uk.co.alrotro.wtm.common;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.io.ActionReader;

public abstract class Routes extends LinkedList<Route> {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(Routes.class.getName());

	public void checkRoutes(Reader in, ClassLoader classLoader) throws IOException, Multiception {
		loadRoutes(in, classLoader);
	}

	public void importRoutes(Reader in, ClassLoader classLoader) throws IOException, Multiception {
		List<Route> newRoutes = loadRoutes(in, classLoader);
		// A null or empty result leaves the existing routes untouched.
		if (newRoutes != null && newRoutes.size() > 0) {
			setRoutes(newRoutes);
			log.info("New routes applied!");
		}
		else {
			log.info("No routes found");
		}
	}

	public List<Route> loadRoutes(Reader in, ClassLoader classLoader) throws IOException, Multiception {
		ActionReader reader = null;
		try {
			reader = getReader(in, classLoader);
			List<? extends Action> newActions = reader.readActions();
			// The cast is unchecked: if the reader returns actions that are not Routes, the error
			// appears only when an element is used as a Route.
			@SuppressWarnings("unchecked")
			List<Route> newRoutes = (List<Route>) newActions;
			return newRoutes;
		}
		finally {
			// Runs on success and failure alike; close errors are ignored so they cannot replace
			// the read result or its exception.
			try {
				reader.close();
			}
			catch (Exception ignored) {
			}
		}
	}

	protected abstract ActionReader getReader(Reader in, ClassLoader classLoader);

	public void setRoutes(List<Route> newRoutes) {
		// Clears, then adds, so the list is empty between the two calls.
		this.clear();
		this.addAll(newRoutes);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		Iterator<Route> iter = this.iterator();

		while (iter.hasNext()) {
			Route route = iter.next();
			// A route with a comment gets a blank line before it.
			if (route.comment != null) {
				builder.append("\r\n");
			}
			builder.append(route.toFullString());
			builder.append("\r\n");
		}

		return builder.toString();
	}
}
