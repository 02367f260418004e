/*
 * Trigger with no settings: copy returns a fresh instance, and the fingerprint is only the type
 * name, so any two of these triggers fingerprint alike.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class FaceDetectionTrigger extends Trigger {
	private static final long serialVersionUID = 1L;

	public FaceDetectionTrigger copy() {
		return copyTo(new FaceDetectionTrigger());
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "FaceDetectionTrigger");
	}
	
	protected FaceDetectionTrigger copyTo(FaceDetectionTrigger clone) {
		return clone;
	}

}
