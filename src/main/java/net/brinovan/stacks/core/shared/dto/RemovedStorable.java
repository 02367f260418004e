/*
 * Marks a removal by id and the time it happened.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

public class RemovedStorable implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Removal id and time */
	public String id;
	public long time;

	public RemovedStorable() {
	}

	/**
	 * Overrides Object.clone without calling super, so it needs no Cloneable and never throws
	 * CloneNotSupportedException.
	 */
	@Override
	public RemovedStorable clone() {
		RemovedStorable clone = new RemovedStorable();
		clone.id = id;
		clone.time = time;
		return clone;
	}

}
