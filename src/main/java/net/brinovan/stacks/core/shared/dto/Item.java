/*
 * An entry of a Stack, with a label, condition, display id and an ordered event list. copy() gives
 * the clone its own copies of each event. fingerPrint appends the label, condition, display id and
 * event list via Storable.simpleFingerPrint.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.brinovan.stacks.core.shared.dto.event.Event;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Item implements Serializable, HasFingerPrint {

	/**
	 * Ten seconds, in milliseconds.
	 */
	public static final int DEFAULT_DURATION = 10 * 1000;

	private static final long serialVersionUID = 1L;

	public String label;
	public String condition;
	public String displayId;

	/**
	 * Created lazily by getEvents and null until then; copyTo skips it while null.
	 */
	private List<Event> events;

	public Item() {
	}

	public List<Event> getEvents() {
		if (events == null) {
			events = new LinkedList<Event>();
		}
		return events;
	}

	public Item copy() {
		return copyTo(new Item());
	}

	protected Item copyTo(Item clone) {
		clone.label = label;
		clone.condition = condition;
		clone.displayId = displayId;
		if (events != null) {
			for (Event event : events) {
				clone.getEvents().add(event.copy());
			}
		}
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, label, condition, displayId, events);
	}

}
