/*
 * TriggeredAction used as a route; it adds no state and hands every constructor argument to
 * TriggeredAction.
 */
package uk.co.alrotro.wtm.common;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Route extends TriggeredAction {
	private static final long serialVersionUID = 1L;

	public Route(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws PatternSyntaxException {
		super(enabled, trigger, action, options, comment);
	}
}
