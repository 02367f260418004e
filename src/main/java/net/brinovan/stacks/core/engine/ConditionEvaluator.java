/*
 * Decides whether a condition expression holds against a map of named values, failing with
 * EvaluationException.
 */
package net.brinovan.stacks.core.engine;

import java.util.Map;

import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;

public interface ConditionEvaluator {

    boolean evaluate(String expr, Map<String,Object> data) throws EvaluationException;

}
