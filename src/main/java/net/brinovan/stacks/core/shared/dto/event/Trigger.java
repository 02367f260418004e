/*
 * Abstract base for event triggers; subclasses implement copy and a fingerprint, and unknown JSON
 * properties are skipped when deserializing.
 */
package net.brinovan.stacks.core.shared.dto.event;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.HasFingerPrint;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Trigger implements Serializable, HasFingerPrint {
	private static final long serialVersionUID = 1L;

	public abstract Trigger copy();
}
