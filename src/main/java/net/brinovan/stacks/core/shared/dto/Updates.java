/*
 * Batch of changed and removed records, with its time window and source; both lists are created
 * lazily, so the getters never return null.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Updates implements Serializable {
	private static final long serialVersionUID = 1L;

	public long since;
	public long serverTime;
	public Peer source;
	public long inception;
	
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.MINIMAL_CLASS,
			include = JsonTypeInfo.As.PROPERTY, 
			property = "@class")
	private List<Storable> updates;
	private List<RemovedStorable> removals;
	
	public List<Storable> getUpdates() {
		if (updates == null)
			updates = new LinkedList<Storable>();
		return updates;
	}

	public List<RemovedStorable> getRemovals() {
		if (removals == null)
			removals = new LinkedList<RemovedStorable>();
		return removals;
	}
}
