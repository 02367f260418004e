/*
 * Pairs one trigger with one action. copy deep-copies each side through that side's own copy
 * method and leaves a null side null. The fingerprint is the two sides joined by
 * simpleFingerPrint.
 */
package net.brinovan.stacks.core.shared.dto.event;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.HasFingerPrint;
import net.brinovan.stacks.core.shared.dto.Storable;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * An event maps a trigger to an action.
 */
public class Event implements Serializable, HasFingerPrint {
	private static final long serialVersionUID = 1L;
	
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.MINIMAL_CLASS,
			include = JsonTypeInfo.As.PROPERTY, 
			property = "@class")
	public Trigger trigger; 
	
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.MINIMAL_CLASS,
			include = JsonTypeInfo.As.PROPERTY, 
			property = "@class")
	public Action action;
	
	public Event copy() {
		return this.copyTo(new Event());
	}
	
	protected Event copyTo(Event clone) {
		if (this.trigger != null)
			clone.trigger = this.trigger.copy();
		if (this.action != null)
			clone.action = this.action.copy();
		return clone;
	}
	
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, trigger, action);
	}
}
