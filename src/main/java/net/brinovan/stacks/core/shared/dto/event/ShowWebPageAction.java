/*
 * Action holding a URL string; copy copies the URL, and the fingerprint is the type name then the
 * URL, or an empty slot after the separator when it is null.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class ShowWebPageAction extends Action {
	private static final long serialVersionUID = 1L;
	
	public String url;
	
	@Override
	public ShowWebPageAction copy() {
		return copyTo(new ShowWebPageAction());
	}

	protected ShowWebPageAction copyTo(ShowWebPageAction clone) {
		clone.url = this.url;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "ShowWebPageAction", this.url);
	}

}
