/*
 * Settings-free trigger: copy simply returns a new instance, and the fingerprint is the bare type
 * name, so every instance yields the same fingerprint.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class FaceMoveForwardTrigger extends Trigger {
	private static final long serialVersionUID = 1L;

	public FaceMoveForwardTrigger copy() {
		return copyTo(new FaceMoveForwardTrigger());
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "FaceMoveForwardTrigger");
	}
	
	protected FaceMoveForwardTrigger copyTo(FaceMoveForwardTrigger clone) {
		return clone;
	}

}
