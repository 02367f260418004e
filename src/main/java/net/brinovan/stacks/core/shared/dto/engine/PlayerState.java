/*
 * Holds the playback state: the current item, media and sequence, a loop count, a stack of
 * sequence points and a string map. The points list works as a stack whose top is its last
 * element, pushed and popped at the tail. copy builds a new state that gets its own points and
 * map.
 */
package net.brinovan.stacks.core.shared.dto.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Sequence;

public class PlayerState implements Serializable {
	private static final long serialVersionUID = 1L;

	public Item currentItem;
	public Media currentMedia;
	public Sequence currentSequence;
	public int currentLoopNum;
	private List<SequencePoint> points;
	private Map<String, String> data;
	
	public Map<String, String> getData() {
		if (data == null)
			data = new HashMap<String, String>();
		return data;
	}

	public List<SequencePoint> getPoints() {
		if (points == null)
			points = new LinkedList<SequencePoint>();
		return points;
	}
	
	/**
	 * Returns the top point without removing it, or null when the stack is empty; popPoint behaves
	 * the same way but removes the point.
	 */
	public SequencePoint peekPoint() {
		return getPoints().size() == 0 ? null : getPoints().get(getPoints().size()-1);
	}
	
	public SequencePoint popPoint() {
		return getPoints().size() == 0 ? null : getPoints().remove(getPoints().size()-1);
	}

	public void pushPoint(final SequencePoint point) {
		getPoints().add(point);
	}
	
	public PlayerState copy() {
		return copyTo(new PlayerState());
	}

	/**
	 * currentSequence and currentMedia are copied without a null check, so both must be set;
	 * currentItem may be null. Points are rebuilt as new objects, and they and the map entries are
	 * appended to whatever the clone already holds.
	 */
	public PlayerState copyTo(final PlayerState clone) {
		clone.currentSequence = this.currentSequence.copy();
		clone.currentMedia = this.currentMedia.copy();
		if (this.currentItem != null)
			clone.currentItem = this.currentItem.copy();
		clone.currentLoopNum = this.currentLoopNum;
		
		if (this.points != null)
			for (Iterator<SequencePoint> it = this.points.iterator(); it.hasNext();) {
				final SequencePoint p = it.next();
				final SequencePoint cp = new SequencePoint();
				cp.sequenceId = p.sequenceId;
				cp.stackNum = p.stackNum;
				clone.getPoints().add(cp);
			}
		
		if (this.data != null)
			for (Iterator<Map.Entry<String, String>> it = this.data.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<String, String> e = it.next();
				clone.getData().put(e.getKey(), e.getValue());
			}
		
		return clone;
	}
}
