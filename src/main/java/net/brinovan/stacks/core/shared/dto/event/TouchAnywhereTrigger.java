/*
 * Trigger without fields: copy just makes a new instance, and the fingerprint is the type name
 * alone, so every instance fingerprints identically.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class TouchAnywhereTrigger extends Trigger {
	private static final long serialVersionUID = 1L;

	public TouchAnywhereTrigger copy() {
		return copyTo(new TouchAnywhereTrigger());
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "TouchAnywhereTrigger");
	}

	protected TouchAnywhereTrigger copyTo(TouchAnywhereTrigger clone) {
		return clone;
	}


}
