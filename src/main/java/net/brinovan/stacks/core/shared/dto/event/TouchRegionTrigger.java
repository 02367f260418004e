/*
 * Trigger holding six ints: vw, vh, x1, y1, x2 and y2. copy copies all six, and the fingerprint
 * lists the type name and then the six values in that order, for example
 * TouchRegionTrigger|100|50|0|0|10|10 in an empty builder.
 */
package net.brinovan.stacks.core.shared.dto.event;

import net.brinovan.stacks.core.shared.dto.Storable;

public class TouchRegionTrigger extends Trigger {
	private static final long serialVersionUID = 1L;
	
	public int vw, vh;
	public int x1, y1, x2, y2;

	public TouchRegionTrigger copy() {
		return copyTo(new TouchRegionTrigger());
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, "TouchRegionTrigger", this.vw, this.vh, this.x1, this.y1, this.x2, this.y2);
	}

	protected TouchRegionTrigger copyTo(TouchRegionTrigger clone) {
		clone.vw = this.vw;
		clone.vh = this.vh;
		clone.x1 = this.x1;
		clone.y1 = this.y1;
		clone.x2 = this.x2;
		clone.y2 = this.y2;
		return clone;
	}

}
