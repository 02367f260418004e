/*
 * Abstract base for event actions; each subclass supplies a copy method and a fingerprint, and
 * unknown JSON properties are ignored when reading.
 */
package net.brinovan.stacks.core.shared.dto.event;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.HasFingerPrint;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Action implements Serializable, HasFingerPrint {
	private static final long serialVersionUID = 1L;
	
	public abstract Action copy();
}
