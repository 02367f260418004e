package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

/**
 * A rectangle tied to a display id: x, y, width and height plus displayId, all nullable. copy()
 * fills a new instance through copyTo, and fingerPrint appends the same five fields through
 * Storable.simpleFingerPrint.
 */
public class Container implements Serializable, HasFingerPrint {

	private static final long serialVersionUID = 1L;

	public Integer x;
	public Integer y;
	public Integer width;
	public Integer height;

	public String displayId;

	public Container() {
	}

	public Container copy() {
		Container clone = new Container();
		return copyTo(clone);
	}

	protected Container copyTo(Container clone) {
		clone.x = x;
		clone.y = y;
		clone.width = width;
		clone.height = height;
		clone.displayId = displayId;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, x, y, width, height, displayId);
	}

}
