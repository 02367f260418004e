/*
 * Outcome of evaluating the item at one sequence, stack and item position; toString renders it as
 * id[stack][item], for example s1[0][2].
 */
package net.brinovan.stacks.core.shared.dto.engine;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.Item;

public class EvaluatedItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String sequenceId;
	public int stackNum;
	public int itemNum;
	public Item item;
	public boolean result;
	
	public String toString() {
		return sequenceId + "[" + stackNum + "][" + itemNum + "]";
	}

}
