/*
 * Evaluates conditions as JEXL expressions on one of two static engines, one lenient and one
 * strict. Both engines share a SaferUberspect sandbox that blacklists File and Socket and exposes
 * Functions as the default namespace. Each call copies the state map into a fresh context, treats
 * a null result as false and turns any failure into an EvaluationException with a shortened
 * message.
 */
package net.brinovan.stacks.core.engine.jexl;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.engine.ConditionEvaluator;
import net.brinovan.stacks.core.engine.support.Functions;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.jexl2.introspection.Sandbox;
import org.apache.commons.jexl2.introspection.Uberspect;

/**
* Defines the engine that uses JEXL for evaluation of rules
*
*/
public class JexlEvaluator implements ConditionEvaluator {
	private static final Logger log = Logger.getLogger(JexlEvaluator.class.getName());

	private static JexlEngine jexlEngine;
	private static JexlEngine strictJexlEngine;
	static {

		final Sandbox sandbox = new Sandbox();
		sandbox.black(File.class.getName());
		sandbox.black(Socket.class.getName());
		final Uberspect uberspect = new SaferUberspect(null, sandbox);
		final Map<String, Object> funcs = new HashMap<String, Object>();
		// The null key makes the Functions methods callable without a namespace prefix.
		funcs.put(null, Functions.class);

		jexlEngine = new JexlEngine(uberspect, null, null, null);
		// The engine caches up to 10000 parsed expressions, so repeated conditions are not parsed
		// again.
		jexlEngine.setCache(10000);
		jexlEngine.setStrict(false);
		jexlEngine.setFunctions(funcs);

		strictJexlEngine = new JexlEngine(uberspect, null, null, null);
		strictJexlEngine.setCache(10000);
		strictJexlEngine.setStrict(true);
		strictJexlEngine.setFunctions(funcs);
	}
	private final JexlEngine engine;

	public JexlEvaluator(Configuration config, boolean strict) {
		// The choice is fixed per instance, and the configuration argument is not kept.
		this.engine = strict ? strictJexlEngine : jexlEngine;
	}

	/**
	 * @see net.brinovan.stacks.core.engine.ConditionEvaluator#evaluate(java.lang.String, java.util.Map)
	 */
	@Override
	public boolean evaluate(String condition, Map<String, Object> state) throws EvaluationException {
		try {
			final Expression expression = engine.createExpression(condition);

			final JexlContext ctx = new MapContext();
			// The entries are copied into a fresh MapContext, so the expression cannot change the
			// caller's map.
			for (Map.Entry<String, ?> entry : state.entrySet())
				ctx.set(entry.getKey(), entry.getValue());

			final Boolean result = (Boolean) expression.evaluate(ctx);

			// A result that is not a Boolean throws ClassCastException, which the Throwable catch
			// below turns into an EvaluationException.
			return result == null ? false : result.booleanValue();

		} catch (Throwable ex) {
			log.log(Level.INFO, "Failed to evaluate expression", ex);
			if (ex.getCause() != null && ex.getCause() instanceof IllegalArgumentException) {
    			Throwable cause = ex.getCause();
    			throw new EvaluationException(cause.getMessage());
			} else {
    			String type = ex.getClass().getSimpleName();
    			String message = ex.getMessage();
    			if (message != null) {
    				// The text is cut at its first colon and then at the first space after it. For
    				// example, "abc:12 bad thing" becomes ":12 bad thing", then " bad thing", and
    				// after trim "bad thing". A colon at index 0 leaves the message as it is.
    				int idx = message.indexOf(":");
    				if (idx > 0) {
    					message = message.substring(idx);
    					idx = message.indexOf(" ");
        				if (idx > 0)
        					message = message.substring(idx);
    				}
    				message = message.trim();
    			}
    			throw new EvaluationException(type + ": " + message);
			}
		}
	}
}
