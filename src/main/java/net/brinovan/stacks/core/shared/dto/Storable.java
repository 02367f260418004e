/*
 * Base type for identifiable, versioned records that also carry a string map and a list of
 * trigger-to-action events. The getters create the map and list on first use, so callers never get
 * null. Subclasses implement copy by passing a fresh instance to copyTo, and fingerPrint flattens
 * every field into one pipe-separated string through simpleFingerPrint.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.shared.dto.event.Event;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A generic and uniquely identifiable interface for storable
 * objects. Each storable has an ID and a label. It also stores
 * Version and Modified Timestamp information.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
abstract public class Storable implements Serializable, HasFingerPrint {
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String label;
	public int version;
	public long created;
	public long modified;
	/**
	 * Stays null until getData is called; copyTo and fingerPrint read the field directly, so a
	 * record whose map was never touched never allocates one.
	 */
	private Map<String, String> data;
	private List<Event> events;

	public Map<String, String> getData() {
		if (data == null)
			data = new LinkedHashMap<String, String>();
		return data;
	}
	
	public List<Event> getEvents() {
		if (events == null)
			events = new LinkedList<Event>();
		return events;
	}
	
	/**
	 * Strictly greater, so a record modified exactly at since is not counted as updated.
	 */
	public boolean updatedSince(long since) {
		return modified > since;
	}
	
	public void fingerPrint(StringBuilder sb) {
		simpleFingerPrint(sb, id, label, version, created, modified, data, events);
	}

	/**
	 * Map entries are copied one by one into the clone, and events lacking a trigger or an action
	 * are dropped rather than copied.
	 */
	protected Storable copyTo(Storable clone) {
		clone.id = id;
		clone.label = label;
		clone.created = created;
		clone.modified = modified;
		clone.version = version;
		if (this.data != null)
			for (Map.Entry<String, String> e : this.data.entrySet())
				clone.getData().put(e.getKey(), e.getValue());
		if (this.events != null)
			for (Event event : events) {
				if (event.trigger != null && event.action != null)
					clone.getEvents().add(event.copy());
			}
		return clone;
	}
	
	@SuppressWarnings("rawtypes")
	public static void simpleFingerPrint(StringBuilder sb, Object... parts) {
		for (Object part : parts) {
			if (sb.length() > 0)
				sb.append("|");
			if (part != null) {
				if (part instanceof HasFingerPrint)
					((HasFingerPrint) part).fingerPrint(sb);
				else if (part instanceof Map)
					for (final Object obj : ((Map) part).values())
						simpleFingerPrint(sb, obj);
				else if (part instanceof List)
					for (final Object obj : (List) part)
						simpleFingerPrint(sb, obj);
				else
					sb.append(part.toString());
			}
		}
	}

	/**
	 * Should return a deep copy of this object.
	 */
	public abstract Storable copy();
}
