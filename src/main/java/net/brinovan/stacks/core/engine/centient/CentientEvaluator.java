/*
 * Evaluates a condition string with the Targetr ANTLR grammar and a TargetrRules visitor run over
 * the caller's state map. Parse trees are shared across all instances in a static
 * LeastRecentlyUsed map keyed by the CRC32 of the condition's bytes, so a repeated condition is
 * parsed once. A condition that fails to parse evaluates to false instead of raising an error.
 */
package net.brinovan.stacks.core.engine.centient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.CRC32;

import net.brinovan.core.rules.LeastRecentlyUsed;
import net.brinovan.core.rules.TargetrRulesLexer;
import net.brinovan.core.rules.TargetrRulesParser;
import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.engine.ConditionEvaluator;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenFactory;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.UnbufferedCharStream;
import org.antlr.v4.runtime.UnbufferedTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
* Defines the engine that uses the Targetr rules parser for evaluation of rules
*
*/
public class CentientEvaluator implements ConditionEvaluator {
	private static final Map<Long,ParseTree> trees = new LeastRecentlyUsed<Long, ParseTree>(100);
	private Configuration config;
	private boolean strict;

	public CentientEvaluator(Configuration config, boolean strict) {
		this.config = config;
		this.strict = strict;
	}

	/**
	 * @see net.brinovan.stacks.core.engine.ConditionEvaluator#evaluate(java.lang.String, java.util.Map)
	 */
	@Override
	public boolean evaluate(String condition, Map<String, Object> state) throws EvaluationException {
		try {
			ParseTree tree;
			// The map is static and shared by every evaluator, so the lookup, parse and insert run
			// under a single lock.
			synchronized (trees) {
				final CRC32 checksum = new CRC32();
				checksum.update(condition.getBytes());
				Long key = checksum.getValue();
				tree = trees.get(key);
				if (tree == null) {
					InputStream stream = null;
					try {
						stream = new ByteArrayInputStream(condition.getBytes());
						CharStream input = new UnbufferedCharStream(stream);

						Lexer lexer = new TargetrRulesLexer(input);
						// The unbuffered char stream discards characters once they are read, so
						// the token factory must copy text into each token.
						lexer.setTokenFactory(new CommonTokenFactory(true));
						TokenStream tokens = new UnbufferedTokenStream<>(lexer);
					    TargetrRulesParser parser = new TargetrRulesParser(tokens);

						// A parse exception is caught below and leaves tree null, so nothing is
						// cached and the method returns false.
						tree = parser.doExpr();
						if (tree != null)
							trees.put(key, tree);
						else {
							trees.remove(key);
							tree = null;
						}

					} catch (Exception ex) {
	        	    	System.err.println("Rules load failed : " + condition);
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (Exception ex) {}
						}
					}
				}
			}

			if (tree == null)
				return false;

			// The flag is written into the caller's map, so it stays there after the call.
			if (strict)
				state.put("strict", Boolean.TRUE);

			final TargetrRules rules = new TargetrRules(config, state);
			Boolean result = (Boolean) rules.visit(tree);

			// Any "now" entry is removed from the caller's map after every visit, whatever the
			// result.
			state.remove("now");

			if (result == null)
				return false;

			return result.booleanValue();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Only the message is kept, so the caller's EvaluationException carries no stack trace
			// of its cause.
			throw new EvaluationException(ex.getMessage());
		}
	}
}
