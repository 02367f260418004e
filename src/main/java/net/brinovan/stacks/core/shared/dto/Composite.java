package net.brinovan.stacks.core.shared.dto;

import java.util.LinkedList;
import java.util.List;

/**
 * A Storable holding a list of Containers plus an optional duration and virtual width and height.
 * copy() delegates to copyTo, which runs the superclass copy first. It then gives the clone fresh
 * copies of each container, so editing the clone's containers leaves the original untouched.
 */
public class Composite extends Storable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first getContainers call. copyTo and fingerPrint read the field directly, so
	 * an untouched list stays null.
	 */
	private List<Container> containers;

	public Long duration;

	public Integer virtualWidth;
	public Integer virtualHeight;

	@Override
	public Composite copy() {
		Composite clone = new Composite();
		return copyTo(clone);
	}

	private Composite copyTo(Composite clone) {
		super.copyTo(clone);
		clone.duration = duration;
		clone.virtualWidth = virtualWidth;
		clone.virtualHeight = virtualHeight;
		if (containers != null) {
			for (Container container : containers) {
				clone.getContainers().add(container.copy());
			}
		}
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		super.fingerPrint(sb);
		simpleFingerPrint(sb, duration, containers, virtualWidth, virtualHeight);
	}

	public List<Container> getContainers() {
		if (containers == null) {
			containers = new LinkedList<Container>();
		}
		return containers;
	}

}
