/*
 * Position in a sequence by id and stack index; it prints as id [stack].
 */
package net.brinovan.stacks.core.shared.dto.engine;

public class SequencePoint {
	public String sequenceId;
	public int stackNum;
	
	public String toString() {
		return sequenceId + " [" + stackNum + "]";
	}
}
