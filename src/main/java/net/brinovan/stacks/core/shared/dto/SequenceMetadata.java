package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

public class SequenceMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String type;
	public String label;

}
