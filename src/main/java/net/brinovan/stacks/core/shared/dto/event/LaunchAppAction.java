/*
 * Action holding an app spec string. copy carries the string across, and the fingerprint is the
 * type name followed by the spec, or by an empty slot when the spec is null.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class LaunchAppAction extends Action {
	private static final long serialVersionUID = 1L;
	
	public String appSpec;

	@Override
	public LaunchAppAction copy() {
		return copyTo(new LaunchAppAction());
	}

	protected LaunchAppAction copyTo(LaunchAppAction clone) {
		clone.appSpec = this.appSpec;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "LaunchAppAction", this.appSpec);
	}

}
