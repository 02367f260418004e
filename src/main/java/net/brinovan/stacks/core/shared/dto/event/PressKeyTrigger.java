/*
 * Trigger holding a key code; copy copies the code, and the fingerprint joins the type name and
 * the code, for example PressKeyTrigger|66 for code 66 in an empty builder.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class PressKeyTrigger extends Trigger {
	private static final long serialVersionUID = 1L;
	
	public int keyCode;
	
	public PressKeyTrigger copy() {
		return copyTo(new PressKeyTrigger());
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "PressKeyTrigger", this.keyCode);
	}
	
	protected PressKeyTrigger copyTo(PressKeyTrigger clone) {
		clone.keyCode = this.keyCode;
		return clone;
	}

}
