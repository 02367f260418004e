/*
 * Action naming a media record by id; copy copies the id, and the fingerprint is the type name
 * then the id, which leaves an empty slot when the id is null.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class ShowMediaAction extends Action {
	private static final long serialVersionUID = 1L;
	
	public String mediaId;

	@Override
	public ShowMediaAction copy() {
		return copyTo(new ShowMediaAction());
	}

	protected ShowMediaAction copyTo(ShowMediaAction clone) {
		clone.mediaId = this.mediaId;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "ShowMediaAction", this.mediaId);
	}

}
