/*
 * Action pointing at a sequence by id; copy carries the id over, and the fingerprint joins the
 * type name and the id, for example ShowSequenceAction|s1 in an empty builder.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class ShowSequenceAction extends Action {
	private static final long serialVersionUID = 1L;
	
	public String sequenceId;
	
	@Override
	public ShowSequenceAction copy() {
		return copyTo(new ShowSequenceAction());
	}

	protected ShowSequenceAction copyTo(ShowSequenceAction clone) {
		clone.sequenceId = this.sequenceId;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "ShowSequenceAction", this.sequenceId);
	}

}
