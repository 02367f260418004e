/*
 * Action paired with a public regex trigger. The full constructor passes everything but the
 * trigger to Action, and the no-argument one leaves trigger null. toString puts the pattern's
 * source text and an arrow before Action's own text.
 */
package uk.co.alrotro.wtm.common;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class TriggeredAction extends Action implements Serializable {
	private static final long serialVersionUID = 1L;

	public Pattern trigger;

	public TriggeredAction() throws PatternSyntaxException {
		super();
	}

	public TriggeredAction(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws PatternSyntaxException {
		super(enabled, action, options, comment);
		this.trigger = trigger;
	}

	public String toString() {
		return trigger + " -> " + super.toString();
	}
}
